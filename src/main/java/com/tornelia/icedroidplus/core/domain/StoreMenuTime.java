/*
 * Holds one named period with its start and end time strings, parsed from JSON and passed through
 * a Parcel. parseJson strips one leading zero from each time and returns an object even when
 * parsing fails. equals compares only the period.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreMenuTime implements Parcelable {
    @SuppressWarnings("unused")
    public static final String TAG = StoreMenuTime.class.getSimpleName();

    /**
     * This is the only field that equals compares.
     */
    public String period;
    public String startTime;
    public String endTime;

    public static List<StoreMenuTime> parseJsonList(String response) {
        List<StoreMenuTime> menuTimes = new ArrayList<>();

        try {
            JSONArray json = new JSONArray(response);

            for (int i = 0; i < json.length(); i++) {
                // There is no null check because parseJson always returns an object. A bad array
                // element ends the loop, keeping the times already added.
                StoreMenuTime menuTime = StoreMenuTime.parseJson(json.getString(i));

                menuTimes.add(menuTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return menuTimes;
    }

    public static StoreMenuTime parseJson(String response) {
        StoreMenuTime menuTime = new StoreMenuTime();

        try {
            JSONObject json = new JSONObject(response);

            menuTime.period = json.getString("Period");
            menuTime.startTime = json.getString("StartTime");
            menuTime.endTime = json.getString("EndTime");

            // Only one leading '0' is removed. For example, "09:30" becomes "9:30" and "00:15"
            // becomes "0:15".
            if(menuTime.startTime != null && menuTime.startTime.startsWith("0")){
                menuTime.startTime = menuTime.startTime.substring(1);
            }

            if(menuTime.endTime != null && menuTime.endTime.startsWith("0")){
                menuTime.endTime = menuTime.endTime.substring(1);
            }

        } catch (Exception e) {
            // Any Exception is caught, not only JSONException. The object comes back with
            // whichever fields were set before the failure.
            e.printStackTrace();
        }

        return menuTime;
    }

    public StoreMenuTime() {
    }

    /**
     * Reads the three strings in the same order that writeToParcel writes them.
     */
    public StoreMenuTime(Parcel in) {
        this.period = in.readString();
        this.startTime = in.readString();
        this.endTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(period);
        dest.writeString(startTime);
        dest.writeString(endTime);
    }

    /**
     * Two instances are equal when their period strings match, whatever their start and end times.
     * The argument's period is dereferenced, so it must be set.
     */
    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof StoreMenuTime)){
            return false;
        }
        else if (this == obj){
            return true;
        }

        StoreMenuTime other = (StoreMenuTime) obj;

        return other.period.equals(period);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public StoreMenuTime createFromParcel(Parcel in) {
            return new StoreMenuTime(in);
        }

        @Override
        public StoreMenuTime[] newArray(int size) {
            return new StoreMenuTime[size];
        }
    };

    /**
     * The result does not depend on deep. The three strings are immutable, so the copy and the
     * original stay independent.
     */
    public StoreMenuTime clone(boolean deep) {
        StoreMenuTime clonedItem = new StoreMenuTime();

        clonedItem.period = this.period;
        clonedItem.startTime = this.startTime;
        clonedItem.endTime = this.endTime;

        return clonedItem;
    }
}
