/*
 * Holds one folio charge entry with its scheduling identifiers, due date and time, and four Money
 * amounts. Parsing and Parcel transfer are its only behaviour. writeToParcel and OrderInfo(Parcel)
 * must keep the same field order.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.domain.Money;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo implements Parcelable {
	
	/**
	 * Relative service path associated with the folio charge data that this class parses.
	 */
	public static final String URL = "WSMyAccount.asmx/GetFolioCharge";
	
	public String schedulerId;
	public String guestId;
	public String orderId;
	public String type;
	public String description;
	public String dueDate;
	public String dueTime;
	public Money serviceFee;
	public Money tax;
	public Money gratuity;
	public Money price;
	
	/**
	 * Parsing stops at the first malformed element, and the entries parsed before it are kept; an
	 * element with a missing key is left out.
	 */
	public static List<OrderInfo> parseJsonList(String json) {
		List<OrderInfo> items = new ArrayList<OrderInfo>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				OrderInfo item = parseJson(array.getString(i));
				// parseJson returns null on a missing key, and that element is skipped without
				// ending the loop.
				if (item == null) {
					continue;
				}
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}
	
	/**
	 * If any key is missing, null is returned instead of a partly filled item.
	 */
	public static OrderInfo parseJson(String json) {
		OrderInfo item = new OrderInfo();
		
		try {
			// Every key, including the four amounts, is read with getString, so each one is
			// required.
			JSONObject object = new JSONObject(json);
			
			item.schedulerId = object.getString("SchedulerID");
			item.guestId = object.getString("GuestID");
			item.orderId = object.getString("OrderID");
			item.type = object.getString("Type");
			item.description = object.getString("Description");
			item.dueDate = object.getString("DueDate");
			item.dueTime = object.getString("DueTime");
			item.serviceFee = new Money(object.getString("ServiceFee"));
			item.tax = new Money(object.getString("Tax"));
			item.gratuity = new Money(object.getString("Gratuity"));
			item.price = new Money(object.getString("Price"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return item;
	}

	public OrderInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * All four Money fields must be non-null here; parseJson sets all of them or returns null. The
	 * order of these writes is the order the Parcel constructor reads them.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.schedulerId);
		dest.writeString(this.guestId);
		dest.writeString(this.orderId);
		dest.writeString(this.type);
		dest.writeString(this.description);
		dest.writeString(this.dueDate);
		dest.writeString(this.dueTime);
		dest.writeString(this.serviceFee.toExactString());
		dest.writeString(this.tax.toExactString());
		dest.writeString(this.gratuity.toExactString());
		dest.writeString(this.price.toExactString());
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public OrderInfo createFromParcel(Parcel in) {
			return new OrderInfo(in);
		}

		public OrderInfo[] newArray(int size) {
			return new OrderInfo[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; a change to one method must
	 * be made in the other.
	 */
	public OrderInfo(Parcel in) {
		this.schedulerId = in.readString();
		this.guestId = in.readString();
		this.orderId = in.readString();
		this.type = in.readString();
		this.description = in.readString();
		this.dueDate = in.readString();
		this.dueTime = in.readString();
		this.serviceFee = new Money(in.readString());
		this.tax = new Money(in.readString());
		this.gratuity = new Money(in.readString());
		this.price = new Money(in.readString());
	}
}
