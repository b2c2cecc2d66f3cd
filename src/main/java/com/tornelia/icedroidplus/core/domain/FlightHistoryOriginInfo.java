/*
 * Parses one airport's codes, name and location from a JSON object into public fields, and is
 * Serializable so FlightHistoryInfo can write it into a parcel.
 */
package com.tornelia.icedroidplus.core.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightHistoryOriginInfo implements Serializable {
	public static final String TAG = "FlightHistoryOriginInfo";

	public String airportCode;
	public String FAACode;
	public String IATACode;
	public String ICAOCode;
	public String name;
	public String city;
	public String state;
	public String country;
	
	/**
	 * Always returns an object, never null. Fields are read in order and each key is required, so
	 * a missing key stops parsing there. For input lacking "City", airportCode through name are
	 * set while city, state and country stay null.
	 */
	public static FlightHistoryOriginInfo parseJson(String json) {
		FlightHistoryOriginInfo info = new FlightHistoryOriginInfo();
		
		try {
			JSONObject obj = new JSONObject(json);
			
			info.airportCode = obj.getString("AirportCode");
			info.FAACode = obj.getString("FAACode");
			info.IATACode = obj.getString("IATACode");
			info.ICAOCode = obj.getString("ICAOCode");
			info.name = obj.getString("Name");
			info.city = obj.getString("City");
			info.state = obj.getString("State");
			info.country = obj.getString("Country");
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		
		return info;
	}
}
