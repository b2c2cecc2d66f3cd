/*
 * Parses the radio catalogue under the "radio" key into genre and country groups. Each group is
 * sorted by its label, ignoring case, and the stations inside each group are sorted by RadioGenre
 * and RadioCountry.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Radio {
	public static final String TAG = "Radio";
	
	public List<RadioGenre> genres;
	public List<RadioCountry> countries;
	
	/**
	 * On a JSONException the partly built object is still returned. If it happens before the
	 * countries are parsed, countries stays null.
	 */
	public static Radio parseJson(String json) {
		Radio radio = new Radio();
		
		try {
			JSONObject object = new JSONObject(json).getJSONObject("radio");
			// FOR GENRES
			radio.genres = RadioGenre.parseJson(object.getString("genres"));
			// Sorting ignores case, so a genre labelled "jazz" sorts together with one labelled
			// "Jazz".
			Collections.sort(radio.genres, new Comparator<RadioGenre>() {
				@Override
				public int compare(RadioGenre lhs, RadioGenre rhs) {
					return lhs.genre.compareToIgnoreCase(rhs.genre);
				}
			});
			// FOR COUNTRIES
			radio.countries = RadioCountry.parseJson(object.getString("countries"));
			Collections.sort(radio.countries, new Comparator<RadioCountry>() {
				@Override
				public int compare(RadioCountry lhs, RadioCountry rhs) {
					return lhs.country.compareToIgnoreCase(rhs.country);
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return radio;
	}
}
