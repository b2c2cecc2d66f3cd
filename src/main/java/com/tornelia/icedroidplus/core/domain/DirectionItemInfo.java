/*
 * Holds one direction entry, made up of destination, description, location and two coordinate
 * strings. Entries are parsed from a JSON array and passed between Android components as a
 * Parcelable. parseJson builds the list, and the Parcel constructor and writeToParcel move the
 * same five strings in the same order.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionItemInfo implements Parcelable {

    /**
     * These are the JSON key names. The first three are read with getString and so are required;
     * the two coordinate keys are optional.
     */
    public static final String DIRECTION_TO = "DirectionTo";
    public static final String DIRECTION_DESCRIPTION = "DirectionDescription";
    public static final String DIRECTION_LOCATION = "DirectionLocation";
    public static final String COORDINATES = "Coordinates";
    public static final String COORDINATESGCJ02 = "CoordinatesGCJ02";

    public String directionTo;
    public String directionDescription;
    public String directionLocation;
    public String coordinates;
    public String coordinatesGCJ02;

    public static List<DirectionItemInfo> parseJson(String jsonFullText){

        List<DirectionItemInfo> list = new ArrayList<DirectionItemInfo>();
        try{
            JSONArray array = new JSONArray(jsonFullText);
            for(int i=0; i<array.length(); i++){
                JSONObject jsonObject = array.getJSONObject(i);
                DirectionItemInfo item = new DirectionItemInfo();

                item.directionTo = jsonObject.getString(DIRECTION_TO);
                item.directionDescription = jsonObject.getString(DIRECTION_DESCRIPTION);
                item.directionLocation = jsonObject.getString(DIRECTION_LOCATION);
                // optString returns an empty string when a coordinate key is missing, so only the
                // three keys above can stop parsing.
                item.coordinates = jsonObject.optString(COORDINATES);
                item.coordinatesGCJ02 = jsonObject.optString(COORDINATESGCJ02);

                list.add(item);
            }
        }
        catch (JSONException e){
            // A failing element ends the loop and keeps the items already added. An invalid array
            // gives an empty list.
            e.printStackTrace();
        }

        return list;
    }

    /** Creator for Parcelable */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public DirectionItemInfo createFromParcel(Parcel source) {
            // Rebuilds an instance through the Parcel constructor, which reads the fields in the
            // order writeToParcel writes them.
            return new DirectionItemInfo(source);
        }

        @Override
        public DirectionItemInfo[] newArray(int size) {
            return new DirectionItemInfo[size];
        }
    };
    /**
     * Used by parseJson; all fields stay null until set.
     */
    public DirectionItemInfo() {

    }
    /**
     * Reads the five strings in exactly the order writeToParcel writes them. Changing one order
     * without the other shifts values into the wrong fields.
     */
    public DirectionItemInfo(Parcel source) {
        directionTo = source.readString();
        directionDescription = source.readString();
        directionLocation = source.readString();
        coordinates = source.readString();
        coordinatesGCJ02 = source.readString();
    }

    @Override
    public int describeContents() {
        // Returns zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(directionTo);
        dest.writeString(directionDescription);
        dest.writeString(directionLocation);
        dest.writeString(coordinates);
        dest.writeString(coordinatesGCJ02);
    }
}
