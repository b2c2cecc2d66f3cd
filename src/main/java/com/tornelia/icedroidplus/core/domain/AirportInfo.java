/*
 * Models one airport (type tag, code and name), parsed from a JSON array by parseJson and passed
 * between Android components as a Parcelable.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirportInfo implements Parcelable {

	public static final String TAG = "AirportInfo";
	
	public static final String TYPE = "__type";
	public static final String AIRPORT_CODE = "AirportCode";
	public static final String NAME = "Name";
	
	public String type;
	public String airportCode;
	public String name;
	
	/**
	 * Returns the airports read before any failure. A malformed array, or an element missing a
	 * key, ends the loop and is logged, giving a shorter or empty list rather than null.
	 */
	public static List<AirportInfo> parseJson(String json) {
		List<AirportInfo> list = new ArrayList<AirportInfo>();
		
		try {
			JSONArray jsonList = new JSONArray(json);
			
			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject jsonObject = jsonList.getJSONObject(i);
				
				AirportInfo item = new AirportInfo();
				item.type = jsonObject.getString(TYPE);
				item.airportCode = jsonObject.getString(AIRPORT_CODE);
				item.name = jsonObject.getString(NAME);
				
				list.add(item);
			}
		} catch (JSONException e) {
			IceLogger.e(TAG, e.getMessage());
		}
		
		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes three strings in the order type, code, name, and the Parcel constructor must read
	 * them back in that same order or the fields swap.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(airportCode);
		dest.writeString(name);
	}
	
	public static final Parcelable.Creator<AirportInfo> CREATOR = new Parcelable.Creator<AirportInfo>() {

		@Override
		public AirportInfo createFromParcel(Parcel source) {
			return new AirportInfo(source);
		}

		@Override
		public AirportInfo[] newArray(int size) {
			return new AirportInfo[size];
		}

	};
	
	/**
	 * Needed alongside the Parcel constructor, because parseJson builds empty instances and then
	 * fills their fields directly.
	 */
	public AirportInfo() {
		
	}
	
	public AirportInfo(Parcel in) {
		type = in.readString();
		airportCode = in.readString();
		name = in.readString();
	}
	
}
