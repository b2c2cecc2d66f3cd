package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Section Detail from the services.
 */
public class SectionDetailInfo extends CommonRequestInfo {
	/** Logging tag */
	public static final String TAG = "SectionDetailInfo";

	/** The title of the section */
	public String DetailTitle;

	/** The subtitle of the section */
	public String DetailSubTitle;

	/** The title shown when the user is confirming the added service */
	public String ConfirmTitle;

	/** The subtitle of the section when the user is confirming the added service */
	public String ConfirmSubTitle;
	
	/** detail image */
	public String DetailImage;

	/** sponsor image */
	public String SponsorImage;

	/** CancelMinutes */
	public String CancelMinutes;

	/** LeadTime */
	public int LeadTime;

	/** Detail Description */
	public String DetailDescription;

	/**
	 * Parses the JSON Info that comes in
	 * 
	 * @param input
	 *            string input
	 * @return SectionDetailInfo object
	 */
	public static SectionDetailInfo parseJson(String input) {
		IceLogger.d(TAG, "Parsing Section detail");
		SectionDetailInfo sectionDetail = new SectionDetailInfo();
		try {
			JSONObject json = new JSONObject(input);
			sectionDetail.DetailTitle = json.getString("DetailTitle");
			sectionDetail.DetailSubTitle = json.getString("DetailSubTitle");
			sectionDetail.ConfirmTitle = json.getString("ConfirmTitle");
			sectionDetail.ConfirmSubTitle = json.getString("ConfirmSubTitle");
			sectionDetail.DetailImage = json.optString("DetailImage");
			sectionDetail.SponsorImage = json.optString("SponsorImage");
			sectionDetail.CancelMinutes = json.getString("CancelMinutes");
			// DetailDescription is filled from the DetailDescription key.
			sectionDetail.DetailDescription = json.optString("DetailDescription");
			// The common attributes are parsed before LeadTime, so a bad LeadTime does not lose
			// them.
			sectionDetail = (SectionDetailInfo) parseCommonRequestAttributes(json, sectionDetail);

			String leadTime = json.getString("LeadTime");
			if (leadTime != null && !leadTime.isEmpty()) {
				// A non-numeric value throws NumberFormatException, which the JSONException
				// handler does not catch; for example "15" gives 15, and "" gives 0.
				sectionDetail.LeadTime = Integer.parseInt(leadTime);
			} else {
				sectionDetail.LeadTime = 0;
			}
			
			// All five image sizes are required once BackgroundImages is present; a missing size
			// throws and leaves the later sizes unset.
			if (json.has("BackgroundImages") && !json.isNull("BackgroundImages")) {
				sectionDetail.imageOriginal = json.getJSONObject("BackgroundImages").getString("original");
				sectionDetail.imageXLarge = json.getJSONObject("BackgroundImages").getString("x_large");
				sectionDetail.imageLarge = json.getJSONObject("BackgroundImages").getString("large");
				sectionDetail.imageMedium = json.getJSONObject("BackgroundImages").getString("medium");
				sectionDetail.imageSmall = json.getJSONObject("BackgroundImages").getString("small");
			}
			

		} catch (JSONException jsonEx) {
			// if a json exception occurs
			// message it
			jsonEx.printStackTrace();
		}
		return sectionDetail;
	}
}
