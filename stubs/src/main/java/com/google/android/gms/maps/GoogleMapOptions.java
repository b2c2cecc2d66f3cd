// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMapOptions (not served by any
// registry here): the gesture and zoom-control settings handed to MapFragment.newInstance.
package com.google.android.gms.maps;

/**
 * Settings of a map.
 */
public final class GoogleMapOptions {

    private boolean rotateGesturesEnabled = true;
    private boolean zoomControlsEnabled = true;

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }

    public boolean getRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public boolean getZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
