/*
 * A WebView that installs its own IceWebViewClient at construction and exposes that client's
 * listener setters. Every constructor calls load, which casts the context to Activity, so the view
 * must be created with an Activity context. destroy also clears a static field of the platform's
 * internal BrowserFrame class, reached by reflection, when that field was found.
 */
package com.tornelia.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.tornelia.icedroidplus.core.global.utility.IceWebViewClient;

import java.lang.reflect.Field;

public class IceWebView extends WebView {
    public static final String TAG = "IceWebView";

    private IceWebViewClient mIceWebViewClient;

    public IceWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        load(context);
    }

    public IceWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        load(context);
    }

    public IceWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load(context);
    }

    public IceWebView(Context context) {
        super(context);
        load(context);
    }


    private void load(Context context) {
        if(mIceWebViewClient == null)
            mIceWebViewClient = new IceWebViewClient((Activity) context);
        setWebViewClient(mIceWebViewClient);
    }

    // --  Helpers  -------------------------------------------------------------------------------------------------------------------------

    /*
      Helper listeners that forward to the IceWebViewClient
     */
    public void setOnUrlChangedListener(IceWebViewClient.OnUrlChangedListener l) {
        // Registers the client again after changing it, so the view keeps using this same
        // instance; these setters rely on load having run, which every constructor does.
        mIceWebViewClient.setOnUrlChangedListener(l);
        setWebViewClient(mIceWebViewClient);
    }

    public void setOnUrlCompletedListener(IceWebViewClient.OnUrlCompletedListener l) {
        mIceWebViewClient.setOnUrlCompletedListener(l);
        setWebViewClient(mIceWebViewClient);
    }

    public void setOnReceivedSslErrorListener(IceWebViewClient.OnReceivedSslErrorListener l) {
        mIceWebViewClient.setOnReceivedSslErrorListener(l);
        setWebViewClient(mIceWebViewClient);
    }

    //  --  Clear the static BrowserFrame config callback on destroy  -----------------------------------------------------------------------

    private static Field sConfigCallback;

    static {
        // Runs once when the class loads; if the class or field does not exist on this platform,
        // the exception is ignored and sConfigCallback stays null, so destroy skips the clear.
        try {
            sConfigCallback =
                    Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
            sConfigCallback.setAccessible(true);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            if (sConfigCallback != null) {
                // A static field takes a null target; clearing it drops the object it referenced
                // so the static no longer keeps it reachable. A reflection failure here is
                // rethrown unchecked, after the view itself is already destroyed.
                sConfigCallback.set(null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
