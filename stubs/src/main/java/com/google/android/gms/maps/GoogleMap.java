// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (not served by any registry
// here): there is no map renderer, so the map keeps what the app puts on it (markers, polylines, the
// last camera move, the info window listener) and gives it back through getters.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a MapFragment.
 */
public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private CameraUpdate cameraUpdate;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /**
     * Removes all markers and polylines.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * Only records the update. Play services throws IllegalStateException for a bounds update
     * before the map has been laid out; this does not.
     */
    public void animateCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /**
     * The markers on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /**
     * The polylines on the map, in the order they were added.
     */
    public List<PolylineOptions> getPolylines() {
        return new ArrayList<PolylineOptions>(polylines);
    }

    /**
     * The last camera move, or null.
     */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    /**
     * Called when a marker's info window is clicked.
     */
    public interface OnInfoWindowClickListener {

        public void onInfoWindowClick(Marker marker);
    }
}
