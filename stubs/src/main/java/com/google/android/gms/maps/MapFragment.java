// Stand-in for Google Play services' com.google.android.gms.maps.MapFragment (not served by any registry
// here): a framework Fragment showing a plain view in place of the rendered map; getMap() gives the
// GoogleMap stand-in that keeps what the app draws.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Fragment holding a map.
 */
public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private GoogleMapOptions options = new GoogleMapOptions();

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xffe8e4dc);
        view.setContentDescription("map");
        return view;
    }

    /**
     * Never null here, unlike the real one before the view exists.
     */
    public GoogleMap getMap() {
        return map;
    }

    public GoogleMapOptions getOptions() {
        return options;
    }
}
