// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (not served by any registry
// here): a camera move, kept readable: either a target with a zoom level, or bounds with a padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The point to centre on, or null for a bounds move.
     */
    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * The bounds to fit, or null for a target move.
     */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Padding around the bounds, in pixels.
     */
    public int getPadding() {
        return padding;
    }

    @Override
    public String toString() {
        return bounds != null
                ? "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}"
                : "CameraUpdate{target=" + target + ", zoom=" + zoom + "}";
    }
}
