/*
 * Parses simple value-and-label entries, or an array of them, from JSON; RoomControlsThermExtra
 * uses these for its mode lists. Each label is chosen for the current language. Parse errors are
 * printed and swallowed.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls representing just a value and a label for various control uses.
 */
public class RoomControlsControlLite {
    public static final String TAG = "RoomControlsControlLite";
    public String label;
    public String value;

    public static List<RoomControlsControlLite> parseJsonList(Context context, String input){
        // Holds the entries parsed before any failure, and is empty when the input is not a JSON
        // array.
        List<RoomControlsControlLite> controls = new ArrayList<>();

        try{
            JSONArray arr = new JSONArray(input);
            for (int i = 0; i < arr.length(); i++){
                controls.add(parseJson(context, arr.getString(i)));
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return controls;
    }

    public static RoomControlsControlLite parseJson(Context context, String input){
        // Never null. If controlValue is missing, value and label both stay null.
        RoomControlsControlLite control = new RoomControlsControlLite();

        try{
            JSONObject object = new JSONObject(input);
            control.value = object.getString("controlValue");
            // Uses the lowercased language code as the key inside controlText. A missing language
            // gives "", and a missing controlText also gives "".
            control.label = object.has("controlText") ?  object.getJSONObject("controlText")
                    .optString(PropertyLanguage.getInstance().getLanguageCode(context).toLowerCase()) : "";
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return control;
    }
}
