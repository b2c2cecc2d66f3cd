/*
 * Parses a concierge request screen from one JSON object: titles, confirmation and thank-you
 * texts, field labels, image names and the list of request type names. The text fields are read
 * first. Next, CommonRequestInfo.parseCommonRequestAttributes fills the shared request attributes,
 * then the optional background image sizes are read, and finally the RequestTypes array. Every
 * exception is caught, so the method returns null when the text is not a JSON object and a partly
 * filled object when a later key is missing.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConciergeInfo extends CommonRequestInfo {

    /**
     * These are the JSON key names that parseJson reads through for each text field.
     */
    public static final String TYPE = "Type";
    public static final String MAIN_TITLE = "MainTitle";
    public static final String SUB_TITLE = "SubTitle";
    public static final String CONFIRM_TITLE = "ConfirmTitle";
    public static final String CONFIRM_SUB_TITLE = "ConfirmSubTitle";
    public static final String THANKS_TITLE = "ThanksTitle";
    public static final String THANK_SUB_TITLE = "ThanksSubTitle";

    public static final String REQUEST_TYPE_LABEL = "RequestTypeLabel";
    public static final String REQUEST_COMMENTS_LABEL = "RequestCommentLabel";
    public static final String FIELD_DESCRIPTION = "FieldDescription";

    public static final String CONCIERGE_IMAGE = "ConciergeImage";
    public static final String BACKGROUND_IMAGE = "BackgroundImage";

    public static final String REQUEST_TYPES = "RequestTypes";
    public static final String ITEM_NAME = "ItemName";
    public static final String CONCIERGE_REQUEST_TYPES = "ConciergeRequestType";

    public String type;
    public String mainTitle;
    public String subtitle;
    public String confirmTitle;
    public String confirmSubtitle;
    public String thanksTitle;
    public String thanksSubtitle;

    public String requestTypeLabel;
    public String requestCommentLabel;
    public String fieldDescription;

    public String conciergeImage;


    /**
     * Holds one entry per element of the RequestTypes array, in array order, each taken from that
     * element's ItemName. It stays null when parsing fails before the array is read.
     */
    public List<String> RequestTypes;

    public static ConciergeInfo parseJson(String jsonString){

        // Stays null unless the text parses as a JSON object. After that point, any failure
        // returns the partly filled instance.
        ConciergeInfo concierge = null;

        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            concierge = new ConciergeInfo();

            concierge.type = jsonObject.getString(TYPE);
            concierge.mainTitle = jsonObject.getString(MAIN_TITLE);
            concierge.subtitle = jsonObject.getString(SUB_TITLE);
            concierge.conciergeImage = jsonObject.getString(CONCIERGE_IMAGE);

            concierge.confirmTitle = jsonObject.getString(CONFIRM_TITLE);
            concierge.confirmSubtitle = jsonObject.getString(CONFIRM_SUB_TITLE);
            concierge.thanksTitle = jsonObject.getString(THANKS_TITLE);
            concierge.thanksSubtitle = jsonObject.getString(THANK_SUB_TITLE);

            concierge.requestTypeLabel = jsonObject.getString(REQUEST_TYPE_LABEL);
            concierge.requestCommentLabel = jsonObject.getString(REQUEST_COMMENTS_LABEL);
            concierge.fieldDescription = jsonObject.getString(FIELD_DESCRIPTION);

            // The result is cast back to ConciergeInfo and replaces the local reference, so the
            // remaining steps write into whatever object the helper returned.
            concierge = (ConciergeInfo) CommonRequestInfo.parseCommonRequestAttributes(jsonObject, concierge);

            // BackgroundImages is optional: when it is absent or JSON null, the five image fields
            // are left untouched. When it is present, all five size keys are required.
            if(jsonObject.has("BackgroundImages") && !jsonObject.isNull("BackgroundImages")) {
                concierge.imageOriginal = jsonObject.getJSONObject("BackgroundImages").getString("original");
                concierge.imageXLarge = jsonObject.getJSONObject("BackgroundImages").getString("x_large");
                concierge.imageLarge = jsonObject.getJSONObject("BackgroundImages").getString("large");
                concierge.imageMedium = jsonObject.getJSONObject("BackgroundImages").getString("medium");
                concierge.imageSmall = jsonObject.getJSONObject("BackgroundImages").getString("small");
            }

            // RequestTypes is required, and each element must be an object with an ItemName
            // string. For example, [{"ItemName":"Taxi"}] gives a one-entry list.
            JSONArray typesArray = jsonObject.getJSONArray(REQUEST_TYPES);

            int arrayLenght = typesArray.length();
            concierge.RequestTypes = new ArrayList<String>(arrayLenght);

            for(int i=0; i<arrayLenght; i++){
                String types = typesArray.getJSONObject(i).getString(ITEM_NAME);
                concierge.RequestTypes.add(types);
            }

        }
        catch (Exception e){
            // Catching Exception also covers runtime errors, such as a ClassCastException from the
            // cast above.
            e.printStackTrace();
        }

        return concierge;
    }
}
