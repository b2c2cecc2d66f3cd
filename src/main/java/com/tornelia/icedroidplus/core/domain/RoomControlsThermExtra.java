/*
 * Reads a thermostat control's extra data from JSON. This covers four labels for the current
 * language, the operating and fan mode lists built as RoomControlsControlLite entries, whether
 * half Celsius degrees are allowed and the temperature limits. Absent limit keys fall back to
 * 10–30 Celsius and 50–90 Fahrenheit.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra information for climate controls.
 */
public class RoomControlsThermExtra {
    public static final String TAG = "RoomControlsThermExtra";

    public String operatingModeLabel;
    public String currentTempLabel;
    public String setTempLabel;
    public String fanSpeedLabel;
    public boolean AllowHalfDegreesCelsius;
    public double minimumCelsius;
    public double maximumCelsius;
    public int minimumFahrenheit;
    public int maximumFahrenheit;
    public List<RoomControlsControlLite> operationModes;
    public List<RoomControlsControlLite> fanModes;

    public static RoomControlsThermExtra parseJson(Context context, JSONObject object){
        // Never null, but any exception leaves every field after the failing step at its Java
        // default.
        RoomControlsThermExtra thermExtra = new RoomControlsThermExtra();

        try{
            // Each label is taken from an object keyed by lowercased language code. Example: code
            // "DE" reads key "de"; a missing language or a missing key gives "".
            thermExtra.operatingModeLabel = object.has("operatingModeLabel") ?  object.getJSONObject("operatingModeLabel")
                    .optString(PropertyLanguage.getInstance().getLanguageCode(context).toLowerCase()) : "";
            thermExtra.currentTempLabel = object.has("currentTempLabel") ?  object.getJSONObject("currentTempLabel")
                    .optString(PropertyLanguage.getInstance().getLanguageCode(context).toLowerCase()) : "";
            thermExtra.setTempLabel = object.has("setTempLabel") ?  object.getJSONObject("setTempLabel")
                    .optString(PropertyLanguage.getInstance().getLanguageCode(context).toLowerCase()) : "";
            thermExtra.fanSpeedLabel = object.has("fanSpeedLabel") ?  object.getJSONObject("fanSpeedLabel")
                    .optString(PropertyLanguage.getInstance().getLanguageCode(context).toLowerCase()) : "";

            // Both mode arrays are required. A missing operatingModes or fanModes throws before
            // the lines below run, so the limits then stay at 0 instead of the 10/30/50/90
            // fallbacks.
            thermExtra.operationModes = RoomControlsControlLite.parseJsonList(context, object.getString("operatingModes"));
            thermExtra.fanModes = RoomControlsControlLite.parseJsonList(context, object.getString("fanModes"));
            thermExtra.AllowHalfDegreesCelsius = object.optBoolean("allowHalfDegreesCelsius", false);
            // optDouble and optInt also fall back when the value cannot be read as a number.
            // Example: "minimumCelsius": "abc" gives 10.
            thermExtra.minimumCelsius = object.optDouble("minimumCelsius", 10);
            thermExtra.maximumCelsius = object.optDouble("maximumCelsius", 30);
            thermExtra.minimumFahrenheit = object.optInt("minimumFahrenheit", 50);
            thermExtra.maximumFahrenheit = object.optInt("maximumFahrenheit", 90);
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return thermExtra;
    }
}
