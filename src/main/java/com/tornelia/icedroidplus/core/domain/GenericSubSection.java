/*
 * Parses one subsection of a section page, including its button, background images, action flag
 * and item details, and carries it between Android components as a Parcelable. parseJson reads
 * required keys with getString and optional ones behind presence checks, and hands each item
 * detail object to SectionItemDetail.parseJson. The Parcel constructor and writeToParcel must keep
 * the same field order, with ifAction written last as a one-element boolean array.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericSubSection implements Parcelable { 
	public static final String TAG = "GenericSubSection";
	
	public static final String TYPE = "__type";
	public static final String SECTION_TITLE = "SectionTitle";
		public static final String SECTION_NAME = "SectionName";
		public static final String SECTION_ID = "SectionId";
	public static final String	SECTION_DESCRIPTION	= "SectionDescription";
	public static final String SECTION_IMAGE = "SectionImage";
	public static final String BACKGROUND_IMAGE_COLLECTION = "BackgroundImages";
		public static final String BACKGROUND_IMAGE_XLARGE = "x_large";
		public static final String BACKGROUND_IMAGE_LARGE = "large";
		public static final String BACKGROUND_IMAGE_MEDIUM = "medium";
		public static final String BACKGROUND_IMAGE_SMALL = "small";
		public static final String BACKGROUND_IMAGE_ORIGINAL = "original";
	public static final String BACKGROUND_IMAGE = "BackgroundImage";
	public static final String LEAD_TIME = "LeadTime";
	public static final String BUTTON_TEXT = "ButtonText";
	public static final String BUTTON_CATEGORY = "ButtonCategory";
	public static final String IF_ACTION = "IfAction";
	public static final String SECTION_ITEM_DETAILS = "SectionItemDetails";

	public String type;
	public String sectionTitle;
	public String sectionName;
	public String sectionId;
	public String sectionDescription;
	public String sectionImage;
	public String backgroundImageXLarge;
	public String backgroundImageLarge;
	public String backgroundImageMedium;
	public String backgroundImageSmall;
	public String backgroundImageOriginal;
	public String backgroundImage;
	public String leadTime;
	public String buttonText;
	public String buttonCatergory;
	public boolean ifAction;
	public ArrayList<SectionItemDetail> itemDetails;

	public GenericSubSection() {
		
	}
	
	/**
	 * Returns null only when the input is not a JSON object. After that point, a missing required
	 * key is logged and the section is returned with the fields that were set before it. For input
	 * lacking "ButtonText", buttonCatergory is set but buttonText, leadTime, ifAction and
	 * itemDetails keep their defaults.
	 */
	public static GenericSubSection parseJson (String json) {
		GenericSubSection section = null;
		try {
			JSONObject obj = new JSONObject(json);
			section = new GenericSubSection();

			section.type = obj.getString(TYPE);
			section.sectionTitle = obj.getString(SECTION_TITLE); 
			section.sectionName = obj.getString(SECTION_NAME);
			section.sectionId = obj.getString(SECTION_ID);
			section.sectionDescription = obj.getString(SECTION_DESCRIPTION);
			// An absent SectionImage becomes an empty string rather than null.
			section.sectionImage = obj.optString(SECTION_IMAGE);
			if (obj.has(BACKGROUND_IMAGE_COLLECTION) && !obj.isNull(BACKGROUND_IMAGE_COLLECTION)) {
				// Keeps the whole background collection as JSON text, alongside the individual
				// sizes. On Android's org.json, getString returns a nested object's text.
				section.backgroundImage = obj.getString(BACKGROUND_IMAGE_COLLECTION);
				// All five sizes are required once the collection exists.
				section.backgroundImageXLarge = obj.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_XLARGE);
				section.backgroundImageLarge = obj.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_LARGE);
				section.backgroundImageMedium = obj.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_MEDIUM);
				section.backgroundImageSmall = obj.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_SMALL);
				section.backgroundImageOriginal = obj.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_ORIGINAL);
			}
			section.buttonCatergory = obj.getString(BUTTON_CATEGORY);
			section.buttonText = obj.getString(BUTTON_TEXT);
			section.leadTime = obj.getString(LEAD_TIME);
			if (obj.has(IF_ACTION) && !obj.isNull(IF_ACTION)) {
				// optInt coerces numbers and numeric strings, so 1 or "1" sets true. A value of 0
				// or 2, or a value that cannot be converted and falls back to 0, leaves the flag
				// false.
				section.ifAction = obj.optInt(IF_ACTION, 0) == 1;
			}
			// isNull is also true for an absent key, so itemDetails stays null unless the array is
			// present and non-null.
			if (!obj.isNull(SECTION_ITEM_DETAILS)) {
				JSONArray itemsArray = obj.getJSONArray(SECTION_ITEM_DETAILS);
				section.itemDetails = new ArrayList<SectionItemDetail>(itemsArray.length());
				for (int i = 0; i < itemsArray.length(); i++) {
					section.itemDetails.add(SectionItemDetail.parseJson(itemsArray.getJSONObject(i)));
				}
			}
		}
		catch (JSONException e) {
			// section is null when the outer JSON failed to parse, so this debug log runs only for
			// a partly parsed section.
			if (section != null) {
				IceLogger.d(TAG, "ifAction: " + section.ifAction);
			}
			IceLogger.e(TAG, e.getMessage());
		}
		return section;
	}

	public GenericSubSection(Parcel in) {
		type = in.readString();
		sectionTitle = in.readString();
		sectionName = in.readString();
		sectionImage = in.readString();
		sectionId = in.readString();
		sectionDescription = in.readString();
		leadTime = in.readString();
		buttonText = in.readString();
		buttonCatergory = in.readString();
		backgroundImage = in.readString();
		backgroundImageXLarge = in.readString();
		backgroundImageLarge = in.readString();
		backgroundImageMedium = in.readString();
		backgroundImageSmall = in.readString();
		
		// Must match the one-element array that writeToParcel writes last.
		boolean[] arr = new boolean[1];
		in.readBooleanArray(arr);
		ifAction = arr[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of writes must match the Parcel constructor field for field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(sectionTitle);
		dest.writeString(sectionName);
		dest.writeString(sectionImage);
		dest.writeString(sectionId);
		dest.writeString(sectionDescription);
		dest.writeString(leadTime);
		dest.writeString(buttonText);
		dest.writeString(buttonCatergory);
		dest.writeString(backgroundImage);
		dest.writeString(backgroundImageXLarge);
		dest.writeString(backgroundImageLarge);
		dest.writeString(backgroundImageMedium);
		dest.writeString(backgroundImageSmall);
		dest.writeBooleanArray(new boolean[]{ifAction});
	}

	/**
	 * Static CREATOR field that Android requires to rebuild GenericSubSection objects from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<GenericSubSection> CREATOR = new Parcelable.Creator<GenericSubSection>() {

		@Override
		public GenericSubSection[] newArray(int size) {
			return new GenericSubSection[size];
		}

		@Override
		public GenericSubSection createFromParcel(Parcel in) {
			return new GenericSubSection(in);
		}
	};
}
