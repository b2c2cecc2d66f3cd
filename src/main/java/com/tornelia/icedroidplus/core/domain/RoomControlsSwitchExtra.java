/*
 * Reads a switch control's on and off texts from a JSON object, each chosen by the lowercased
 * current language code. A missing key gives an empty string, and the method never returns null.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra information for switch controls.
 */
public class RoomControlsSwitchExtra {
    public static final String TAG = "RoomControlsSwitchExtra";

    public String ControlTextOn;
    public String ControlTextOff;


    public static RoomControlsSwitchExtra parseJson(Context context, JSONObject object){
        RoomControlsSwitchExtra switchExtra = new RoomControlsSwitchExtra();

        try{
            // If controlTextOn is present but not an object, getJSONObject throws and
            // ControlTextOff is left null.
            switchExtra.ControlTextOn = object.has("controlTextOn") ?  object.getJSONObject("controlTextOn")
                    .optString(PropertyLanguage.getInstance().getLanguageCode(context).toLowerCase()) : "";
            switchExtra.ControlTextOff = object.has("controlTextOff") ?  object.getJSONObject("controlTextOff")
                    .optString(PropertyLanguage.getInstance().getLanguageCode(context).toLowerCase()) : "";

        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return switchExtra;
    }
}
