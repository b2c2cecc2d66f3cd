/*
 * Builds a DiningInfo menu entry from the DiningInfo object nested inside the given JSON. It
 * copies the section fields and mirrors the id and title into the inherited menu fields. It then
 * picks a system function from ShowOnlyInfo and hands the object to
 * GenericMenu.parseCommonAttributes. Any JSONException yields null rather than a partial object.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class DiningInfo extends GenericMenu {

    public static final String TAG = "DiningInfo";

    public String sectionTitle;
    public String subTitle;
    public String sectionImage;
    public String sectionDescription;
    public String diningInfoId;
    public String preOrderTitle;
    public String preOrderMainDescription;
    public String preOrderSubDescription;
    public String timeSelectionDescription;
    public String showOnlyInfo;

    public static DiningInfo parseJson(String jsonText) {

        DiningInfo diningInfo = new DiningInfo();

        try {
            JSONObject objectJSON = new JSONObject(jsonText);
            // The wrapper key DiningInfo must be present; if it is missing, getJSONObject throws
            // and the method returns null.
            objectJSON = objectJSON.getJSONObject("DiningInfo");

            if (objectJSON != null) {
                diningInfo.sectionTitle = objectJSON.getString("SectionTitle");
                diningInfo.subTitle = objectJSON.getString("SubTitle");
                diningInfo.sectionImage = objectJSON.getString("SectionImage");
                diningInfo.sectionDescription = objectJSON.getString("SectionDescription");
                diningInfo.preOrderTitle = objectJSON.getString("PreOrderTitle");
                diningInfo.preOrderMainDescription = objectJSON.getString("PreOrderMainDescription");
                diningInfo.preOrderSubDescription = objectJSON.getString("PreOrderSubDescription");
                diningInfo.timeSelectionDescription = objectJSON.getString("TimeSelectionDescription");
                diningInfo.diningInfoId = objectJSON.getString("DiningInfoId");
                // diningInfoId is copied into the inherited id, and sectionTitle into title and
                // name below, so the inherited menu fields carry the same values.
                diningInfo.id = diningInfo.diningInfoId;
                diningInfo.showOnlyInfo = objectJSON.getString("ShowOnlyInfo");

                diningInfo.title = diningInfo.sectionTitle;
                diningInfo.name = diningInfo.sectionTitle;

                // Only "1", compared ignoring case, selects "DiningInfo". Any other value, such as
                // "0" or "", selects "DiningStore".
                if (diningInfo.showOnlyInfo.equalsIgnoreCase("1")) {
                    diningInfo.systemFunction = "DiningInfo";
                } else {
                    diningInfo.systemFunction = "DiningStore";
                }

                // Runs last, after every dining field is set. Its result replaces diningInfo
                // through a cast.
                diningInfo = (DiningInfo) GenericMenu.parseCommonAttributes(objectJSON,
                        diningInfo);
            }
        } catch (JSONException e) {
            IceLogger.e(TAG, e.getMessage());
            // On failure the message is logged, not a stack trace, and the caller receives null.
            diningInfo = null;
        }
        return diningInfo;
    }

}
