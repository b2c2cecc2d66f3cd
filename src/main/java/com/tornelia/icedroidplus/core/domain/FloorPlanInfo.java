/*
 * Builds floor plan descriptions from JSON. parseJsonList splits an array into element texts and
 * passes each one to parseJson, which fills the titles, the description, the detail image and five
 * sized image URLs.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorPlanInfo {
	public static final String TAG = "FloorPlanInfo";
	
	public String name;
	public String title;
	public String subTitle;
	public String description;
	public String image;
	
	public String imageOriginal;
	public String imageXLarge;
	public String imageLarge;
	public String imageMedium;
	public String imageSmall;
	
	public static List<FloorPlanInfo> parseJsonList(String json) {
		List<FloorPlanInfo> list = new ArrayList<FloorPlanInfo>();
		
		try {
			JSONArray array = new JSONArray(json);

			for( int i = 0; i < array.length(); i++ ) {
				// Each element is taken as JSON text and parsed again. Because parseJson catches
				// its own errors, a bad element still adds a partly filled object instead of
				// ending the loop.
				FloorPlanInfo info = parseJson(array.getString(i));
				list.add(info);
			}
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	public static FloorPlanInfo parseJson(String json) {
		FloorPlanInfo info = new FloorPlanInfo();
		
		try {
			JSONObject obj = new JSONObject(json);
			
			info.name = obj.getString("FloorPlanName");
			info.title = obj.getString("MainTitle");
			info.subTitle = obj.getString("SubTitle");
			info.description = obj.getString("PlanDescription");
			info.image = obj.getString("DetailImage");
			// The nested "Images" object is required. If it is missing, this first lookup throws,
			// so all five image fields stay null while the fields above stay set.
			info.imageOriginal = obj.getJSONObject("Images").getString("original");
			info.imageXLarge = obj.getJSONObject("Images").getString("x_large");
			info.imageLarge = obj.getJSONObject("Images").getString("large");
			info.imageMedium = obj.getJSONObject("Images").getString("medium");
			info.imageSmall = obj.getJSONObject("Images").getString("small");
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		
		return info;
	}
}
