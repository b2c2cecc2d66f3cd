/*
 * Holds one delivery choice with a required id and label and three optional texts.
 * parseJson(JSONArray) maps each array object through parseJson(JSONObject), and the other remote
 * page classes use it to fill their options lists.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreRemoteDeliveryOption {
    public static final String TAG = "StoreInfo";

    public static final String ID = "id";
    public String id;

    public static final String LABEL = "label";
    public String label;

    public static final String DETAIL = "detail";
    public String detail;

    public static final String HINT = "hint";
    public String hint;

    public static final String INSTRUCTION = "instruction";
    public String instruction;

    public static List<StoreRemoteDeliveryOption> parseJson(JSONArray jsonArray) {
        List<StoreRemoteDeliveryOption> options = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object element throws, which ends the loop; options parsed earlier are
                // kept.
                StoreRemoteDeliveryOption option = StoreRemoteDeliveryOption.parseJson(jsonArray.getJSONObject(i));

                options.add(option);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return options;
    }

    public static StoreRemoteDeliveryOption parseJson(JSONObject jsonObject) {
        StoreRemoteDeliveryOption deliveryOption = new StoreRemoteDeliveryOption();

        try {
            // If id or label is missing, the exception skips the optional reads below, leaving
            // detail, hint and instruction null instead of "".
            deliveryOption.id = jsonObject.getString(ID);
            deliveryOption.label = jsonObject.getString(LABEL);
            // optString turns an absent detail, hint or instruction into an empty string.
            deliveryOption.detail = jsonObject.optString(DETAIL);
            deliveryOption.hint = jsonObject.optString(HINT);
            deliveryOption.instruction = jsonObject.optString(INSTRUCTION);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deliveryOption;
    }
}
