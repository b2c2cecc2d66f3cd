// Stand-in for Google Play services' com.google.android.gms.maps.model.PolylineOptions (not served by any
// registry here): the points, width and colour of a line the app draws on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a polyline.
 */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<LatLng>();
    private float width = 10;
    private int color = 0xff000000;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
