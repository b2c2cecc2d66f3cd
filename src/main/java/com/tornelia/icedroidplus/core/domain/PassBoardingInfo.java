/*
 * Builds the pass boarding menu from one JSON object. It sets the title, the description and an
 * optional background, and marks the menu with the "Airline Information" system function. It fills
 * the list of linked sections through PassBoardingDetail.parseJson before applying the common
 * GenericMenu attributes.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tags
 * - SectionTitle
 * - SectionDescription
 * - BackgroundImage
 * - PassBoardingDetail
 *
 */

public class PassBoardingInfo extends GenericMenu {

	public static final String TAG = "PassBoardingInfo";

	public static final String SECTION_TITLE = "SectionTitle";
	public static final String SECTION_DESCRIPTION = "SectionDescription";
	public static final String BACKGROUND_IMAGE = "BackgroundImage";
	public static final String PASS_BOARDING_DETAIL = "PassBoardingDetail";
	public static final String SECTION_IMAGE = "SectionImage";

	public List<PassBoardingDetail> passBoardingDetail;

	/**
	 * Unlike the detail parser, this one lets a JSONException reach the caller when a required key
	 * is absent.
	 */
	public static PassBoardingInfo parseJson(String json) throws JSONException {
		PassBoardingInfo info = new PassBoardingInfo();

		JSONObject infoObject = new JSONObject(json);

		info.title = infoObject.getString(SECTION_TITLE);
		info.name = infoObject.getString(SECTION_TITLE);
		info.systemFunction = "Airline Information";

		// Background is optional and stays null when the key is absent.
		info.background = infoObject.optString(BACKGROUND_IMAGE, null);

		info.description = infoObject.getString(SECTION_DESCRIPTION);
		// The details value is read as a string and parsed as an array. Errors inside it are
		// handled there and only shorten the list.
		info.passBoardingDetail = PassBoardingDetail.parseJson(infoObject
				.getString(PASS_BOARDING_DETAIL));

		info = (PassBoardingInfo) parseCommonAttributes(infoObject, info);

		return info;
	}
}
