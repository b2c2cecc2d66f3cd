/*
 * Parses a comment card form: its titles, destination email, description and link, plus the
 * question list read by CommentCardQuestion.parseJsonList.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentCard {

	public static final String TAG = "CommentCard";
	
	public String title;
	public String subtitle;
	public String destinationEmail;
	public String description;
	public String link;
	
	public List<CommentCardQuestion> questions;
	
	public static CommentCard parseJson(String json) {
		CommentCard item = new CommentCard();
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			
			item.title = jsonObject.getString("MainTitle");
			item.subtitle = jsonObject.getString("SubTitle");
			item.destinationEmail = jsonObject.getString("DestinationEmailAddress");
			item.description = jsonObject.getString("Description");
			item.link = jsonObject.getString("Link");
			
			// A missing earlier key skips this line and leaves questions null; the card itself is
			// still returned, never null.
			item.questions = CommentCardQuestion.parseJsonList(jsonObject.getString("CommentCardInfoList"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
}
