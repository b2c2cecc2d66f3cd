package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Section from the services.
 */
public class SectionInfo extends CommonRequestInfo {
    /** Tag for logging */
    public static final String TAG = "SectionInfo";

    public static final String TYPE = "__type";

    public static final String SECTION_ID = "SectionId";

    public static final String SECTION_TITLE = "SectionTitle";

    public static final String SUB_TITLE = "SubTitle";

    public static final String SECTION_ICON = "SectionIcon";

    public static final String CONFIRM_TITLE = "ConfirmTitle";

    public static final String CONFIRM_SUB_TITLE = "ConfirmSubTitle";

    public static final String LEAD_TIME = "LeadTime";
    
    public static final String SYSTEM_FUNCTION = "SystemFunction";

    /** The serviceImage */
    public static final String SERVICE_IMAGE = "ServiceImage";

    /** The type of the section */
    public String Type;

    /** The title of the section */
    public String SectionTitle;

    /** The subtitle of the section */
    public String SubTitle;

    /** The icon used for the section */
    public String SectionIcon;

    /** The title shown when the user is confirming the added service */
    public String ConfirmTitle;

    /** The subtitle of the section when the user is confirming the added service */
    public String ConfirmSubTitle;

    /** The unique section identification */
    public String SectionId;
    
    /** The SystemFunction **/
    public String SystemFunction;

    /** The time of the service lag */
    public int LeadTime;

    public String SeviceImage;

    /**
     * Parses the JSON Info that comes in
     * 
     * @param json
     *            JSON object input
     * @return {@link SectionInfo} object
     */
    public static SectionInfo parseJson(JSONObject json) {
        // A missing required key returns the partly filled section, not null; only the string
        // overload returns null, and only for invalid JSON.
        SectionInfo section = null;
        try {
            section = new SectionInfo();

            section.Type = json.getString(TYPE);
            section.SectionId = json.getString(SECTION_ID);
            section.SectionTitle = json.getString(SECTION_TITLE);
            section.SubTitle = json.getString(SUB_TITLE);
            // ServiceImage is optional and becomes an empty string when absent.
            section.SeviceImage = json.optString(SERVICE_IMAGE);
            section.SectionIcon = json.getString(SECTION_ICON);
            section.ConfirmTitle = json.getString(CONFIRM_TITLE);
            section.ConfirmSubTitle = json.getString(CONFIRM_SUB_TITLE);
            section.SystemFunction = json.getString(SYSTEM_FUNCTION);

            // LeadTime is required as a key; an empty string gives 0, and non-numeric text throws
            // NumberFormatException, which this handler does not catch.
            String leadTime = json.getString(LEAD_TIME);
            if (leadTime != null && !leadTime.isEmpty()) {
            	// For example, "30" gives 30.
            	section.LeadTime = Integer.parseInt(leadTime);
            } else {
            	section.LeadTime = 0;
            }
            
            // has is checked along with isNull so that an explicit null leaves the image fields
            // untouched.
            if (json.has("BackgroundImages") && !json.isNull("BackgroundImages")) {
				section.imageOriginal = json.getJSONObject("BackgroundImages").getString("original");
				section.imageXLarge = json.getJSONObject("BackgroundImages").getString("x_large");
				section.imageLarge = json.getJSONObject("BackgroundImages").getString("large");
				section.imageMedium = json.getJSONObject("BackgroundImages").getString("medium");
				section.imageSmall = json.getJSONObject("BackgroundImages").getString("small");
			}

        } catch (JSONException jsonEx) {
            // if a json exception occurs
            // message it
            IceLogger.e(TAG, jsonEx.getMessage());
        }
        return section;
    }

    /**
     * Parses the JSON Info that comes in
     * 
     * @param input
     *            string input
     * @return {@link SectionInfo} object
     */
    public static SectionInfo parseJson(String input) {
        SectionInfo section = null;
        try {
            section = parseJson(new JSONObject(input));
        } catch (JSONException jsonEx) {
            // if a json exception occurs
            // message it
            IceLogger.e(TAG, jsonEx.getMessage());
        }
        return section;
    }
}
