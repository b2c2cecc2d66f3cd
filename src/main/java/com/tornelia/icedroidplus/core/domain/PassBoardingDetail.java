/*
 * Builds the list of linked sections of a pass boarding menu from a JSON array. Each entry reuses
 * the section title as both title and name and is marked with the "Link" system function. The
 * GenericMenu attributes are then filled by parseCommonAttributes.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tags
 * - SectionId
 * - SectionTitle
 * - SectionLink
 *
 */

public class PassBoardingDetail extends GenericMenu {

	public static final String TAG = "PassBoardingDetail";

	public static final String SECTION_ID = "SectionId";
	public static final String SECTION_TITLE = "SectionTitle";
	public static final String SECTION_IMAGE = "SectionImage";
	public static final String SECTION_LINK = "SectionLink";

	/**
	 * A missing key or a non-object element ends the loop, and entries parsed before it are kept.
	 */
	public static List<PassBoardingDetail> parseJson(String json) {
		final List<PassBoardingDetail> infos = new ArrayList<PassBoardingDetail>();

		try {
			JSONArray infoArray = new JSONArray(json);
			for (int i = 0; i < infoArray.length(); i++) {
				JSONObject infoObject = infoArray.getJSONObject(i);

				PassBoardingDetail info = new PassBoardingDetail();

				info.id = infoObject.getString(SECTION_ID);
				info.title = infoObject.getString(SECTION_TITLE);
				info.name = infoObject.getString(SECTION_TITLE);
				info.link = infoObject.getString(SECTION_LINK);
				// Every entry gets the fixed "Link" function; nothing in the JSON chooses it.
				info.systemFunction = "Link";

				// The cast assumes parseCommonAttributes returns the same instance, or at least a
				// PassBoardingDetail.
				info = (PassBoardingDetail) parseCommonAttributes(infoObject, info);

				infos.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return infos;
	}
}
