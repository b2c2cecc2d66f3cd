/*
 * Holds an airport's codes (airport, FAA, IATA, ICAO), its name, and its city, state and country,
 * all parsed from one JSON object. The class is Serializable so instances can be stored or passed
 * whole.
 */
package com.tornelia.icedroidplus.core.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightHistoryDestinationInfo implements Serializable {

    public static final String TAG = "FlightHistoryDestinationInfo";
    public String airportCode;
    public String FAACode;
    public String IATACode;
    public String ICAOCode;
    public String name;
    public String city;
    public String state;
    public String country;

    public static FlightHistoryDestinationInfo parseJson(String jsonText){

        FlightHistoryDestinationInfo info = new FlightHistoryDestinationInfo();

        try{
            // All eight keys are required and are read in this order. A missing key stops parsing
            // there.
            JSONObject infoObject = new JSONObject(jsonText);
            info.airportCode = infoObject.getString("AirportCode");
            info.FAACode = infoObject.getString("FAACode");
            info.IATACode = infoObject.getString("IATACode");
            info.ICAOCode = infoObject.getString("ICAOCode");
            info.name = infoObject.getString("Name");
            info.city = infoObject.getString("City");
            info.state = infoObject.getString("State");
            info.country = infoObject.getString("Country");
        }
        catch (JSONException e){
            // The object is returned even on failure, with fields after the missing key left null.
            // Invalid JSON gives an instance with every field null.
            e.printStackTrace();
        }

        return info;
    }
}
