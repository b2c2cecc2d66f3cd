/*
 * Turns a wake-up JSON object into a WakeupInfo. It reads six required strings and the integer
 * DefaultTime. Next, CommonRequestInfo fills the shared request attributes. Last, it parses
 * LeadTime and the optional background image URLs. A failure is logged, and the object is returned
 * as far as it was filled; the result is null only when the input is not a JSON object.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONObject;

public class WakeupInfo extends CommonRequestInfo {
	
	public static final String TAG = "WakeUpRequest";
	
	public static final String TYPE = "__type";
	public static final String MAIN_TITLE = "MainTitle";
	public static final String SUB_TITLE = "SubTitle";
	public static final String WAKEUP_IMAGE = "WakeupImage";
	public static final String DEFAULT_TIME = "DefaultTime";
	public static final String CONFIRM_TITLE = "ConfirmTitle";
	public static final String CONFIRM_SUB_TITLE = "ComfirmSubTitle";
	public static final String LEAD_TIME = "LeadTime";
	
    public String Type;
    public String MainTitle;
    public String SubTitle;
    public String WakeUpImage;
    public String ConfirmTitle;
    public String ConfirmSubTitle;
	public int DefaultTime;
	public int LeadTime;
    
    public static WakeupInfo parseJson(String strJson) {
    	WakeupInfo response = null;
    	
        try {
        	JSONObject request = new JSONObject(strJson);
        	
        	response = new WakeupInfo();
        	
        	response.Type = request.getString(TYPE);
        	response.MainTitle = request.getString(MAIN_TITLE);
        	response.SubTitle = request.getString(SUB_TITLE);
        	response.WakeUpImage = request.getString(WAKEUP_IMAGE);
        	// getInt throws when DefaultTime is missing or cannot be read as an int, so parsing
        	// stops before the confirm titles and every later field.
        	response.DefaultTime = request.getInt(DEFAULT_TIME);
        	response.ConfirmTitle = request.getString(CONFIRM_TITLE);
        	response.ConfirmSubTitle = request.getString(CONFIRM_SUB_TITLE);
        	
        	// The returned object replaces response and must be a WakeupInfo for the cast to
        	// succeed; the fields set above carry over on it.
        	response = (WakeupInfo)CommonRequestInfo.parseCommonRequestAttributes(request, response);
        	
            // Example: "30" gives 30 and "" gives 0. A missing key or a non-numeric string throws,
            // which skips the background images as well.
            String leadTime = request.getString(LEAD_TIME);
            if(leadTime != null && leadTime.isEmpty() == false) {
            	response.LeadTime = Integer.parseInt(leadTime);
            } else {
            	response.LeadTime = 0;
            }
            
        	// When present, BackgroundImages must carry all five size keys, or the fields after
        	// the first missing one stay unset.
        	if(request.has("BackgroundImages") && request.isNull("BackgroundImages") == false) {
	        	response.imageOriginal = request.getJSONObject("BackgroundImages").getString("original");
	        	response.imageXLarge = request.getJSONObject("BackgroundImages").getString("x_large");
	        	response.imageLarge = request.getJSONObject("BackgroundImages").getString("large");
	        	response.imageMedium = request.getJSONObject("BackgroundImages").getString("medium");
	        	response.imageSmall = request.getJSONObject("BackgroundImages").getString("small");
        	}
        	
        }catch(Exception e) {
        	IceLogger.e(TAG, e.getMessage());
        }
        
		return response;
    }
    
}
