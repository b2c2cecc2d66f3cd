/*
 * Parses a section page from JSON: its type, titles, optional image, optional background images,
 * and the list of subsections, each built by GenericSubSection.parseJson. The result is kept in a
 * static field shared by every call. When the input is not a JSON object at all, the method
 * returns whatever that field already holds, which is null before any earlier call.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericInformation {
	public static final String TAG = "GenericInformation";
	
	public static final String TYPE = "__type";
	public static final String SECTION_TITLE = "SectionTitle"; 
		public static final String SECTION_NAME = "SectionName"; 
	public static final String SECTION_IMAGE = "SectionImage";
	public static final String BACKGROUND_IMAGE_COLLECTION = "BackgroundImages";
		public static final String BACKGROUND_IMAGE_XLARGE = "x_large";
		public static final String BACKGROUND_IMAGE_LARGE = "large";  
		public static final String BACKGROUND_IMAGE_MEDIUM = "medium"; 
		public static final String BACKGROUND_IMAGE_SMALL = "small"; 
	public static final String SUBSECTION = "SubSections"; 
	
	public String Type;
	public String SectionTitle; 
	public String SectionName; 
	public String SectionImage;
	public String BackgroundImageXLarge;
	public String BackgroundImageLarge;  
	public String BackgroundImageMedium;
	public String BackgroundImageSmall;
	public ArrayList<GenericSubSection> SubSections;
	
	/**
	 * Holds the object built by the latest call to parseJson and is not reset when a call fails.
	 */
	static GenericInformation info;
	
	public static GenericInformation parseJson (String json) {
		try {
			JSONObject obj = new JSONObject(json);
			info = new GenericInformation();
			
			info.Type = obj.getString(TYPE);
			info.SectionTitle = obj.getString(SECTION_TITLE); 
			info.SectionName = obj.getString(SECTION_NAME);
			// optString gives an empty string when the key is absent.
			info.SectionImage = obj.optString(SECTION_IMAGE);
			// Both checks are needed: a key that is present but holds JSON null would make
			// getJSONObject throw.
			if (obj.has(BACKGROUND_IMAGE_COLLECTION) && !obj.isNull(BACKGROUND_IMAGE_COLLECTION)) {
				info.BackgroundImageXLarge = obj.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_XLARGE);
				info.BackgroundImageLarge = obj.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_LARGE);
				info.BackgroundImageMedium = obj.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_MEDIUM); 
				info.BackgroundImageSmall = obj.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_SMALL);
			}
			
			// SubSections is required. If it is missing, the exception is logged and SubSections
			// stays null while the fields above remain set.
			JSONArray sectionItems = obj.getJSONArray(SUBSECTION); 
			info.SubSections = new ArrayList<GenericSubSection>(sectionItems.length());
			for (int i = 0; i < sectionItems.length(); i++) {
				// GenericSubSection.parseJson returns null when an element is not a valid JSON
				// object, so the list can hold null entries.
				info.SubSections.add(GenericSubSection.parseJson(sectionItems.getString(i)));
			}
		}
		catch (JSONException e) {
			IceLogger.e(TAG, e.getMessage());
		}
		return info;
	}
	
	
}
