/*
 * Builds a room's control layout from JSON: a room number and name plus a list of RoomControlsView
 * objects. Each view is parsed in turn from the string text of the "views" array.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomControlsConfiguration {
    public static final String TAG = "RoomControlsConfiguration";

    public String roomNumber;
    public String roomName;
    public List<RoomControlsView> views;

    /**
     * On text that is not a JSON object, returns an empty non-null config with all fields null.
     * Otherwise returns whatever parseJsonObject gives, which can be null.
     */
    public static RoomControlsConfiguration parseJson(Context c, String input) {
        RoomControlsConfiguration config = new RoomControlsConfiguration();
        try {
            JSONObject container = new JSONObject(input);
            config = parseJsonObject(c, container);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return config;
    }

    public static RoomControlsConfiguration parseJsonObject(Context c, JSONObject object){
        // Returns null when "roomNumber" is absent. If roomName or views is missing, returns a
        // config that has only the fields set before the failure.
        RoomControlsConfiguration config = null;
        try {
            if (object.has("roomNumber")) {
                config = new RoomControlsConfiguration();
                config.roomNumber = object.getString("roomNumber");
                config.roomName = object.getString("roomName");
                // getString on the array yields its JSON text, which
                // RoomControlsView.parseJsonList parses again.
                config.views = RoomControlsView.parseJsonList(c, object.getString("views"));
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return config;
    }
}
