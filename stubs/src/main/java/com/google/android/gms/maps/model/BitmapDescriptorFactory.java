// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (not served
// by any registry here): default marker icons by hue.
package com.google.android.gms.maps.model;

/**
 * Makes marker icons.
 */
public final class BitmapDescriptorFactory {

    /** Green, as a hue in degrees. */
    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
