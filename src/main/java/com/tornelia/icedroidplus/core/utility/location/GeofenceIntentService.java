/*
 * Background service that handles geofence events. It forces logging on while it handles each
 * intent. Events that report an error are logged and dropped. Otherwise, when the cached
 * locationEnabled flag (default true) is set, it broadcasts a GEOFENCE_UPDATE intent carrying the
 * transition type as "transitionType". The previous logging flag is restored at the end.
 */
package com.tornelia.icedroidplus.core.utility.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.tornelia.icedroidplus.core.global.constants.IceIntentFilters;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

public class GeofenceIntentService extends IntentService {
    public static final String TAG = "GeofenceIntentService";

    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The global logging flag is saved so that forcing it on for this event can be undone
        // afterwards.
        boolean loggingEnabled = IceLogger.isLoggingEnabled;
        IceLogger.isLoggingEnabled = true;
        IceLogger.d(TAG, "GEOFENCE TRIGGER HIT");
        // First check for errors
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            IceLogger.d(TAG, "error: " + geofencingEvent.getErrorCode());
        } else if( IceCache.get(this, "locationEnabled", true)) {
            // Get the transition type and broadcast it.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            Intent geofenceUpdate = new Intent(IceIntentFilters.GEOFENCE_UPDATE);
            geofenceUpdate.putExtra("transitionType", geofenceTransition);
            sendBroadcast(geofenceUpdate);
        }
        IceLogger.isLoggingEnabled = loggingEnabled;
    }
}
