// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent (not served by any
// registry here): reads back the transition that the stand-in GeofencingApi put into the registered
// PendingIntent (see GeofencingApi.fireTransition).
package com.google.android.gms.location;

import android.content.Intent;

/**
 * A geofence transition as delivered to the app's PendingIntent.
 */
public class GeofencingEvent {

    /** int: Geofence.GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT. */
    public static final String EXTRA_TRANSITION = "gms.geofence.transition";
    /** String[]: request ids of the geofences that triggered. */
    public static final String EXTRA_GEOFENCE_IDS = "gms.geofence.ids";
    /** int: error code; absent when there is no error. */
    public static final String EXTRA_ERROR_CODE = "gms.geofence.error";

    private final int transition;
    private final int errorCode;

    private GeofencingEvent(int transition, int errorCode) {
        this.transition = transition;
        this.errorCode = errorCode;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                                   intent.getIntExtra(EXTRA_ERROR_CODE, -1));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }
}
