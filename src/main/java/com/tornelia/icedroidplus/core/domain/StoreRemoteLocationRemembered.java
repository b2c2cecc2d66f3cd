/*
 * Holds the page shown for a remembered location: its title, its detail text, the label of its
 * cancel action, a list of options and an image in five sizes. parseJson reads the keys in a fixed
 * order, and the first missing one ends the parse. Later fields stay null, but the object is still
 * returned.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreRemoteLocationRemembered {
    public static final String TAG = StoreRemoteLocationRemembered.class.getSimpleName();

    public static final String TITLE = "title";
    public String title;

    public static final String DETAIL = "detail";
    public String detail;

    /**
     * Key read inside the cancelAction object; it has no field of its own.
     */
    public static final String LABEL = "label";

    public static final String CANCEL_ACTION = "cancelAction";
    public String cancelAction;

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

    public static StoreRemoteLocationRemembered parseJson(JSONObject jsonObject) {
        StoreRemoteLocationRemembered locationRemembered = new StoreRemoteLocationRemembered();

        try {
            locationRemembered.title = jsonObject.getString(TITLE);
            locationRemembered.detail = jsonObject.getString(DETAIL);
            // Keeps only the label of the cancelAction object. For example,
            // {"cancelAction":{"label":"Back"}} sets cancelAction to "Back".
            locationRemembered.cancelAction = jsonObject.getJSONObject(CANCEL_ACTION).getString(LABEL);
            // A bad element inside options shortens the list but does not stop this parse.
            locationRemembered.options = StoreRemoteDeliveryOption.parseJson(jsonObject.getJSONArray(OPTIONS));

            // The image is read last, so a failure anywhere above leaves all five size fields
            // null.
            JSONObject backgroundImage = jsonObject.getJSONObject(IMAGE);

            locationRemembered.imageOriginal = backgroundImage.optString(BACKGROUND_IMAGE_ORIGINAL);
            locationRemembered.imageXLarge = backgroundImage.optString(BACKGROUND_IMAGE_XLARGE);
            locationRemembered.imageLarge = backgroundImage.optString(BACKGROUND_IMAGE_LARGE);
            locationRemembered.imageMedium = backgroundImage.optString(BACKGROUND_IMAGE_MEDIUM);
            locationRemembered.imageSmall = backgroundImage.optString(BACKGROUND_IMAGE_SMALL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return locationRemembered;
    }
}
