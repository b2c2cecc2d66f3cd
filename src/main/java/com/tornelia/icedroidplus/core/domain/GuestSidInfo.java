/*
 * Keeps one shared, lazily created object that holds the room number and error message parsed from
 * a JSON response.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.utility.json.JSONException;

import org.json.JSONObject;

public class GuestSidInfo {
	public static final String TAG = "GuestSidInfo";
	
	public static final String ROOM_NUM = "RoomNum";
	public static final String ERROR_MESSAGE = "ErrorMessage";
	
	private static GuestSidInfo instance;
	
	public String roomNo;
	public String errorMessage;
		
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static GuestSidInfo getInstance () {
		if (instance == null) {
			instance = new GuestSidInfo();
		}
		
		return instance;
	}
	
	/**
	 * Overwrites both fields on the shared instance, using empty strings for absent keys. Input
	 * that is not a JSON object is printed and leaves the previous values in place.
	 */
	public void parseJson(String json) throws JSONException {
		try {
			JSONObject obj = new JSONObject(json);
			
			this.roomNo = obj.optString(ROOM_NUM);
			this.errorMessage = obj.optString(ERROR_MESSAGE);
		}
		catch (org.json.JSONException e) {
			e.printStackTrace();
		}
	}
}
