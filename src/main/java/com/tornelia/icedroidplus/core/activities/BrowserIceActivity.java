/*
 * Shows a web page in an in-app browser with a themed toolbar (close, refresh, share, back,
 * forward, optional print) and an optional address bar with a progress bar. onCreate takes the
 * address from the intent and makes sure it has an http or https prefix. getViews then sets up the
 * WebView with an IceWebViewClient and a WebChromeClient. The IceWebViewClient writes each new URL
 * into the address field and finishes the progress bar. The WebChromeClient moves the bar forward
 * only while the shared pageLoading flag is set. setListeners turns text typed in the address bar
 * into either a web address or a search, and Back walks page history before it leaves the browser.
 */
package com.tornelia.icedroidplus.core.activities;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.PrintDialogFragment;
import com.tornelia.icedroidplus.core.fragments.ShareDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceWebViewClient;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimatorListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BrowserIceActivity extends BaseIceActivity {

	/**
	 * Tag used for every IceLogger message from this screen.
	 */
	public static final String TAG = "BrowserIceActivity";
	
	private EditTextPlus address;
	private Button back;
	private Button forward;
	private ImageButton close;
	private ImageButton refresh;
	private ImageButton share;
	private ImageButton print;
	private String url;
	private WebView webView;
	private SeekBar progress;
	/**
	 * Set true by urlChanged and false by urlCompleted; onProgressChanged ignores updates while it
	 * is false.
	 */
	private boolean pageLoading = false;
	private LinearLayout addressContainer;
	private LinearLayout addressBg;
	/**
	 * Comes from the "showAddressBar" extra (default false) and controls whether the address field
	 * and progress bar are shown.
	 */
	private boolean isAddressBarVisible = false;
	
	private static final String[] TOP_LEVEL_DOMAINS = new String[]
	{
		".aero",
		".asia",
		".biz",
		".cat",
		".com",
		".coop",
		".info",
		".int",
		".jobs",
		".mobi",
		".museum",
		".name",
		".net",
		".org",
		".post",
		".pro",
		".tel",
		".travel",
		".xxx",
		".edu",
		".gov",
		".mil"
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		// The intent's data string takes priority over the "url" extra.
		url = (getIntent().getDataString() != null) ? getIntent().getDataString() : getIntent().getStringExtra("url");
		if(!url.startsWith("http://") && !url.startsWith("https://"))
		{
			url = "http://" + url;
		}
		context = BrowserIceActivity.this;

		isAddressBarVisible = getIntent().getBooleanExtra("showAddressBar", false);
		
		// getViews reads url, context and isAddressBarVisible, so they are assigned before the
		// base class's onCreate runs.
		super.onCreate(savedInstanceState, R.layout.browser_activity_layout);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();

		// Pauses the WebView's own work while the activity is in the background; onResume below
		// resumes it.
		webView.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		webView.onResume();
	}

	
	// get view elements
	@Override
	protected void getViews() 
	{
		ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity).requestFocus();
		
		ButterKnife.findById(BrowserIceActivity.this, R.id.mainlayout_nav).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		
		close = (ImageButton) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_close);
		close.setImageDrawable(mTheme.closePressedSelector(context));
		
		refresh = (ImageButton) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_refresh);
		refresh.setImageDrawable(mTheme.browserRefreshSelector(context));
		
		share = (ImageButton) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_share);
		share.setImageDrawable(mTheme.browserShareSelector(context));
		
		print = (ImageButton) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_print);
		print.setImageDrawable(mTheme.browserPrintSelector(context));
        
        back = (Button) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_back);
        back.setBackgroundDrawable(mTheme.browserBackSelector(context));
        
        forward = (Button) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_forward);
        forward.setBackgroundDrawable(mTheme.browserForwardSelector(context));
        
        progress = (SeekBar) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_progress);
        progress.setProgressDrawable(mTheme.webProgressBarStyle(context));
        // INVISIBLE rather than GONE, so the bar keeps its layout space when the address bar is
        // hidden.
        progress.setVisibility((isAddressBarVisible) ? View.VISIBLE : View.INVISIBLE);

        addressContainer = (LinearLayout) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_addresscontainer);

        addressBg = (LinearLayout) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_addressbg);
        addressBg.setBackgroundDrawable(mTheme.browserAddressBarBg(context, isAddressBarVisible));
        
        address = (EditTextPlus) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_address);
        address.setHintTextColor(mTheme.textHintSelector(context));
        address.setVisibility((isAddressBarVisible) ? View.VISIBLE : View.INVISIBLE);
        address.setText(url);
        
	    if(GlobalSettings.getInstance().printerOnEnabled) {
	        print.setVisibility(View.VISIBLE);
	    }
	    
	    // Print is shown only on a tablet with printerOnEnabled and the cached locationEnabled
	    // flag (true when unset). The if/else below sets visibility in both branches, so its
	    // result is what remains.
	    boolean locationEnabled = IceCache.get(context, "locationEnabled", true);
	    if(Utility.isTabletDevice(context) && GlobalSettings.getInstance().printerOnEnabled && locationEnabled) {
            print.setVisibility(View.VISIBLE);
        } else {
            print.setVisibility(View.GONE);
        }
        
        webView = (WebView) ButterKnife.findById(BrowserIceActivity.this, R.id.browseractivity_webview);
        final IceWebViewClient iceWebViewClient = new IceWebViewClient();
        // A new URL starts a load: pageLoading lets progress updates through, and the address
        // field shows where the page went.
        iceWebViewClient.setOnUrlChangedListener(new IceWebViewClient.OnUrlChangedListener()
        {
			public void urlChanged(String url) 
			{
				pageLoading = true;
				
				address.setText(url);
				
			}
		});
        // On completion, clearing pageLoading stops further progress updates, and the bar jumps to
        // 100 before fading to alpha 0.
        iceWebViewClient.setOnUrlCompletedListener(new IceWebViewClient.OnUrlCompletedListener()
        {
			public void urlCompleted()
			{
				pageLoading = false;
				progress.setProgress(100);
				
				ViewPropertyAnimator vpa = progress.animate();
				vpa.setListener(new SimpleAnimatorListener()
				{
					@Override
					public void onAnimationEnd(Animator animation) {
						// hide the progress bar and reset it once the fade-out ends
						super.onAnimationEnd(animation);;
						progress.setVisibility(View.GONE);
						// Resetting to 0 means the next load's progress climbs from zero;
						// onProgressChanged sets alpha back to 1 when the bar reappears.
						progress.setProgress(0);
					}
				}).alpha(0);

			}
		});
        // On a certificate error the page is replaced by a small local HTML page showing the
        // localized "sslErrorLabel". If that label is null or empty, a built-in English message is
        // used.
        iceWebViewClient.setOnReceivedSslErrorListener(new IceWebViewClient.OnReceivedSslErrorListener() {
            public void receivedSslError() {
                String errorMessage = IceDescriptions.get("global", "sslErrorLabel");
                if(Utility.isStringNullOrEmpty(errorMessage)) { errorMessage = "Unable to load page. Invalid Certificate."; }
                String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Error</title><style>body {color: #333;font-family: Arial,sans-serif;font-size: 14px;}</style></head><body><b>" + errorMessage + "</b></body></html>";
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        });
        
        webView.setWebViewClient(iceWebViewClient);
        webView.setWebChromeClient(new WebChromeClient()
        {	
        	@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				
				if(pageLoading)
				{
					if(isAddressBarVisible)
					{
						progress.setVisibility(View.VISIBLE);
						progress.setAlpha(1);
					}
					else
					{
						progress.setVisibility(View.INVISIBLE);
					}
					
					// Progress only increases within a load: reports of 30 and then 20 leave the
					// bar at 30.
					if(newProgress > progress.getProgress())
					{
						progress.setProgress(newProgress);
					}
				}
			}
        });
        
        // Built-in pinch zoom, and a wide viewport so pages' viewport settings are honored.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        
        // enable JavaScript engine
        webView.getSettings().setJavaScriptEnabled(true);
        // No file access from pages, and form passwords are not saved.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        
        //check for changed user
        if (IceCache.get(context, "currentUser", user.guestUserId).equals(IceCache.get(context, "currentInternetUser", null)) == false) {
            //new user. clear web info
            IceLogger.d(TAG, "user changed. clearing web data.");
            // When the cached currentUser (default user.guestUserId) differs from
            // currentInternetUser, cookies, saved form data, the disk cache and history are all
            // dropped. user.guestUserId is then stored as currentInternetUser.
            CookieManager.getInstance().removeAllCookie();
            WebViewDatabase.getInstance(this).clearFormData();
            webView.clearCache(true);
            webView.clearHistory();
            IceCache.put(context, "currentInternetUser", user.guestUserId);
        }

        // load the url
        IceLogger.d(TAG, "loading url: "+url);
        // The ".pdf" check is case sensitive, so "a.PDF" is loaded directly.
        if(url.endsWith(".pdf"))
        {
        	// hide navigation and address bar
        	addressContainer.setVisibility(View.GONE);
        	
        	// The PDF is shown through a web document viewer, with the raw address appended as its
        	// url parameter.
        	webView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + url);
        }
        else
        {
			webView.loadUrl(url);        	
        }
	}
	
	/**
	 * This screen has no localized labels to set.
	 */
	@Override
	protected void setIceDescriptions() 
	{
	}

	@Override
	protected void setListeners() 
	{
		// Only the Go action is handled; any other action returns false so the default editor
		// handling applies.
		address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_GO)
				{
					String destUrl = address.getText().toString();
					// Text that already has a scheme is loaded unchanged.
					if(!destUrl.startsWith("http://") && !destUrl.startsWith("https://"))
					{
						boolean search = true;
						
						// figure out if this is a url or a request to search google
						for(String domainExt : TOP_LEVEL_DOMAINS){
							if(destUrl.endsWith(domainExt)){
								search = false;
								destUrl = "http://" + destUrl;
								break;
							}
						}
						
						if(search){
							try {
								// The query is URL-encoded with safe search on, e.g. "cheap
								// flights" becomes "...search?q=cheap+flights&safe=active". If
								// encoding throws, destUrl keeps the raw text.
								destUrl = "http://www.google.com/search?q=" + URLEncoder.encode(destUrl, "UTF-8") + "&safe=active";
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					// The field shows the final address (scheme added or search URL) before
					// loading it.
					address.setText(destUrl);
					webView.loadUrl(destUrl);
					
					// clear focus
					address.clearFocus();
					
					// hide the keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
					
					handled = true;
				}
				return handled;
			}
		});
		close.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Close only finishes this activity, unlike onBackPressed, which also starts
				// MainIceActivity.
				finish();
			}
		});
		back.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				webView.goBack();
			}
		});
		forward.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				webView.goForward();
			}
		});
		refresh.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				webView.reload();
			}
		});
        share.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
                Bundle b = new Bundle();
                // Shares whatever the address field currently holds, which urlChanged keeps in
                // step with the page.
                b.putString("content", address.getText().toString());
                ShareDialogFragment sdf = new ShareDialogFragment();
                sdf.setArguments(b);
                sdf.show(getFragmentManager(), "ShareDialogFragment");
			}
        });
        print.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Hands a snapshot of the page as currently drawn to the print dialog.
				PrintDialogFragment printDialog = new PrintDialogFragment(BrowserIceActivity.this.webView.capturePicture());
				printDialog.show(BrowserIceActivity.this.getFragmentManager(), "PrintDialogFragment");
			}
		});
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes back a page when the page has history; otherwise it falls through to the
        // default handling, where onBackPressed leaves the browser.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onBackPressed() {
		// close the browser and restart the main activity
		Intent main = new Intent(this, MainIceActivity.class);
		// Finishes first, then opens MainIceActivity, so the browser is not left under it.
		finish();
		startActivity(main);
	}
}
