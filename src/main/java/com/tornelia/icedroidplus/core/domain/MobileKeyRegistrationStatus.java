/*
 * Parses a registration status record from a JSON object string, keeping the id, status and
 * creation time as raw strings. All three keys are required; on malformed JSON or a missing key,
 * the error is logged and null is returned.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileKeyRegistrationStatus {
    public static final String TAG = "MobileKeyRegistrationInfo";

    public static final String ID = "id";
    public static final String STATUS = "status";
    public static final String CREATED = "createdAt";

    /**
     * Expected values of Status. parseJson does not compare the received value against them, so
     * any other string is passed through unchanged.
     */
    public static final String STATUS_REJECTED = "rejected";
    public static final String STATUS_VERIFIED = "verified";
    public static final String STATUS_SUBMITTED = "submitted";

    public String Id;
    public String Status;
    public String Created;

    public static MobileKeyRegistrationStatus parseJson(String data) {
        MobileKeyRegistrationStatus info = new MobileKeyRegistrationStatus();

        try {
            JSONObject json = new JSONObject(data);

            info.Id = json.getString(ID);
            info.Status = json.getString(STATUS);
            info.Created = json.getString(CREATED);
        }
        catch (JSONException e) {
            IceLogger.e(TAG, e.getMessage());
            info = null;
        }

        return info;
    }
}
