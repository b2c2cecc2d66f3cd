/*
 * Parses the airport list response into a default airport code plus the airports sorted by code,
 * and carries them through a Parcel. parseJson hands the nested "list" string to
 * AirportInfo.parseJson and then sorts the result in place.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AirportList implements Parcelable {

	public static final String URL = "WSTransportationService.asmx/getAirportList";
	
	public static final String TAG = "AirportList";
	
	public static final String TYPE = "__type";
	public static final String DEFAULT_AIRPORT_CODE = "defAirportCode";
	public static final String AIRPORT_INFO_LIST = "list";
	
	public String type;
	public String defaultAirportCode;
	public List<AirportInfo> airportInfoList;
	
	public static AirportList parseJson(String json) {
		AirportList airportList = new AirportList();
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			
			airportList.type = jsonObject.getString(TYPE);
			airportList.defaultAirportCode = jsonObject.getString(DEFAULT_AIRPORT_CODE);
			// AirportInfo.parseJson catches its own errors, so a bad list yields a shorter or
			// empty list here rather than a caught exception.
			airportList.airportInfoList = AirportInfo.parseJson(jsonObject.getString(AIRPORT_INFO_LIST));
			// String.compareTo orders by character values, so "BOS" comes before "JFK", and
			// uppercase codes sort before lowercase ones.
			Collections.sort(airportList.airportInfoList, new Comparator<AirportInfo>() {
				@Override
				public int compare(AirportInfo lhs, AirportInfo rhs) {
					return lhs.airportCode.compareTo(rhs.airportCode);
				}
			});
		} catch (JSONException e) {
			// On failure the object is still returned, with the fields set before the error and
			// the rest left null.
			IceLogger.e(TAG, e.getMessage());
		}
		
		return airportList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(defaultAirportCode);
		// The field order here must mirror the Parcel constructor: two strings, then the typed
		// list read back with AirportInfo.CREATOR.
		dest.writeTypedList(airportInfoList);
	}

	public static final Parcelable.Creator<AirportList> CREATOR = new Parcelable.Creator<AirportList>() {

		@Override
		public AirportList createFromParcel(Parcel source) {
			return new AirportList(source);
		}

		@Override
		public AirportList[] newArray(int size) {
			return new AirportList[size];
		}

	};

	public AirportList() {
		
	}

	public AirportList(Parcel in) {
		type = in.readString();
		defaultAirportCode = in.readString();
		airportInfoList = new ArrayList<>();
		in.readTypedList(airportInfoList, AirportInfo.CREATOR);
	}
	
}
