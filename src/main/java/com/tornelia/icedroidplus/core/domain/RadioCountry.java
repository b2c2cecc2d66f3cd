/*
 * Groups radio stations by country from a JSON array. It strips label markers from each country
 * name and sorts each country's stations by name, ignoring case.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioCountry {
	public String country;
	public List<RadioStation> stations;
	
	public static List<RadioCountry> parseJson(String json) {
		List<RadioCountry> radioCountries = new ArrayList<RadioCountry>();
		
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				
				RadioCountry radioCountry = new RadioCountry();
				
				// Each marker is removed wherever it occurs, so "<radioLabel.france.title>"
				// becomes "france".
				radioCountry.country = object.getString("country").replace("<radioLabel.", "").replace(".title>", "");
				radioCountry.stations = RadioStation.parseJson(object.getString("stations"));
				
				// Stations come back in JSON order from RadioStation.parseJson, so they are sorted
				// here.
				Collections.sort(radioCountry.stations, new Comparator<RadioStation>() {
					@Override
					public int compare(RadioStation lhs, RadioStation rhs) {
						return lhs.name.compareToIgnoreCase(rhs.name);
					}
				});
				
				radioCountries.add(radioCountry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return radioCountries;
	}
}
