/*
 * Holds the delivery selection page: a title, detail text, a list of options and an image given in
 * five sizes. parseJson reads the fields in order, and the first missing required key ends the
 * parse. Fields after that key stay null, but the object is still returned.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreRemoteDeliverySelection {
    public static final String TAG = "StoreInfo";

    public static final String TITLE = "title";
    public String title;

    public static final String DETAIL = "detail";
    public String detail;

    public static final String OPTIONS = "options";
    public List<StoreRemoteDeliveryOption> options;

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

    public static StoreRemoteDeliverySelection parseJson(JSONObject jsonObject) {
        StoreRemoteDeliverySelection deliverySelection = new StoreRemoteDeliverySelection();

        try {
            deliverySelection.title = jsonObject.getString(TITLE);
            // Detail is required here, unlike in a delivery option, where it is optional.
            deliverySelection.detail = jsonObject.getString(DETAIL);
            // StoreRemoteDeliveryOption.parseJson handles each option. A bad element there
            // shortens the list without failing this parse.
            deliverySelection.options = StoreRemoteDeliveryOption.parseJson(jsonObject.getJSONArray(OPTIONS));

            // The image object is required. If it is missing, the five size fields stay null,
            // while missing keys inside it become "".
            JSONObject backgroundImage = jsonObject.getJSONObject(IMAGE);

            deliverySelection.imageOriginal = backgroundImage.optString(BACKGROUND_IMAGE_ORIGINAL);
            deliverySelection.imageXLarge = backgroundImage.optString(BACKGROUND_IMAGE_XLARGE);
            deliverySelection.imageLarge = backgroundImage.optString(BACKGROUND_IMAGE_LARGE);
            deliverySelection.imageMedium = backgroundImage.optString(BACKGROUND_IMAGE_MEDIUM);
            deliverySelection.imageSmall = backgroundImage.optString(BACKGROUND_IMAGE_SMALL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deliverySelection;
    }
}
