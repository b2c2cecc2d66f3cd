/*
 * Holds the location capture help page: a title and a list of help entries parsed by
 * StoreRemoteDeliveryHelpItem.parseJson. A missing key prints the error and returns the object
 * with the fields that follow it null.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreRemoteLocationCaptureHelp {
    public static final String TAG = StoreRemoteLocationCaptureHelp.class.getSimpleName();

    public static final String TITLE = "title";
    public String title;

    public static final String ITEMS = "items";
    public List<StoreRemoteDeliveryHelpItem> items;

    /**
     * parseJson never sets these five image fields, so they stay null.
     */
    public String imageOriginal;
    public String imageXLarge;
    public String imageLarge;
    public String imageMedium;
    public String imageSmall;

    public static StoreRemoteLocationCaptureHelp parseJson(JSONObject jsonObject) {
        StoreRemoteLocationCaptureHelp locationHelp = new StoreRemoteLocationCaptureHelp();

        try {
            locationHelp.title = jsonObject.getString(TITLE);

            locationHelp.items = StoreRemoteDeliveryHelpItem.parseJson(jsonObject.getJSONArray(ITEMS));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return locationHelp;
    }
}
