/*
 * Parses a registration request record from a JSON object string: ids, a code, the allowed action,
 * two URLs and an optional nested client configuration. The six string keys are required; a
 * missing one, or malformed JSON, is logged, and parseJson returns null. The client configuration
 * is kept twice: as its raw JSON text in clientString and as a parsed MobileKeyClientConfig.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileKeyRegistrationInfo {
    public static final String TAG = "MobileKeyRegistrationInfo";

    public static final String ID = "id";
    public static final String PROJECT_ID = "projectId";
    public static final String CODE = "code";
    public static final String ALLOWED_ACTION = "allowedAction";
    public static final String REGISTER_DEVICE_URL = "registerDeviceUrl";
    public static final String SUBMIT_REQUEST_URL = "submitRequestUrl";
    public static final String CLIENT_CONFIG = "clientConfig";

    /**
     * Expected values of AllowedAction. parseJson stores whatever string arrives without checking
     * it against these.
     */
    public static final String ALLOWED_ACTION_REGISTRATION = "registrationRequest";
    public static final String ALLOWED_ACTION_NONE = "none";

    public String Id;//Id of the registration request
    public String ProjectId;//Id of the project
    public String Code;
    public String AllowedAction;
    public String RegisterDeviceUrl;
    public String SubmitRequestUrl;
    public MobileKeyClientConfig clientConfig;
    public String clientString;

    public static MobileKeyRegistrationInfo parseJson(String data) {
        MobileKeyRegistrationInfo info = new MobileKeyRegistrationInfo();

        try {
            JSONObject json = new JSONObject(data);

            info.Id = json.getString(ID);
            info.ProjectId = json.getString(PROJECT_ID);
            info.Code = json.getString(CODE);
            info.AllowedAction = json.getString(ALLOWED_ACTION);
            info.RegisterDeviceUrl = json.getString(REGISTER_DEVICE_URL);
            info.SubmitRequestUrl = json.getString(SUBMIT_REQUEST_URL);
            // An absent key and an explicit JSON null are treated alike: both leave clientConfig
            // and clientString null, so callers must null-check them before use.
            if (!json.has("clientConfig") || json.isNull("clientConfig")) {
                info.clientConfig = null;
                info.clientString = null;
            }
            else {
                // The nested object is written back out to text before it is parsed, so
                // clientString holds its serialized form, not the original substring.
                info.clientString = json.getJSONObject(CLIENT_CONFIG).toString();
                info.clientConfig = MobileKeyClientConfig.parseJson(json.getJSONObject(CLIENT_CONFIG));

            }
        }
        catch (JSONException e) {
            IceLogger.e(TAG, e.getMessage());
            info = null;
        }

        return info;
    }
}
