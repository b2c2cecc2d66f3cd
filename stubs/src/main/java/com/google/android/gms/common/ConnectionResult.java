// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served by any
// registry here): only the SUCCESS code the app compares against, and the type handed to
// GoogleApiClient.OnConnectionFailedListener.
package com.google.android.gms.common;

/**
 * Result of connecting to Play services. The stand-in client always connects, so only SUCCESS is
 * ever reported.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
