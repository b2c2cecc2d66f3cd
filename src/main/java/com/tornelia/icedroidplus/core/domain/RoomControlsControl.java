/*
 * Parses one room control, or an array of them, from JSON. Each control has an id, a type, an
 * optional subtype, a label picked for the current language and two sets of layout bounds. For
 * thermostat or switch controls it also holds optional extra data, read by RoomControlsThermExtra
 * and RoomControlsSwitchExtra. Parsing failures are printed and swallowed, so callers always get
 * an object back, possibly only partly filled.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic control building block.
 */
public class RoomControlsControl {
    public static final String TAG = "RoomControlsControl";
    public String id;
    public String type;
    public String subType;
    public String label;
    /**
     * The land* fields come from the "layoutL" object and the port* fields from "layoutP"; all are
     * read as ints.
     */
    public int landX;
    public int landY;
    public int landWidth;
    public int landHeight;
    public int portX;
    public int portY;
    public int portWidth;
    public int portHeight;
    public RoomControlsThermExtra thermExtra;
    public RoomControlsSwitchExtra switchExtra;

    public static List<RoomControlsControl> parseJsonList(Context context, String input){
        // Elements are parsed in order. If the input is not an array, or an element cannot be
        // read, the list returned holds only the controls parsed before that point.
        List<RoomControlsControl> controls = new ArrayList<>();

        try{
            JSONArray arr = new JSONArray(input);
            for (int i = 0; i < arr.length(); i++){
                // getString gives the element's JSON text, which parseJson parses again as an
                // object.
                controls.add(parseJson(context, arr.getString(i)));
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return controls;
    }

    public static RoomControlsControl parseJson(Context context, String input){
        // Never null. A missing required key, such as controlID, controlType, layoutL or layoutP,
        // stops parsing at that point and leaves the later fields at their defaults.
        RoomControlsControl control = new RoomControlsControl();

        try{
            JSONObject object = new JSONObject(input);
            control.id = object.getString("controlID");
            IceLogger.d(TAG, "Found Control: " + control.id);
            control.type = object.getString("controlType");
            control.subType = object.has("controlSubType") ? object.getString("controlSubType") : "";
            // controlText maps lowercased language codes to strings. A code of "EN" looks up "en",
            // and optString returns "" when that language has no entry.
            control.label = object.has("controlText") ?  object.getJSONObject("controlText")
                    .optString(PropertyLanguage.getInstance().getLanguageCode(context).toLowerCase()) : "";
            control.landX = object.getJSONObject("layoutL").getInt("x");
            control.landY = object.getJSONObject("layoutL").getInt("y");
            control.landWidth = object.getJSONObject("layoutL").getInt("width");
            control.landHeight = object.getJSONObject("layoutL").getInt("height");
            control.portX = object.getJSONObject("layoutP").getInt("x");
            control.portY = object.getJSONObject("layoutP").getInt("y");
            control.portWidth = object.getJSONObject("layoutP").getInt("width");
            control.portHeight = object.getJSONObject("layoutP").getInt("height");

            // isNull is also true for an absent key, so either extra stays null unless the service
            // sends an object for it.
            if (!object.isNull("thermExtra"))
                control.thermExtra = RoomControlsThermExtra.parseJson(context, object.getJSONObject("thermExtra"));

            if (!object.isNull("switchExtra")) {
                IceLogger.d(TAG, "Found switchExtra,");
                control.switchExtra = RoomControlsSwitchExtra.parseJson(context, object.getJSONObject("switchExtra"));

            }


        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return control;
    }
}
