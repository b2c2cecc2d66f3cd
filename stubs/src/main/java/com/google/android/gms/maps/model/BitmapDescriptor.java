// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (not served by any
// registry here): a marker icon, here the hue of a default marker.
package com.google.android.gms.maps.model;

/**
 * A marker icon: the default marker tinted with a hue.
 */
public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /**
     * The hue in degrees (0-360).
     */
    public float getHue() {
        return hue;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{hue=" + hue + "}";
    }
}
