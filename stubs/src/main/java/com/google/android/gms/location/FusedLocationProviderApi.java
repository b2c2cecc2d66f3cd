// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (not served
// by any registry here): mock mode and mock locations, as IceLocationManager.testGeofence uses them. A
// mock location is checked against the added geofences, so crossing one fires its transition.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location provider. It has no device location of its own; only mock locations move it.
 */
public class FusedLocationProviderApi {

    private final GeofencingApi geofencingApi;
    private boolean mockMode;
    private Location mockLocation;

    FusedLocationProviderApi(GeofencingApi geofencingApi) {
        this.geofencingApi = geofencingApi;
    }

    public synchronized void setMockMode(GoogleApiClient client, boolean isMockMode) {
        mockMode = isMockMode;
    }

    /**
     * Sets the provider's location and reports the geofence transitions it causes.
     */
    public void setMockLocation(GoogleApiClient client, Location mockLocation) {
        // Takes effect even with mock mode off; Play services rejects mock locations then.
        synchronized (this) {
            this.mockLocation = new Location(mockLocation);
        }

        geofencingApi.onLocationChanged(mockLocation);
    }

    public synchronized boolean isMockMode() {
        return mockMode;
    }

    /**
     * The last mock location set, or null.
     */
    public synchronized Location getMockLocation() {
        return mockLocation;
    }
}
