/*
 * Holds an airline's code, its IATA and ICAO codes, and its name, all parsed from one JSON object.
 * The class is Serializable so instances can be stored or passed whole.
 */
package com.tornelia.icedroidplus.core.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightHistoryAirlineInfo implements Serializable {

    public static final String TAG = "FlightHistoryAirlineInfo";

    public String airlineCode;
    public String IATACode;
    public String ICAOCode;
    public String name;

    public static FlightHistoryAirlineInfo parseJson(String jsonText){

        FlightHistoryAirlineInfo info = new FlightHistoryAirlineInfo();
        try{
            JSONObject infoObject = new JSONObject(jsonText);

            // All four keys are required and are read in this order. A missing key stops parsing
            // at that point.
            info.airlineCode = infoObject.getString("AirlineCode");
            info.IATACode = infoObject.getString("IATACode");
            info.ICAOCode = infoObject.getString("ICAOCode");
            info.name = infoObject.getString("Name");
        }
        catch (JSONException e){
            // The object is returned even on failure, with fields after the missing key left null.
            e.printStackTrace();
        }

        return info;
    }
}
