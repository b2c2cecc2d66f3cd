/*
 * Holds the location capture page: its title, its detail text, the labels of three actions, a list
 * of options and an image in five sizes. parseJson reads the keys in a fixed order; on the first
 * JSONException it prints the error and returns the object with the remaining fields null. Options
 * are parsed by StoreRemoteDeliveryOption.parseJson.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreRemoteLocationCapture {
    public static final String TAG = StoreRemoteLocationCapture.class.getSimpleName();

    public static final String TITLE = "title";
    public String title;

    public static final String DETAIL = "detail";
    public String detail;

    /**
     * Key read inside each action object; it has no field of its own.
     */
    public static final String LABEL = "label";

    public static final String CANCEL_ACTION = "cancelAction";
    public String cancelAction;

    public static final String HELP_ACTION = "helpAction";
    public String helpAction;

    public static final String SAVE_ACTION = "saveAction";
    public String saveAction;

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

    public static StoreRemoteLocationCapture parseJson(JSONObject jsonObject) {
        StoreRemoteLocationCapture locationCapture = new StoreRemoteLocationCapture();

        try {
            locationCapture.title = jsonObject.getString(TITLE);
            locationCapture.detail = jsonObject.getString(DETAIL);
            // Each action is an object, and only its label string is kept. For example,
            // {"cancelAction":{"label":"Cancel"}} sets cancelAction to "Cancel". An action without
            // a label stops the parse here.
            locationCapture.cancelAction = jsonObject.getJSONObject(CANCEL_ACTION).getString(LABEL);
            locationCapture.helpAction = jsonObject.getJSONObject(HELP_ACTION).getString(LABEL);
            locationCapture.saveAction = jsonObject.getJSONObject(SAVE_ACTION).getString(LABEL);
            // Reached only when all three actions parsed. A bad element inside options shortens
            // the list without stopping this parse.
            locationCapture.options = StoreRemoteDeliveryOption.parseJson(jsonObject.getJSONArray(OPTIONS));

            // The image is read last, so any earlier failure leaves all five size fields null.
            JSONObject backgroundImage = jsonObject.getJSONObject(IMAGE);

            locationCapture.imageOriginal = backgroundImage.optString(BACKGROUND_IMAGE_ORIGINAL);
            locationCapture.imageXLarge = backgroundImage.optString(BACKGROUND_IMAGE_XLARGE);
            locationCapture.imageLarge = backgroundImage.optString(BACKGROUND_IMAGE_LARGE);
            locationCapture.imageMedium = backgroundImage.optString(BACKGROUND_IMAGE_MEDIUM);
            locationCapture.imageSmall = backgroundImage.optString(BACKGROUND_IMAGE_SMALL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return locationCapture;
    }
}
