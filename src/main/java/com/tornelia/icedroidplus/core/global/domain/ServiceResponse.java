/*
 * Carries the outcome of an HTTP call: status code, body text, error text and header map. setError
 * records the message and raises the flag that success() negates, and extractHeaders takes the
 * connection's header fields.
 */
package com.tornelia.icedroidplus.core.global.domain;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class ServiceResponse
{
    public static final String TAG = "ServiceResponse";
    public int mResponseCode;
    public String mResponse;
    public String mError;
    public boolean mHasError;

    public Map<String, List<String>> mHeaderFields;

    public void setError(String error) {
        mError = error;
        mHasError = true;
    }

    public boolean success() {
        return !mHasError;
    }

    public void extractHeaders(HttpURLConnection connection)
    {
        mHeaderFields = connection.getHeaderFields();
    }
}
