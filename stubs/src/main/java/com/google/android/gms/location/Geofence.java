// Stand-in for Google Play services' com.google.android.gms.location.Geofence (not served by any registry
// here): the transition constants, NEVER_EXPIRE and the Builder IceLocationManager uses, with getters so
// registered geofences can be read back.
package com.google.android.gms.location;

/**
 * A circular region with the transitions to report for it.
 */
public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final int transitionTypes;
    private final long expirationDuration;
    private final double latitude;
    private final double longitude;
    private final float radius;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        transitionTypes = builder.transitionTypes;
        expirationDuration = builder.expirationDuration;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getTransitionTypes() {
        return transitionTypes;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Radius in metres.
     */
    public float getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "m]";
    }

    /**
     * Builds a Geofence.
     */
    public static final class Builder {

        private String requestId;
        private int transitionTypes;
        /**
         * The expiration defaults to NEVER_EXPIRE here, whereas Play services' Builder.build
         * throws when no expiration was set.
         */
        private long expirationDuration = NEVER_EXPIRE;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * Nothing is checked here, unlike Play services, whose build throws when the request id,
         * transition types or circular region was not set.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
