/*
 * Parses an engineering request section from one JSON object into EngineeringInfo. It fills the
 * inherited section fields first, then the shared request attributes via
 * CommonRequestInfo.parseCommonRequestAttributes. After that it reads LeadTime, the
 * EngineeringItem list built by EngineeringItem.parseJson, and the optional background image
 * sizes. The result is null only when the text is not a JSON object; a missing key after that
 * point is logged and the partly filled instance is returned.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineeringInfo extends SectionInfo {

    public static final String TAG = "EngineeringInfo";

    public static final String ENGINEERING_ITEM = "EngineeringItems";

    public List<EngineeringItem> items;

    public static EngineeringInfo parseJson(String fullText){
        EngineeringInfo engineeringInfo = null;

        try{
            JSONObject jsonObject = new JSONObject(fullText);
            engineeringInfo = new EngineeringInfo();

            //Section Info
            engineeringInfo.Type = jsonObject.getString("__type");
            engineeringInfo.SectionId = jsonObject.getString("SectionId");
            engineeringInfo.SectionTitle = jsonObject.getString("SectionTitle");
            engineeringInfo.SubTitle = jsonObject.getString("SubTitle");
            // The JSON key is ServiceImage, but it is stored in the inherited field named
            // SeviceImage.
            engineeringInfo.SeviceImage = jsonObject.getString("ServiceImage");
            engineeringInfo.SectionIcon = jsonObject.getString("SectionIcon");
            engineeringInfo.ConfirmTitle = jsonObject.getString("ConfirmTitle");
            engineeringInfo.ConfirmSubTitle = jsonObject.getString("ConfirmSubTitle");
            engineeringInfo.SystemFunction = jsonObject.getString("SystemFunction");

            // The helper's result is cast back and replaces the reference, so later fields are
            // written into the object it returned.
            engineeringInfo = (EngineeringInfo)CommonRequestInfo.parseCommonRequestAttributes(jsonObject, engineeringInfo);
            // LeadTime arrives as a string: "" gives 0 and "48" gives 48. Non-numeric text throws
            // NumberFormatException, which the JSONException catch does not handle.
            String LeadTime = jsonObject.getString("LeadTime");
            if(LeadTime == null || LeadTime.isEmpty()){
                engineeringInfo.LeadTime = 0;
            }
            else{
                engineeringInfo.LeadTime = Integer.parseInt(LeadTime);
            }

            // When EngineeringItems is absent or JSON null, items stays null rather than becoming
            // an empty list. Each array element must be an object.
            if(!jsonObject.isNull(ENGINEERING_ITEM)) {
                JSONArray itemArray = jsonObject.getJSONArray(ENGINEERING_ITEM);

                engineeringInfo.items = new ArrayList<EngineeringItem>(itemArray.length());

                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject eItemJson = itemArray.getJSONObject(i);
                    EngineeringItem eItem = EngineeringItem.parseJson(eItemJson);
                    engineeringInfo.items.add(eItem);
                }
            }

            // This block is skipped when BackgroundImages is absent or null. When it exists, all
            // five size keys are required.
            if(jsonObject.has("BackgroundImages") && !jsonObject.isNull("BackgroundImages")) {
                engineeringInfo.imageOriginal = jsonObject.getJSONObject("BackgroundImages").getString("original");
                engineeringInfo.imageXLarge = jsonObject.getJSONObject("BackgroundImages").getString("x_large");
                engineeringInfo.imageLarge = jsonObject.getJSONObject("BackgroundImages").getString("large");
                engineeringInfo.imageMedium = jsonObject.getJSONObject("BackgroundImages").getString("medium");
                engineeringInfo.imageSmall = jsonObject.getJSONObject("BackgroundImages").getString("small");
            }
        }
        catch (JSONException e){
            // Only the message is logged, and the instance built so far is returned.
            IceLogger.e(TAG, e.getMessage());
        }


        return engineeringInfo;
    }
}
