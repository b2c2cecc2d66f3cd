/*
 * Turns a valet-parking JSON object into a ValetParkingInfo in three steps. First it reads eleven
 * required string fields by key. Next, CommonRequestInfo.parseCommonRequestAttributes fills the
 * shared request fields on the same object. Last, it reads LeadTime and the optional background
 * image URLs into inherited fields. A missing key or a bad number is logged and stops parsing at
 * that point.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONObject;

public class ValetParkingInfo extends CommonRequestInfo {
	
	public static final String TAG = "ValetRequest";
	
	public static final String TYPE = "__type";
	public static final String MAIN_TITLE = "MainTitle";
	public static final String SUB_TITLE = "SubTitle";
	public static final String VALET_IMAGE = "ValetImage";
	public static final String NOTICE_TEXT = "NoticeText";
	public static final String CONFIRM_TITLE = "ConfirmTitle";
	public static final String CONFIRM_SUB_TITLE = "ConfirmSubTitle";
	public static final String THANKS_TITLE = "ThanksTitle";
	public static final String THANK_SUB_TITLE = "ThanksSubTitle";
	public static final String REQUEST_MSG_LABEL = "RequestMsgLabel";
	public static final String FIELD_DESCRIPTION = "FieldDescription";
	public static final String LEAD_TIME = "LeadTime";
    
    public String Type;
    public String MainTitle;
    public String SubTitle;
    public String ValetImage;
    public String NoticeText;
    public String ConfirmTitle;
    public String ConfirmSubTitle;
    public String ThanksTitle;
    public String ThanksSubTitle;
    public String RequestMsgLabel;
    public String FieldDescription;
	public int LeadTime;
    
    public static ValetParkingInfo parseJson(String strJson) {
    	// Stays null only when the input is not a valid JSON object; once the object exists, a
    	// later failure returns it partly filled.
    	ValetParkingInfo response = null;
    	
        try {
        	JSONObject request = new JSONObject(strJson);
        	
        	response = new ValetParkingInfo();
        	
        	response.Type = request.getString(TYPE);
        	response.MainTitle = request.getString(MAIN_TITLE);
        	response.SubTitle = request.getString(SUB_TITLE);
        	response.ValetImage = request.getString(VALET_IMAGE);
        	response.NoticeText = request.getString(NOTICE_TEXT);
        	response.ConfirmTitle = request.getString(CONFIRM_TITLE);
        	response.ConfirmSubTitle = request.getString(CONFIRM_SUB_TITLE);
        	response.ThanksTitle = request.getString(THANKS_TITLE);
        	response.ThanksSubTitle = request.getString(THANK_SUB_TITLE);
        	response.RequestMsgLabel = request.getString(REQUEST_MSG_LABEL);
        	response.FieldDescription = request.getString(FIELD_DESCRIPTION);
        	
        	// The returned object replaces response and is cast back, so it must be a
        	// ValetParkingInfo; a ClassCastException would be caught below, leaving the earlier
        	// fields set.
        	response = (ValetParkingInfo)CommonRequestInfo.parseCommonRequestAttributes(request, response);
        	
            // LeadTime arrives as a string: "15" gives 15 and an empty value gives 0. A missing
            // key or a non-numeric value such as "abc" throws, which leaves LeadTime at 0 and
            // skips the images.
            String leadTime = request.getString(LEAD_TIME);
            if(leadTime != null && leadTime.isEmpty() == false) {
            	response.LeadTime = Integer.parseInt(leadTime);
            } else {
            	response.LeadTime = 0;
            }
            
        	// BackgroundImages is optional, and an absent key or JSON null skips this block. When
        	// it is present, all five size keys must exist; otherwise the exception leaves the
        	// later image fields unset.
        	if(request.has("BackgroundImages") && request.isNull("BackgroundImages") == false) {
	        	response.imageOriginal = request.getJSONObject("BackgroundImages").getString("original");
	        	response.imageXLarge = request.getJSONObject("BackgroundImages").getString("x_large");
	        	response.imageLarge = request.getJSONObject("BackgroundImages").getString("large");
	        	response.imageMedium = request.getJSONObject("BackgroundImages").getString("medium");
	        	response.imageSmall = request.getJSONObject("BackgroundImages").getString("small");
        	}
        	
        }catch(Exception e) {
        	// Only the message is logged; the caller still receives whatever was filled in before
        	// the failure.
        	IceLogger.e(TAG, e.getMessage());
        }
        
		return response;
    }
}
