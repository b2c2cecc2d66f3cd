package com.tornelia.icedroidplus.core.utility;

import com.tornelia.icedroidplus.core.domain.GuestSidInfo;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.json.JSONObject;
import com.tornelia.icedroidplus.core.utility.json.XML;

/**
 * The GuestUserInfoStorage class is used to load the information of the current guest user from the ICS.
 */
public class GuestUserInfoStorage {

    public static final String TAG = "GuestUserInfoStorage";

    /**
     * Loads the GuestUserInfo from the ICS.
     *
     * @param languageId The property language ID to use when getting GuestUserInfo.
     * @return A boolean relaying whether or not the user info was loaded successfully.
     */
    public static boolean loadGuestUserInfo(String languageId) {

        try {
            ServiceResponse response;

            JSONBuilder builder = new JSONBuilder();
            builder.addField("languageId", languageId);
            builder.addField("device", GlobalSettings.getInstance().deviceId);
            // Login ID and password are sent as empty strings; the server identifies the guest by
            // device and SID.
            builder.addField("loginId", "");
            builder.addField("password", "");
            builder.addField("sid", GlobalSettings.getInstance().guestSID);

            response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getUser",
                    builder.toString());
            if (response.success()) {
                GuestUserInfo.getInstance().parseJson(response.mResponse);
            } else {
                // The call failed, so this returns false.
                return response.success();
            }

            // If we didn't get a room number from the result, attempt to load the SID info as well.
            String roomNumber = GuestUserInfo.getInstance().roomNo;
            if (Utility.isStringNullOrEmpty(roomNumber)) {
                // Sends the same request body to the SID endpoint.
                ServiceResponse sidResponse = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getSidInfo",
                        builder.toString());

                if (sidResponse.success()) {
                    GuestSidInfo.getInstance().parseJson(sidResponse.mResponse);
                    // If the SID request fails, execution falls through and returns true from the
                    // first response.
                    return sidResponse.success();
                }
            }

            return response.success();
        } catch (Exception ex) {
            // Any exception, including a parse failure, makes the method return false.
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Loads the GuestUserInfo from the ICS, allowing a reservation to be specified instead of an AccessCode.
     *
     * @param reservation The GuestReservation to associate to the user.
     * @param icsUrl The URL of the ICS.
     * @param languageId The property language ID to use when getting GuestUserInfo.
     * @return A boolean relaying whether or not the user info was loaded successfully.
     */
    public static boolean loadGuestUserInfoByGNR(GuestReservation reservation, String icsUrl, String languageId) {
        try {
            ServiceResponse response;

            XMLBuilder builder = new XMLBuilder();
            builder.addField("GNR", reservation.mGNR);
            builder.addField("ReservationID", reservation.mReservationId);
            builder.addField("AccessCode", reservation.mAccessCode);
            builder.addField("FirstName", reservation.mFirstName);
            builder.addField("LastName", reservation.mLastName);
            builder.addField("CheckIn", reservation.mCheckIn);
            builder.addField("CheckOut", reservation.mCheckOut);
            builder.addField("LanguageId", languageId);
            builder.addField("Device", GlobalSettings.getInstance().deviceId);

            response = Utility.postXML(icsUrl + "WSGuestUser.asmx/getUserAccess", builder.toString());
            if (response.success()) {
                // Convert the XML string to JSON.
                JSONObject json = XML.toJSONObject(response.mResponse);

                // Then parse the GuestUserInfo JSON object.
                IceLogger.d(TAG, json.optString("GuestUserInfo"));
                // optString returns "" when "GuestUserInfo" is missing, and the method still
                // returns true.
                GuestUserInfo.getInstance().parseJson(json.optString("GuestUserInfo"));
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
}
