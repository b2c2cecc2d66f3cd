/*
 * Parses a directions JSON response into a status and, only when that status is OK, a list of
 * routes built by GoogleDirectionsRoute.parseJson.
 */
package com.tornelia.icedroidplus.core.global.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDirections {

    public static final String TAG = "GoogleDirections";

    public List<GoogleDirectionsRoute> routes;
    public String status;

    public static GoogleDirections parseJson(String json) {
        GoogleDirections directions = new GoogleDirections();

        try {
            JSONObject jsonObject = new JSONObject(json);

            // Status
            directions.status = jsonObject.getString("status");

            // For any other status routes stays null; if the JSON cannot be parsed at all, status
            // stays null as well.
            if (directions.status.equalsIgnoreCase("OK")) {
                IceLogger.d(TAG, "directions are OK");
                
                // Routes
                directions.routes = GoogleDirectionsRoute.parseJson(jsonObject.getString("routes"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return directions;
    }

    public GoogleDirections() {

    }

    /**
     * Case-insensitive check that returns false for a null or empty status, which is what a failed
     * parse leaves.
     */
    public boolean isStatusOk() {
        if (!Utility.isStringNullOrEmpty(status) && status.equalsIgnoreCase("OK"))
            return true;

        return false;
    }
}
