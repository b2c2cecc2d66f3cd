/*
 * Shows a static road map in a WebView. The host passes a MapDirectionInfo through setMapData, and
 * loadFragment looks up and configures the WebView and its client callbacks. A short delayed
 * loadImageUrl call then builds a map imagery REST request from the main and direction coordinates
 * and the view's size in dp. The same delayed load runs again after each configuration change so
 * the requested image follows the new width and height. Both webView and mapInfo are read without
 * null checks, so loadFragment and setMapData must have run before any delayed load fires.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.DirectionItemInfo;
import com.tornelia.icedroidplus.core.domain.MapDirectionInfo;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceWebViewClient;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class WebMapFragment extends BaseIceFragment {

    public static final String TAG = "WebMapFragment";

    private WebView webView;
    /**
     * Set to true when the client reports a URL change and to false when the load completes.
     */
    private boolean pageLoading;
    private MapDirectionInfo mapInfo;

    public WebMapFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the inherited view field, which loadFragment later searches for the WebView.
        super.onCreateView(inflater, container, R.layout.web_map_layout);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        IceLogger.d(TAG, "Called config change");

        // Load the image url on the next cycle to ensure the view width and height are updated.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the whole request, including the ms size, so the image is fetched again
                // at the new dimensions.
                loadImageUrl();
            }
        }, 100);
    }

    @Override
    public void setIceDescriptions() {

    }

    @Override
    public void loadFragment() {
        // Every later method uses this field, so a configuration change before loadFragment would
        // dereference a null webView.
        webView = ButterKnife.findById(view, R.id.webmap_webview);
        IceWebViewClient iceWebViewClient = new IceWebViewClient();
        iceWebViewClient.setOnUrlChangedListener(new IceWebViewClient.OnUrlChangedListener() {
            @Override
            public void urlChanged(String url) {
                pageLoading = true;
            }
        });
        iceWebViewClient.setOnUrlCompletedListener(new IceWebViewClient.OnUrlCompletedListener() {
            @Override
            public void urlCompleted() {
                pageLoading = false;
            }
        });
        iceWebViewClient.setOnReceivedSslErrorListener(new IceWebViewClient.OnReceivedSslErrorListener() {
            @Override
            public void receivedSslError() {
                // Uses the localized label from the global descriptions, falling back to a fixed
                // English text when that label is null or empty.
                String messageLabel = IceDescriptions.get("global", "sslErrorLabel");
                if (Utility.isStringNullOrEmpty(messageLabel)) {
                    messageLabel = "Unable to load page. Invalid Certificate.";
                }

                // Builds a minimal device-width page that shows the label in bold, with the label
                // concatenated into the HTML as is.
                String data = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Error</title><style>body {color: #333;font-family: Arial,sans-serif;font-size: 14px;}</style></head><body><b>" + messageLabel + "</b></body></html>";
                // Null base and history URLs; the error page replaces the failed content in the
                // same WebView.
                webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            }
        });
        webView.setWebViewClient(iceWebViewClient);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        });
        // Zoom controls, zoom support and the wide viewport are all turned off for the image page.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);

        // Load the image url on the next cycle to ensure the view width and height are updated.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadImageUrl();
            }
        }, 100);
    }

    /**
     * Only stores the data; the next loadImageUrl call reads it, and nothing is reloaded here.
     */
    public void setMapData(MapDirectionInfo mapInfo) {
        this.mapInfo = mapInfo;
    }

    private void loadImageUrl() {
        // Builds a road map imagery request whose parameters are appended in order: pins, size,
        // culture, key.
        StringBuffer sb = new StringBuffer();
        sb.append("https://dev.virtualearth.net/REST/v1/Imagery/Map/Road?");

        // Add the main push pin
        if (!Utility.isStringNullOrEmpty(mapInfo.coordinatesGCJ02)) {
            // Keeps the text between the first character and the first ')', e.g. "(31.2,121.4)"
            // becomes "31.2,121.4", then adds style 1. If no ')' is present, indexOf returns -1
            // and substring throws.
            sb.append("pp=" + mapInfo.coordinatesGCJ02.substring(1, mapInfo.coordinatesGCJ02.indexOf(')')) + ";1");
        }

        // Add the direction pins
        for (DirectionItemInfo direction : mapInfo.directionItems) {
            if (!Utility.isStringNullOrEmpty(direction.coordinatesGCJ02)) {
                // Each direction pin is cut out the same way and gets style 7, against style 1 for
                // the main pin; when the main coordinates are empty, the first of these follows
                // "?" directly with "&".
                sb.append("&pp=" + direction.coordinatesGCJ02.substring(1, direction.coordinatesGCJ02.indexOf(')')) + ";7");
            }
        }

        // densityDpi / 160 is the pixels-per-dp factor, e.g. 480 dpi gives 3.0, so a 1080x1500 px
        // WebView requests ms=360,500.
        float multiplier = getResources().getDisplayMetrics().densityDpi / 160.0f;
        IceLogger.d(TAG, "density: " + getResources().getDisplayMetrics().densityDpi);
        IceLogger.d(TAG, "multiplier: " + multiplier);
        int width = (int)(webView.getWidth() / multiplier);
        int height = (int)(webView.getHeight() / multiplier);
        sb.append("&ms=" + width + "," + height);

        // Passes zh-CN as the c (culture) parameter for map labels.
        sb.append("&c=zh-CN");

        // Appends the API key held in GlobalSettings.
        sb.append("&key=" + GlobalSettings.getInstance().bingMapsKey);

        // Loads the request directly, so the returned image is what the WebView displays.
        webView.loadUrl(sb.toString());
    }
}
