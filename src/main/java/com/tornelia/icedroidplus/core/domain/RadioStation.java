/*
 * Parses a JSON array of radio stations, each with a name, a stream format and a link.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioStation {
	public static final String TAG = "RadioStation";
	
	public String name;
	public String format;
	public String link;
	
	/**
	 * All three keys are required. The first element missing one ends parsing, and stations
	 * already read are kept in JSON order.
	 */
	public static List<RadioStation> parseJson(String json) {
		List<RadioStation> stations = new ArrayList<RadioStation>();
		
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				
				RadioStation station = new RadioStation();
				
				station.name = object.getString("name");
				station.link = object.getString("link");
				station.format = object.getString("format");
				
				stations.add(station);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return stations;
	}
}
