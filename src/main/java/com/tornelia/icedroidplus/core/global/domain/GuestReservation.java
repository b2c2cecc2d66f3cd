/*
 * Carries guest reservation fields as strings and implements Parcelable so a reservation can be
 * passed in Intents or Bundles. writeToParcel and the Parcel constructor must handle the fields in
 * the same order.
 */
package com.tornelia.icedroidplus.core.global.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class GuestReservation implements Parcelable {

    public String mGNR;
    public String mReservationId;
    public String mLastName;
    public String mFirstName;
    public String mAccessCode;
    public String mCheckIn;
    public String mCheckOut;

    public GuestReservation() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The access code comes before the names here, and the Parcel constructor reads in that
        // same order; changing one side alone would put values into the wrong fields.
        dest.writeString(mGNR);
        dest.writeString(mReservationId);
        dest.writeString(mAccessCode);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mCheckIn);
        dest.writeString(mCheckOut);
    }

    public GuestReservation(Parcel in) {
        mGNR = in.readString();
        mReservationId = in.readString();
        mAccessCode = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mCheckIn = in.readString();
        mCheckOut = in.readString();
    }

    /**
     * Raw Creator type; createFromParcel delegates to the Parcel constructor, and newArray returns
     * an array of nulls of the requested size.
     */
    public static final Parcelable.Creator CREATOR =
    new Parcelable.Creator() {
        public GuestReservation createFromParcel(Parcel in) {
            return new GuestReservation(in);
        }

        public GuestReservation[] newArray(int size) {
            return new GuestReservation[size];
        }
    };
}
