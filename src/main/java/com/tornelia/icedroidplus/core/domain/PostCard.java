/*
 * Parses postcards from a JSON wrapper whose "Cards" array holds objects. Each object has a name
 * and an "Images" object with large and small image URLs.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCard {
	public static final String TAG = "PostCard";
	
	public String name;
	public String largeImageUrl;
	public String smallImageUrl;
	
	/**
	 * Any JSONException ends parsing without logging and returns the cards read so far, which is
	 * an empty list when the wrapper itself is bad.
	 */
	public static List<PostCard> parseJsonList(String json) {
		List<PostCard> items = new ArrayList<PostCard>();
		
		try {
			JSONObject object = new JSONObject(json);
			JSONArray array = new JSONArray(object.getString("Cards"));
			for (int i = 0; i < array.length(); i++) {
				PostCard item = parseJson(array.getString(i));
				items.add(item);
			}
		} catch (JSONException e) {
		}
		
		return items;
	}
	
	/**
	 * Name and both image URLs are required; a missing one throws to the caller.
	 */
	public static PostCard parseJson(String json) throws JSONException {
		PostCard postCard = new PostCard();
		
		JSONObject object = new JSONObject(json);
		
		postCard.name = object.getString("Name");
		
		JSONObject imageObject = new JSONObject(object.getString("Images"));
		
		postCard.largeImageUrl = imageObject.getString("large");
		postCard.smallImageUrl = imageObject.getString("small");
		
		return postCard;
	}
}
