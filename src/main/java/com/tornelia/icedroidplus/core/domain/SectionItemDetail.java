/*
 * Holds one item's name and description, parsed from a JSON object and carried across Android
 * Parcels. writeToParcel and the Parcel constructor handle the two strings in the same order, and
 * CREATOR rebuilds instances through that constructor.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionItemDetail implements Parcelable {

	public static final String TAG = "SectionItemDetail";
	
	public static final String ITEM_NAME = "ItemName";
	public static final String ITEM_DESCRIPTION = "ItemDescription";
	
	public String itemName;
	public String itemDescription;
	
	public SectionItemDetail() {}
	
	/**
	 * Parses a single section item detail.
	 *
	 * @param json
	 *            JSON object input
	 * @return {@link SectionItemDetail} object
	 */
	public static SectionItemDetail parseJson(JSONObject json) {
	    // Only assignments to fields can throw here, so the method never returns null. A missing
	    // ItemDescription returns an item with just itemName set.
	    SectionItemDetail itemDetail = null;
        try
        {
            itemDetail = new SectionItemDetail();
            itemDetail.itemName = json.getString(ITEM_NAME);
            itemDetail.itemDescription = json.getString(ITEM_DESCRIPTION);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
	    return itemDetail;
	}
	
	public SectionItemDetail(Parcel source){
		// Must read in the same order writeToParcel writes: itemName first, then itemDescription.
		// Swapping one side swaps the two values.
		this.itemName = source.readString();
		this.itemDescription = source.readString();
	}
	
	@Override
	public int describeContents() {
		// Only strings are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.itemName);
		dest.writeString(this.itemDescription);
	}
	
    // Method to recreate a SectionItemDetail from a Parcel
    public static final Parcelable.Creator<SectionItemDetail> CREATOR = new Creator<SectionItemDetail>() {
        @Override
        public SectionItemDetail createFromParcel(Parcel source) {
            return new SectionItemDetail(source);
        }

        @Override
        public SectionItemDetail[] newArray(int size) {
            return new SectionItemDetail[size];
        }
    };
}
