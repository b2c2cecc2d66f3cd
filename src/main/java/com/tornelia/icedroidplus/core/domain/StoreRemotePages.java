/*
 * Parses the remote pages response. It finds the pages object and hands its four sub-objects to
 * the parsers of the delivery selection, location capture, remembered location and capture help
 * pages. Each sub-parser catches its own errors. A missing sub-page key, however, stops this
 * method and leaves that page and the ones after it null.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreRemotePages {
    public static final String TAG = StoreRemotePages.class.getSimpleName();

    /**
     * parseJson does not read these two keys.
     */
    public static final String LANGUAGE_ID = "LanguageId";
    public static final String ID = "Id";

    public static final String PAGES = "pages";

    public static final String DELIVERY_SELECTION = "delivery_selection";
    public StoreRemoteDeliverySelection deliverySelection;

    public static final String POOLSIDE_LOCATION_CAPTURE = "poolside_location_capture";
    public StoreRemoteLocationCapture locationCapture;

    public static final String POOLSIDE_LOCATION_REMEMBERED = "poolside_location_remembered";
    public StoreRemoteLocationRemembered locationRemembered;

    public static final String POOLSIDE_LOCATION_CAPTURE_HELP = "poolside_location_capture_help";
    public StoreRemoteLocationCaptureHelp locationCaptureHelp;

    public static StoreRemotePages parseJson(String response) {
        StoreRemotePages remotePages = new StoreRemotePages();

        try {
            JSONObject jsonObject = new JSONObject(response);

            // If the pages key is missing, all four page fields stay null.
            JSONObject pages = jsonObject.getJSONObject(PAGES);

            // The pages are parsed in this order. If the delivery_selection key is missing, the
            // three pages after it are skipped.
            remotePages.deliverySelection = StoreRemoteDeliverySelection.parseJson(pages.getJSONObject(DELIVERY_SELECTION));
            remotePages.locationCapture = StoreRemoteLocationCapture.parseJson(pages.getJSONObject(POOLSIDE_LOCATION_CAPTURE));
            remotePages.locationRemembered = StoreRemoteLocationRemembered.parseJson(pages.getJSONObject(POOLSIDE_LOCATION_REMEMBERED));
            remotePages.locationCaptureHelp = StoreRemoteLocationCaptureHelp.parseJson(pages.getJSONObject(POOLSIDE_LOCATION_CAPTURE_HELP));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return remotePages;
    }
}
