/*
 * Turns a restaurant section's JSON from the services into a RestaurantSubSection and moves it
 * across Android Parcels. parseJson fills the inherited section fields, the background image set,
 * the button and lead-time texts, two "1"-coded flags, the revenue centre code and a list of
 * RestaurantSectionDetail entries. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order, ending with the typed detail list and then the two flags packed into
 * one boolean array. CREATOR rebuilds instances through that constructor.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a restaurant Section from the services.
 */
public class RestaurantSubSection extends GenericSubSection {

    public static final String TAG = "GenericSubSection";
    /*GET JSON OBJECT ATTRIBUTE NAMES*/
    public static final  String TYPE                        = "__type";
    public static final  String SECTION_ID                  = "SectionId";
    public static final  String SECTION_TITLE               = "SectionTitle";
    public static final  String BACKGROUND_IMAGE            = "BackgroundImage";
    public static final  String BACKGROUND_IMAGE_XLARGE     = "x_large";
    public static final  String BACKGROUND_IMAGE_LARGE      = "large";
    public static final  String BACKGROUND_IMAGE_MEDIUM     = "medium";
    public static final  String BACKGROUND_IMAGE_SMALL      = "small";
    public static final  String BACKGROUND_IMAGE_ORIGINAL   = "original";
    public static final  String BACKGROUND_IMAGE_COLLECTION = "BackgroundImages";
    public static final  String LEAD_TIME                   = "LeadTime";
    public static final  String BUTTON_TEXT                 = "ButtonText";
    public static final  String BUTTON_CATEGORY             = "ButtonCategory";
    public static final  String SECTION_ITEM_DETAILS        = "RestaurantSectionDetails";
    public static final  String IF_ACTION                   = "IfAction";

    /**
     * Read from the "RevenueCenterCode" key; it is carried through Parcels, unlike the key
     * constants above, which have no constant of their own for it.
     */
    public String revenueCenterCode;
    /**
     * True only when the service sends "Integrate" as the string "1"; any other value, such as
     * "0", gives false.
     */
    public boolean integrate;


    /**
     * Parses the JSON Info that comes in
     *
     * @param input
     *            string input
     * @return RestaurantSubSection object, or null if the input is not valid JSON
     */
    public static GenericSubSection parseJson(String input) {
        // Stays null only if the input text is not a JSON object. Once the instance exists, a
        // missing required key still returns it, with the fields assigned before the failing key
        // set and the rest left unset.
        RestaurantSubSection data = null;
        try {
            JSONObject json = new JSONObject(input);
            data = new RestaurantSubSection();
             /*PARSE SECTION MAIN ATTRIBUTES*/
            data.sectionId          = json.getString(SECTION_ID);
            data.sectionTitle       = json.getString(SECTION_TITLE);
            data.sectionName        = json.getString(SECTION_TITLE);

            // The image set is read only when BackgroundImage is present and not JSON null. In
            // that case BackgroundImages must also be an object holding all five size keys, or the
            // exception skips every field assigned after it.
            if (json.has(BACKGROUND_IMAGE) && !json.isNull(BACKGROUND_IMAGE)) {
                data.backgroundImage        = json.getString(BACKGROUND_IMAGE);
                data.backgroundImageXLarge  = json.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_XLARGE);
                data.backgroundImageLarge   = json.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_LARGE);
                data.backgroundImageMedium  = json.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_MEDIUM);
                data.backgroundImageSmall   = json.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_SMALL);
                data.backgroundImageOriginal= json.getJSONObject(BACKGROUND_IMAGE_COLLECTION).getString(BACKGROUND_IMAGE_ORIGINAL);
            }
            data.buttonCatergory        = json.getString(BUTTON_CATEGORY);
            data.buttonText             = json.getString(BUTTON_TEXT);
            data.leadTime               = json.getString(LEAD_TIME);
            // A strict string comparison: "1" maps to true. "true", "yes" or an empty string all
            // map to false.
            data.integrate              = json.getString("Integrate").equals("1");
            data.ifAction               = json.getString(IF_ACTION).equals("1");
            data.revenueCenterCode      = json.getString("RevenueCenterCode");

            // isNull is also true when the key is absent. So itemDetails is created only when the
            // service sends a real array, and it keeps whatever value it had otherwise.
            if (!json.isNull(SECTION_ITEM_DETAILS)) {
                JSONArray modifiersArray = json.getJSONArray(SECTION_ITEM_DETAILS);
                data.itemDetails = new ArrayList<>();
                for (int i = 0; i < modifiersArray.length(); i++) {
                    JSONObject obj = modifiersArray.getJSONObject(i);
                    // Each element must be a JSON object. A non-object element throws and ends the
                    // loop, leaving the entries added so far.
                    data.itemDetails.add(RestaurantSectionDetail.parseJson(obj));
                }
            }

        } catch (JSONException jsonEx) {
            // Only the exception message goes to IceLogger.e. The partly filled object, or null,
            // is still returned below.
            IceLogger.e(TAG, jsonEx.getMessage());
        }
        return data;
    }



    public RestaurantSubSection() {
    }



    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read.
     */
    public RestaurantSubSection(Parcel source) {
        this.type               = source.readString();
        this.sectionTitle       = source.readString();
        this.sectionName        = source.readString();
        this.sectionImage       = source.readString();
        this.sectionId          = source.readString();
        this.sectionDescription = source.readString();
        this.leadTime           = source.readString();
        this.buttonText         = source.readString();
        this.buttonCatergory    = source.readString();
        this.backgroundImage    = source.readString();
        this.backgroundImageXLarge = source.readString();
        this.backgroundImageLarge = source.readString();
        this.backgroundImageMedium = source.readString();
        this.backgroundImageSmall = source.readString();
        this.revenueCenterCode = source.readString();
        // itemDetails is created here as an empty list, and the typed list is read into it.
        this.itemDetails = new ArrayList<>();
        source.readTypedList(itemDetails, RestaurantSectionDetail.CREATOR);
        // integrate and ifAction are written as a two-element array
        boolean[] boolArray = new boolean[2];
        // The array length must be 2 to match the array written in writeToParcel; index 0 holds
        // integrate and index 1 holds ifAction.
        source.readBooleanArray(boolArray);
        this.integrate = boolArray[0];
        this.ifAction  = boolArray[1];

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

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
        dest.writeString(this.revenueCenterCode);
        // The typed list goes after revenueCenterCode and before the boolean array, matching the
        // read order in the Parcel constructor.
        dest.writeTypedList(itemDetails);
        // Both flags travel as one two-element array rather than two separate values. Example:
        // integrate true and ifAction false are written as {true, false}.
        boolean [] boolArray = new boolean[2];
        boolArray[0] = this.integrate;
        boolArray[1] = this.ifAction;
        dest.writeBooleanArray(boolArray);
    }

    // Method to recreate a RestaurantSubSection from a Parcel
    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public RestaurantSubSection createFromParcel(Parcel source) {
            return new RestaurantSubSection(source);
        }

        @Override
        public RestaurantSubSection[] newArray(int size) {
            return new RestaurantSubSection[size];
        }
    };
}
