/*
 * Builds a restaurant section detail from a JSON object, with an id, a name and a description. It
 * carries these through a Parcel.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantSectionDetail extends SectionItemDetail {

	public static final String TAG = "SectionItemDetail";

	public String itemId;

	/**
	 * Construction happens before any key is read, so a missing key returns a partly filled item
	 * rather than null.
	 */
	public static SectionItemDetail parseJson(JSONObject json) {
		RestaurantSectionDetail item = null;

		try {
			item = new RestaurantSectionDetail();
			item.itemId = json.getString("DetailId");
			item.itemName = json.getString("DetailName");
			item.itemDescription = json.getString("DetailDescription");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only these three fields travel through the Parcel, and their order must match
	 * RestaurantSectionDetail(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(itemId);
		dest.writeString(itemName);
		dest.writeString(itemDescription);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public RestaurantSectionDetail createFromParcel(Parcel in) {
			return new RestaurantSectionDetail(in);
		}

		public RestaurantSectionDetail[] newArray(int size) {
			return new RestaurantSectionDetail[size];
		}
	};

	public RestaurantSectionDetail() {
	}

	/**
	 * Reads the three fields in the order writeToParcel wrote them; other inherited fields keep
	 * their defaults.
	 */
	public RestaurantSectionDetail(Parcel in) {
		this.itemId = in.readString();
		this.itemName = in.readString();
		this.itemDescription = in.readString();
	}
}
