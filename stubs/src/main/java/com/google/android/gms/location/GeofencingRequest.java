// Stand-in for Google Play services' com.google.android.gms.location.GeofencingRequest (not served by any
// registry here): the list of geofences handed to GeofencingApi.addGeofences.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The geofences to add in one call.
 */
public class GeofencingRequest {

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return new ArrayList<Geofence>(geofences);
    }

    /**
     * Builds a GeofencingRequest.
     */
    public static final class Builder {

        private final List<Geofence> geofences = new ArrayList<Geofence>();

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        /**
         * Builds even when empty; the real builder throws IllegalArgumentException then.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<Geofence>(geofences));
        }
    }
}
