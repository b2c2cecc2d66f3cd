/*
 * Describes one map destination and its list of direction items, parsed from service JSON and
 * passed between Android components as a Parcelable. parseJson builds an instance, and
 * findDirectionItemInfoFromMarker links a tapped map marker back to its item. writeToParcel and
 * the Parcel constructor must read and write the fields in the same order.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapDirectionInfo implements Parcelable {
    public static final String LOCATION_NAME = "LocationName";
    public static final String ADDRESS = "Address";
    public static final String CITY = "City";
    public static final String ZIP = "Zip";
    public static final String COORDINATES = "Coordinates";
    public static final String COORDINATESGCJ02 = "CoordinatesGCJ02";
    public static final String OPTIMIZE_FOR_CHINA = "OptimizeForMappingInChina";
    public static final String DIRECTION_ITEMS = "DirectionItems";

    public String locationName;
    public String address;
    public String city;
    public String zip;
    public String coordinates;
    public String coordinatesGCJ02;
    public boolean optimizeForChina;
    public List<DirectionItemInfo> directionItems;

    /**
     * On JSONException, directionItems becomes an empty list and the fields parsed before the
     * failure keep their values, so callers always get an object with a non-null list.
     */
    public static MapDirectionInfo parseJson(String jsonString) {
        MapDirectionInfo info = new MapDirectionInfo();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            info.locationName = jsonObject.getString(LOCATION_NAME);
            info.address = jsonObject.getString(ADDRESS);
            info.city = jsonObject.getString(CITY);
            info.zip = jsonObject.getString(ZIP);
            info.coordinates = jsonObject.optString(COORDINATES);
            info.coordinatesGCJ02 = jsonObject.optString(COORDINATESGCJ02);
            info.optimizeForChina = jsonObject.getBoolean(OPTIMIZE_FOR_CHINA);
            info.directionItems = DirectionItemInfo.parseJson(jsonObject.getString(DIRECTION_ITEMS));
        } catch (JSONException e) {
            e.printStackTrace();
            info.directionItems = new ArrayList<DirectionItemInfo>();
        }

        return info;
    }


    /**
     * Returns the first item whose directionTo equals the marker title and whose directionLocation
     * equals its snippet, or null if none match. equals is called on the item's fields, so those
     * must be non-null.
     */
    public DirectionItemInfo findDirectionItemInfoFromMarker(Marker marker){
        DirectionItemInfo result = null;
        if(directionItems != null) {
            for (DirectionItemInfo item : directionItems) {
                if (item.directionTo.equals(marker.getTitle()) && item.directionLocation.equals(marker.getSnippet())) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MapDirectionInfo createFromParcel(Parcel source) {
            return new MapDirectionInfo(source);
        }

        @Override
        public MapDirectionInfo[] newArray(int size) {
            return new MapDirectionInfo[size];
        }
    };

    public MapDirectionInfo(){

    }

    /**
     * Reads the six strings in the order writeToParcel writes them. optimizeForChina is not part
     * of the parcel, so an unparceled copy has it false.
     */
    public MapDirectionInfo(Parcel in){
        this.locationName = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.zip = in.readString();
        this.coordinates = in.readString();
        this.coordinatesGCJ02 = in.readString();
        // readTypedList fills an existing list, so directionItems is created first.
        this.directionItems = new ArrayList<DirectionItemInfo>();
        in.readTypedList(this.directionItems, DirectionItemInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.locationName);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.zip);
        dest.writeString(this.coordinates);
        dest.writeString(this.coordinatesGCJ02);
        dest.writeTypedList(directionItems);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }
}
