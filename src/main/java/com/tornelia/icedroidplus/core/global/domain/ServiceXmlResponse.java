/*
 * Holds the result of a call whose body is parsed as an XMLResponse; setError stores the message
 * and makes success() return false.
 */
package com.tornelia.icedroidplus.core.global.domain;

import com.tornelia.icedroidplus.core.utility.XMLResponse;

public class ServiceXmlResponse
{
    public static final String TAG = "ServiceXmlResponse";
    public int mResponseCode;
    public XMLResponse mXmlResponse;
    public String mError;
    public boolean mHasError;

    public void setError(String error) {
        mError = error;
        mHasError = true;
    }

    public boolean success() {
        return !mHasError;
    }
}
