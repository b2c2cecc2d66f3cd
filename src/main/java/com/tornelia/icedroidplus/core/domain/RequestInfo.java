/*
 * Holds one guest request with its scheduling identifiers, status, type, description and due date
 * and time, all as strings. It parses these from a JSON array and carries them through a Parcel.
 * writeToParcel and RequestInfo(Parcel) must keep the same field order.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestInfo implements Parcelable {
	
	public String schedulerId;
	public String guestId;
	public String orderId;
	public String status;
	public String type;
	public String description;
	public String dueDate;
	public String dueTime;
	
	/**
	 * A missing key or non-object element ends the loop, and requests added before it are kept.
	 */
	public static List<RequestInfo> parseJson(String json) {
		List<RequestInfo> items = new ArrayList<RequestInfo>();
		
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				
				RequestInfo item = new RequestInfo();
				item.schedulerId = obj.getString("SchedulerID");
				item.guestId = obj.getString("GuestID");
				item.orderId = obj.getString("OrderID");
				item.status = obj.getString("Status");
				item.type = obj.getString("Type");
				item.description = obj.getString("Description");
				// Only one leading newline is removed, so "\nRoom cleaning" becomes "Room
				// cleaning" and "\n\nX" becomes "\nX".
				if (item.description.startsWith("\n")) {
					item.description = item.description.substring(1);
				}
				item.dueDate = obj.getString("DueDate");
				item.dueTime = obj.getString("DueTime");
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return items;
	}

	public RequestInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Any of these strings may be null. The order of writes is the order RequestInfo(Parcel) reads
	 * them.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.schedulerId);
		dest.writeString(this.guestId);
		dest.writeString(this.orderId);
		dest.writeString(this.status);
		dest.writeString(this.type);
		dest.writeString(this.description);
		dest.writeString(this.dueDate);
		dest.writeString(this.dueTime);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public RequestInfo createFromParcel(Parcel in) {
			return new RequestInfo(in);
		}

		public RequestInfo[] newArray(int size) {
			return new RequestInfo[size];
		}
	};

	/**
	 * Reads the fields in the same order writeToParcel wrote them; both methods must change
	 * together.
	 */
	public RequestInfo(Parcel in) {
		this.schedulerId = in.readString();
		this.guestId = in.readString();
		this.orderId = in.readString();
		this.status = in.readString();
		this.type = in.readString();
		this.description = in.readString();
		this.dueDate = in.readString();
		this.dueTime = in.readString();
	}
}
