package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tornelia.icedroidplus.core.R;

/**
 * Phone view of one floor plan: the image from the "image" argument in a zoomable WebView, as the
 * tablet floor plans screen shows it inline.
 */
public class FloorPlansDetailFragment extends BaseIceFragment {

    // Constants
    public static final String TAG = "FloorPlansDetailFragment";

    // Interface Variables
    private WebView image;

    // App Variables
    private String imageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            imageUrl = getArguments().getString("image");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, R.layout.floor_plans_detail_fragment_layout);
    }

    @Override
    protected void loadFragment()
    {
        image = (WebView) view.findViewById(R.id.floorplansdetailfragment_image);

        // Build Zoom Controls
        image.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        image.getSettings().setDisplayZoomControls(false);
        // FAR opens the page zoomed out.
        image.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // The image is loaded as a page from its URL, so the WebView's zoom settings apply to it.
        image.loadUrl(imageUrl);
    }

    @Override
    protected void setIceDescriptions()
    {
    }
}
