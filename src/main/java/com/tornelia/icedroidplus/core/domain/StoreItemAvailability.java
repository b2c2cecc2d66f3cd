/*
 * Parses a server reply about booking an item at a time and passes it between Android components
 * as a Parcelable. The reply holds a success flag, reservation id, status, message, reserved time
 * and optional alternative times. parseJsonList hands each array element to parseJson. The Parcel
 * constructor reads values back in the order writeToParcel writes them.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItemAvailability implements Parcelable {
    public static final String TAG = "StoreItemAvailability";
    public boolean success;
    public String reservationId;
    public String status;
    public String message;
    public DateTime reservationTime;
    /**
     * Null when the reply carries no AvailableDateTimes; after unparceling it is always a list,
     * empty or filled.
     */
    public List<DateTime> availableTimes;

    /***
     * Function to parse a list of json objects into and array of StoreItemAvailability
     * 
     * @return An array of StoreItemAvailability objects
     */
    public static List<StoreItemAvailability> parseJsonList(String data) {
        List<StoreItemAvailability> itemAvailabilities = new ArrayList<StoreItemAvailability>();

        try {
            // An array string that fails to parse returns an empty list; elements parsed before a
            // later failure are kept.
            JSONArray dataArray = new JSONArray(data);

            for (int i = 0; i < dataArray.length(); ++i) {
                StoreItemAvailability item = StoreItemAvailability.parseJson(dataArray.getString(i));
                itemAvailabilities.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemAvailabilities;
    }

    /***
     * Function to parse a single json object into a StoreItemAvailability
     * 
     * @return A StoreItemAvailability class object
     */
    public static StoreItemAvailability parseJson(String data) {
        StoreItemAvailability item = new StoreItemAvailability();

        try {
            // A missing required key stops parsing at that point, and the caught exception leaves
            // the later fields null or false.
            JSONObject itemObject = new JSONObject(data);

            item.success = itemObject.getBoolean("Success");
            item.reservationId = itemObject.getString("ReservationId");
            item.status = itemObject.getString("Status");
            item.message = itemObject.getString("Message");
            item.reservationTime = Utility.parseDateTime(itemObject.getString("ReservationTime"));
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves availableTimes null.
            if (!itemObject.isNull("AvailableDateTimes")) {
                JSONArray availableTimes = itemObject.getJSONArray("AvailableDateTimes");
                item.availableTimes = new ArrayList<DateTime>();
                for (int i = 0; i < availableTimes.length(); i++) {
                    // itemObject is reused for each array element, and each element is expected to
                    // hold a "time" string.
                    itemObject = availableTimes.getJSONObject(i);
                    item.availableTimes.add(Utility.parseDateTime(itemObject.getString("time")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    public StoreItemAvailability() {
    }

    public StoreItemAvailability(Parcel p) {
        // Reads the success flag from a one-element array, matching how writeToParcel stores it.
        boolean[] booleanArray = new boolean[1];
        p.readBooleanArray(booleanArray);
        success = booleanArray[0];
        reservationId = p.readString();
        status = p.readString();
        message = p.readString();
        // The reserved time travels as epoch milliseconds and is rebuilt through
        // IceCalendarManager.
        reservationTime = IceCalendarManager.getInstance().withMillis(p.readLong());
        // The list is created before reading, so it is never null after unparceling.
        availableTimes = new ArrayList<DateTime>();
        p.readList(availableTimes, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBooleanArray(new boolean[] {
                success
        });
        out.writeString(reservationId);
        out.writeString(status);
        out.writeString(message);
        // reservationTime must be set before writing, since its milliseconds are read directly.
        out.writeLong(reservationTime.getMillis());
        out.writeList(availableTimes);
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public StoreItemAvailability createFromParcel(Parcel source) {
            return new StoreItemAvailability(source);
        }

        @Override
        public StoreItemAvailability[] newArray(int size) {
            return new StoreItemAvailability[size];
        }

    };

}
