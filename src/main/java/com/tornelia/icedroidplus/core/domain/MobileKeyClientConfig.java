/*
 * Parses the mobile-key client configuration from JSON into two optional field groups: wallet
 * credentials and application settings.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileKeyClientConfig {
    public static final String TAG = "MobileKeyClientConfig";

    public static final String MOBILEKEYWALLET      = "wallet";
    public static final String MOBILEKEYUSERNAME    = "username";
    public static final String MOBILEKEYPASSWORD    = "password";

    public static final String MOBILEKEYAPPLICATIONID = "applicationId";
    public static final String MOBILEKEYVERSION       = "version";
    public static final String MOBILEKEYLOCKSERVICECODE = "lockServiceCode";

    public String MobileKeyWallet;
    public String MobileKeyUsername;
    public String MobileKeyPassword;
    public String MobileKeyApplicationId;
    public String MobileKeyVersion;
    public String MobileKeyLockServiceCode;

    /**
     * Returns null when the text is not valid JSON, unlike the JSONObject overload.
     */
    public static MobileKeyClientConfig parseJson(String jsonString) {
        MobileKeyClientConfig item = null;
        try {

            item = MobileKeyClientConfig.parseJson(new JSONObject(jsonString));

        } catch (JSONException jE) {
            IceLogger.e(TAG, "JSON Parse Error", jE);
        }

        return item;
    }

    /**
     * Always returns an object. The presence of "wallet" or "applicationId" decides whether its
     * group is read, and both groups share one try. If the wallet group has no "password", for
     * example, wallet and username are set, password stays null, and the application group is
     * skipped.
     */
    public static MobileKeyClientConfig parseJson(JSONObject jsonObj) {
        MobileKeyClientConfig item = new MobileKeyClientConfig();
        try {
            if(jsonObj.has(MOBILEKEYWALLET)) {
                item.MobileKeyWallet = jsonObj.getString(MOBILEKEYWALLET);
                item.MobileKeyUsername = jsonObj.getString(MOBILEKEYUSERNAME);
                item.MobileKeyPassword = jsonObj.getString(MOBILEKEYPASSWORD);
            }
            if(jsonObj.has(MOBILEKEYAPPLICATIONID)) {
                item.MobileKeyApplicationId = jsonObj.getString(MOBILEKEYAPPLICATIONID);
                item.MobileKeyVersion = jsonObj.getString(MOBILEKEYVERSION);
                item.MobileKeyLockServiceCode = jsonObj.getString(MOBILEKEYLOCKSERVICECODE);
            }
        } catch (Exception jEx) {
            jEx.printStackTrace();
        }

        return item;
    }

}
