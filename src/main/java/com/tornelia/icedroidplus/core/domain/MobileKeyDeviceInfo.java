/*
 * Turns a JSON object string into a device record holding its id and vendor confirmation token.
 * Both keys are required: malformed JSON or a missing key is logged, and parseJson then returns
 * null instead of a partial record.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileKeyDeviceInfo {
    public static final String TAG = "MobileKeyRegistrationInfo";

    public static final String VENDOR_TOKEN = "vendorConfirmationToken";
    public static final String ID = "id";

    public String Id;
    public String Token;

    public static MobileKeyDeviceInfo parseJson(String data) {
        MobileKeyDeviceInfo info = new MobileKeyDeviceInfo();

        try {
            JSONObject json = new JSONObject(data);

            info.Id = json.getString(ID);
            info.Token = json.getString(VENDOR_TOKEN);
        }
        catch (JSONException e) {
            IceLogger.e(TAG, e.getMessage());
            info = null;
        }

        return info;
    }
}
