// Stand-in for Google Play services' com.google.android.gms.location.GeofencingApi (not served by any
// registry here): keeps the geofences the app adds (readable back with getGeofences) and delivers
// transitions through the PendingIntent the app registered, either when a (mock) location crosses a
// geofence or when fireTransition is called.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of geofences, as the location service would hold it.
 */
public class GeofencingApi {

    private static final String TAG = "GeofencingApi";

    private final List<Registration> registrations = new ArrayList<Registration>();

    GeofencingApi() {
    }

    /**
     * Adds the request's geofences; one with the request id of a geofence already added replaces it.
     */
    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            remove(geofence.getRequestId());
            registrations.add(new Registration(geofence, pendingIntent, client.getContext()));
        }
    }

    public synchronized void removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        for (String requestId : geofenceRequestIds) {
            remove(requestId);
        }
    }

    /**
     * The geofences currently added, in the order they were added.
     */
    public synchronized List<Geofence> getGeofences() {
        List<Geofence> geofences = new ArrayList<Geofence>();

        for (Registration registration : registrations) {
            geofences.add(registration.geofence);
        }

        return geofences;
    }

    /**
     * Reports a transition for the given geofences (all added ones when no id is given) through the
     * PendingIntent each was added with, as the location service does when the device crosses them.
     * The intent carries the GeofencingEvent extras. Returns the number of intents sent.
     */
    public synchronized int fireTransition(int transition, String... requestIds) {
        List<Registration> triggered = new ArrayList<Registration>();

        for (Registration registration : registrations) {
            if (requestIds.length == 0 || contains(requestIds, registration.geofence.getRequestId())) {
                triggered.add(registration);
            }
        }

        return send(transition, triggered);
    }

    /**
     * Checks every geofence against a new location and reports the ones whose side changed
     * (entering when the first location is already inside), for the transitions each asked for.
     */
    synchronized void onLocationChanged(Location location) {
        List<Registration> entered = new ArrayList<Registration>();
        List<Registration> exited = new ArrayList<Registration>();

        // Expiration durations are ignored, so a geofence stays until removed; Play services drops
        // it once its duration has passed.
        for (Registration registration : registrations) {
            Geofence geofence = registration.geofence;
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                                     geofence.getLatitude(), geofence.getLongitude(), distance);
            boolean inside = distance[0] <= geofence.getRadius();

            if (inside && !Boolean.TRUE.equals(registration.inside)) {
                if ((geofence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(registration);
                }
            } else if (!inside && Boolean.TRUE.equals(registration.inside)) {
                if ((geofence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    exited.add(registration);
                }
            }

            registration.inside = inside;
        }

        send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        send(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
    }

    private int send(int transition, List<Registration> triggered) {
        // one intent per PendingIntent, naming all of its geofences that triggered
        Map<PendingIntent, List<String>> idsByIntent = new LinkedHashMap<PendingIntent, List<String>>();
        Map<PendingIntent, Context> contextByIntent = new LinkedHashMap<PendingIntent, Context>();

        for (Registration registration : triggered) {
            if (!idsByIntent.containsKey(registration.pendingIntent)) {
                idsByIntent.put(registration.pendingIntent, new ArrayList<String>());
                contextByIntent.put(registration.pendingIntent, registration.context);
            }

            idsByIntent.get(registration.pendingIntent).add(registration.geofence.getRequestId());
        }

        int sent = 0;

        for (Map.Entry<PendingIntent, List<String>> entry : idsByIntent.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, entry.getValue().toArray(new String[0]));

            try {
                entry.getKey().send(contextByIntent.get(entry.getKey()), 0, fillIn);
                sent++;
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "geofence PendingIntent was cancelled", e);
            }
        }

        return sent;
    }

    private void remove(String requestId) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).geofence.getRequestId().equals(requestId)) {
                registrations.remove(i);
            }
        }
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }

        return false;
    }

    private static class Registration {

        final Geofence geofence;
        final PendingIntent pendingIntent;
        final Context context;
        // null until the first location is seen
        Boolean inside;

        Registration(Geofence geofence, PendingIntent pendingIntent, Context context) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.context = context;
        }
    }
}
