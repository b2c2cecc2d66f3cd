/*
 * Holds one menu entry's identity, text, links, image URLs and access flags, and moves between
 * Android components as a Parcelable. parseCommonAttributes fills the image, order, premium,
 * override and PIN fields on an entry that the caller has already created, and requiresPin reads
 * the PIN it stores. The Parcel constructor and writeToParcel must list the same values in the
 * same order, ending with the two access flags packed into one boolean array. equals compares
 * entries by id alone.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.Utility;

import org.json.JSONObject;

public class GenericMenu implements Parcelable {
	public static final String TYPE = "__type";
	public static final String MENU_ID = "MenuId";
	public static final String MENU_NAME = "MenuName";
	public static final String MENU_TITLE = "MenuTitle";
	public static final String MENU_IMAGES = "Images";
		public static final String MENU_IMAGE_ORIGINAL = "original";
		public static final String MENU_IMAGE_XLARGE = "x_large";
		public static final String MENU_IMAGE_LARGE = "large";
		public static final String MENU_IMAGE_MEDIUM = "medium";
		public static final String MENU_IMAGE_SMALL = "small";
	public static final String MENU_PREMIUM = "IsPremiumContent";
	public static final String MENU_VIDEO = "Video";
		public static final String MENU_VIDEO_ID = "VideoId";
	public static final String MENU_LINK = "Link";
	public static final String MENU_SYSTEMFUNCTION = "SystemFunction";
	public static final String MENU_SECTION_ORDER = "SectionOrder";
	public static final String MENU_PIN = "PIN";
	public static final String MENU_OVERRIDE_ACCESS_CODE = "OverrideAccessCode";
	public static final String INFO_MENU = "Information Page";
	
	public boolean isHeader = false;
	public String type;
	public String id;
	public String name;
	public String title;
	public String description;
	public String background;
	public String systemFunction;
	public String parentFunction;
	public String link;
	public String linksMenuId;
	public String video;
	
	public String imageOriginal;
	public String imageXLarge;
	public String imageLarge;
	public String imageMedium;
	public String imageSmall;
	
	public String pin;
	public boolean isPremium;
	public boolean overrideAuthentication;
	public String sectionOrder;

	public GenericMenu() {
		
	}
	
	/**
	 * Creates an entry marked as a header. All other fields stay null or false.
	 */
	public GenericMenu(boolean header) {
		this.isHeader = header;
	}
	
	public GenericMenu(Parcel in) {
		type = in.readString();
		id = in.readString();
		name = in.readString();
		title = in.readString();
		description = in.readString();
		background = in.readString();
		systemFunction = in.readString();
		link = in.readString();
		video = in.readString();
		
		imageOriginal = in.readString();
		imageXLarge = in.readString();
		imageLarge = in.readString();
		imageMedium = in.readString();
		imageSmall = in.readString();
		
		linksMenuId = in.readString();
		pin = in.readString();
		// The length of two must match the array written by writeToParcel, or readBooleanArray
		// fails.
		boolean[] arr = new boolean[2];
		in.readBooleanArray(arr);
		isPremium = arr[0];
		overrideAuthentication = arr[1];
	}
	
	/**
	 * True only for a non-empty PIN. parseCommonAttributes stores an empty string when the PIN key
	 * is absent, and that counts as no PIN.
	 */
	public boolean requiresPin() {
		return !Utility.isStringNullOrEmpty(pin);
	}
	
	
	/**
	 * Updates the given section in place and returns the same object for chaining. Any exception
	 * is printed and the section comes back with whatever was set before the failure. For example,
	 * a missing "small" image leaves imageSmall null and skips the sectionOrder, premium, override
	 * and PIN steps.
	 */
	protected static GenericMenu parseCommonAttributes(JSONObject obj, GenericMenu section) {
		try {
			// Skipped when Images is absent or JSON null. Once Images is present, each of the five
			// sizes is required.
			if (obj.has(MENU_IMAGES) && !obj.isNull(MENU_IMAGES)) {
				section.imageOriginal = obj.getJSONObject(MENU_IMAGES).getString(MENU_IMAGE_ORIGINAL);
				section.imageXLarge = obj.getJSONObject(MENU_IMAGES).getString(MENU_IMAGE_XLARGE);
				section.imageLarge = obj.getJSONObject(MENU_IMAGES).getString(MENU_IMAGE_LARGE);
				section.imageMedium = obj.getJSONObject(MENU_IMAGES).getString(MENU_IMAGE_MEDIUM);
				section.imageSmall = obj.getJSONObject(MENU_IMAGES).getString(MENU_IMAGE_SMALL);
			}
			
			// Unlike the PIN, an absent SectionOrder gives null rather than an empty string.
			section.sectionOrder = obj.optString(MENU_SECTION_ORDER, null);
			// optBoolean yields false when the key is absent.
			section.isPremium = obj.optBoolean(MENU_PREMIUM);
			section.overrideAuthentication = obj.optBoolean(MENU_OVERRIDE_ACCESS_CODE);
			section.pin = obj.optString(MENU_PIN);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return section;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(background);
		dest.writeString(systemFunction);
		dest.writeString(link);
		dest.writeString(video);
		
		dest.writeString(imageOriginal);
		dest.writeString(imageXLarge);
		dest.writeString(imageLarge);
		dest.writeString(imageMedium);
		dest.writeString(imageSmall);
		
		dest.writeString(linksMenuId);
		dest.writeString(pin);
		// Both flags share one array, and the Parcel constructor reads them back in this order:
		// premium, then override.
		dest.writeBooleanArray(new boolean[] { isPremium, overrideAuthentication });
	}
	
	/**
	 * Static CREATOR field that Android requires to rebuild GenericMenu objects from a Parcel.
	 */
	public static final Parcelable.Creator<GenericMenu> CREATOR = new Parcelable.Creator<GenericMenu>() {
		
		@Override
		public GenericMenu[] newArray(int size) {
			return new GenericMenu[size];
		}
		
		@Override
		public GenericMenu createFromParcel(Parcel in) {
			return new GenericMenu(in);
		}
	};
	
	/**
	 * Two entries are equal only when the other entry's id is non-null and equal to this id. Other
	 * fields are ignored, so two menus with id "7" and different titles match. An entry with a
	 * null id equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof GenericMenu))
			return false;
		
		GenericMenu gm = (GenericMenu)o;
		
		if(gm == this)
			return true;
		
		if(gm.id == null)
			return false;
		
		return gm.id.equals(this.id);
	}
}
