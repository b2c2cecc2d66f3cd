/*
 * Parses a JSON array of daily weather entries into DayWeather objects, one per element in array
 * order, keeping temperatures and icon names as text.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayWeather {

    public String MaxT;
    public String MinT;
    public String weatherType;
    public String WeatherIcon;
    public String Location;

    public static List<DayWeather> parseJson(String jsonArray){

        List<DayWeather> dayWeathers = new ArrayList<DayWeather>();

        try{
            JSONArray array = new JSONArray(jsonArray);
            for(int i = 0; i < array.length(); i++){

                JSONObject jsonObject = array.getJSONObject(i);
                DayWeather dayWeather = new DayWeather();

                dayWeather.MaxT = jsonObject.getString("MaxT");
                // An empty MaxT or MinT becomes "0.0", so neither field is empty after parsing.
                if(dayWeather.MaxT.isEmpty()){
                    dayWeather.MaxT = "0.0";
                }
                dayWeather.MinT = jsonObject.getString("MinT");
                if(dayWeather.MinT.isEmpty()){
                    dayWeather.MinT = "0.0";
                }
                dayWeather.weatherType = jsonObject.getString("weatherType");
                dayWeather.WeatherIcon = jsonObject.getString("WeatherIcon");
                // Location becomes an empty string when the key is missing or JSON null, so it is
                // never null on a parsed entry.
                if(!jsonObject.isNull("Location")) {
                    dayWeather.Location = jsonObject.optString("Location", "");
                }
                else{
                    dayWeather.Location = "";
                }

                dayWeathers.add(dayWeather);
                // Logs the whole input array once per element, not just the current entry.
                IceLogger.d("DayWeather", array.toString());
            }
        }
        catch(JSONException e){
            // A bad element ends the loop, but the entries already parsed are still returned.
            e.printStackTrace();
        }

        return dayWeathers;
    }
}
