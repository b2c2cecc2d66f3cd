// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (not served by any registry
// here): a marker on the map, as returned by GoogleMap.addMarker and passed to the info window listener.
package com.google.android.gms.maps.model;

/**
 * A marker placed on the map; it keeps the options it was added with.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        // Draggable is dropped; the real Marker keeps it.
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "Marker{" + title + " / " + snippet + " at " + position + "}";
    }
}
