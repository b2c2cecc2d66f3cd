/*
 * Shows one web page full screen with only a close button and a spinner that is hidden when
 * loading completes. The address is prefixed the same way as in the in-app browser. There is no
 * navigation, address bar or zoom control, and the network cache is not used. An SSL error
 * replaces the page with a short localized message.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceWebViewClient;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class FullScreenWebIceActivity extends BaseIceActivity {

	public static final String TAG = "FullScreenWebIceActivity";

	private ImageButton close;
	private WebView webView;
	private String url;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		url = (getIntent().getDataString() != null) ? getIntent().getDataString() : getIntent().getStringExtra("url");
		if(!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}

		context = FullScreenWebIceActivity.this;

		// getViews reads url and context, so both are set before the base class's onCreate runs.
		super.onCreate(savedInstanceState, R.layout.full_screen_web_activity_layout);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView's own work with the activity; onResume below resumes it.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		webView.onResume();
	}

	// get view elements
	@Override
	protected void getViews() {

		ButterKnife.findById(FullScreenWebIceActivity.this, R.id.fullscreenwebactivity);

		close = (ImageButton) ButterKnife.findById(FullScreenWebIceActivity.this, R.id.fullscreenwebactivity_close);
		close.setImageDrawable(context.getResources().getDrawable(R.drawable.modal_close));

		progress = (ProgressBar) ButterKnife.findById(FullScreenWebIceActivity.this, R.id.fullscreenwebactivity_progress);
        
        webView = (WebView) ButterKnife.findById(FullScreenWebIceActivity.this, R.id.fullscreenwebactivity_webview);
        final IceWebViewClient iceWebViewClient = new IceWebViewClient();
        iceWebViewClient.setOnUrlCompletedListener(new IceWebViewClient.OnUrlCompletedListener()
        {
			public void urlCompleted()
			{
                // The spinner is only hidden here; nothing in this class shows it again for later
                // pages.
                progress.setVisibility(View.GONE);
			}
		});
        // On a certificate error the page becomes local HTML with the localized "sslErrorLabel",
        // or a built-in English message if that label is null or empty.
        iceWebViewClient.setOnReceivedSslErrorListener(new IceWebViewClient.OnReceivedSslErrorListener() {
            public void receivedSslError() {
                String errorMessage = IceDescriptions.get("global", "sslErrorLabel");
                if(Utility.isStringNullOrEmpty(errorMessage)) { errorMessage = "Unable to load page. Invalid Certificate."; }
                String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Error</title><style>body {color: #333;font-family: Arial,sans-serif;font-size: 14px;}</style></head><body><b>" + errorMessage + "</b></body></html>";
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        });
        
        webView.setWebViewClient(iceWebViewClient);
        
        // Zoom controls off, unlike the in-app browser; the wide viewport still honors the page's
        // viewport settings.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        
        webView.getSettings().setJavaScriptEnabled(true);
        // File access off and passwords not saved, as in the in-app browser.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);

		// LOAD_NO_CACHE fetches every resource from the network instead of using cached copies.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // load the url
        IceLogger.d(TAG, "loading url: "+url);
			webView.loadUrl(url);

		webView.setBackgroundColor(context.getResources().getColor(R.color.trans));
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void setIceDescriptions() 
	{
	}

	@Override
	protected void setListeners() 
	{
		
		close.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Close just finishes this activity and returns to whichever screen opened it.
				finish();
			}
		});
		
	}
}
