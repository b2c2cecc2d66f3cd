/*
 * Groups radio stations by genre from a JSON array. It strips label markers from each genre name
 * and sorts each genre's stations by name, ignoring case.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioGenre {
	public String genre;
	public List<RadioStation> stations;
	
	public static List<RadioGenre> parseJson(String json) {
		List<RadioGenre> radioGenres = new ArrayList<RadioGenre>();
		
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				
				RadioGenre radioGenre = new RadioGenre();
				
				// Each marker is removed wherever it occurs, so "<radioLabel.rock.title>" becomes
				// "rock".
				radioGenre.genre = object.getString("genre").replace("<radioLabel.", "").replace(".title>", "");
				radioGenre.stations = RadioStation.parseJson(object.getString("stations"));
				
				// Station order from RadioStation.parseJson is the JSON order, so sorting happens
				// per genre here.
				Collections.sort(radioGenre.stations, new Comparator<RadioStation>() {
					@Override
					public int compare(RadioStation lhs, RadioStation rhs) {
						return lhs.name.compareToIgnoreCase(rhs.name);
					}
				});
				
				radioGenres.add(radioGenre);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return radioGenres;
	}
}
