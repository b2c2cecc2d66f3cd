/*
 * Holds one help entry: its text plus an image given as strings for five sizes.
 * parseJson(JSONArray) maps each array object through parseJson(JSONObject). The text key and the
 * image object are required: a missing one prints the error and leaves the fields after it null.
 * Missing size keys inside the image object become empty strings.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreRemoteDeliveryHelpItem {
    public static final String TAG = "StoreInfo";

    public static final String TEXT = "text";
    public String text;

    /**
     * Key of the nested object whose entries are named by the five size constants below.
     */
    public static final String IMAGE = "image";
    public static final String BACKGROUND_IMAGE_ORIGINAL = "original";
    public static final String BACKGROUND_IMAGE_XLARGE = "x_large";
    public static final String BACKGROUND_IMAGE_LARGE = "large";
    public static final String BACKGROUND_IMAGE_MEDIUM = "medium";
    public static final String BACKGROUND_IMAGE_SMALL = "small";
    public String imageOriginal;
    public String imageXLarge;
    public String imageLarge;
    public String imageMedium;
    public String imageSmall;

    public static List<StoreRemoteDeliveryHelpItem> parseJson(JSONArray jsonArray) {
        List<StoreRemoteDeliveryHelpItem> options = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // If an element is not an object, getJSONObject throws and ends the loop; items
                // parsed earlier are kept.
                StoreRemoteDeliveryHelpItem hint = StoreRemoteDeliveryHelpItem.parseJson(jsonArray.getJSONObject(i));

                options.add(hint);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return options;
    }

    public static StoreRemoteDeliveryHelpItem parseJson(JSONObject jsonObject) {
        StoreRemoteDeliveryHelpItem deliveryHint = new StoreRemoteDeliveryHelpItem();

        try {
            // Read before the image, so a missing text key leaves all five image fields null.
            deliveryHint.text = jsonObject.getString(TEXT);

            JSONObject backgroundImage = jsonObject.getJSONObject(IMAGE);

            // optString returns "" for an absent key, so a missing size becomes an empty string
            // rather than null.
            deliveryHint.imageOriginal = backgroundImage.optString(BACKGROUND_IMAGE_ORIGINAL);
            deliveryHint.imageXLarge = backgroundImage.optString(BACKGROUND_IMAGE_XLARGE);
            deliveryHint.imageLarge = backgroundImage.optString(BACKGROUND_IMAGE_LARGE);
            deliveryHint.imageMedium = backgroundImage.optString(BACKGROUND_IMAGE_MEDIUM);
            deliveryHint.imageSmall = backgroundImage.optString(BACKGROUND_IMAGE_SMALL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deliveryHint;
    }
}
