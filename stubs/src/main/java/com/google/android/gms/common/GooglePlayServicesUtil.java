// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not served by
// any registry here): the availability check used by Utility.isGooglePlayServicesAvailable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability of Play services. The stand-ins in this folder are always present, so the check
 * reports SUCCESS.
 */
public class GooglePlayServicesUtil {

    /**
     * Always SUCCESS; the real check inspects the device's installed Play services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog naming the error code.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
