package com.tornelia.icedroidplus.core.global.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

/**
 * WebViewClient subclass designed to pass along events that are generated
 * so that the class calling it can take action on WebView events.
 *
 */
public class IceWebViewClient extends WebViewClient {
	
	/** The log tag for this class. */
	public static final String TAG = "IceWebViewClient";

	/** A weak reference to the Activity. */
	private WeakReference<Activity> mActivityWeakReference;
	
	
	/** Timestamps used to measure how long a URL takes to load. */
	private DateTime mUrlLoadStart, mUrlLoadEnd;
	
	
	/** The on URL changed listener to fire off when the WebView has a new URL. */
	private OnUrlChangedListener mOnUrlChangedListener;
	
	
	/** The on URL completed listener to fire off when the WebView has completed loading a URL. */
	private OnUrlCompletedListener mOnUrlCompletedListener;
	
	
	/**
	 * The on OnReceivedSslErrorListener to fire off when a SSL error occurs.
	 */
	private OnReceivedSslErrorListener mOnReceivedSslErrorListener;
	
	
	/**
	 * Instantiates a new IceWebViewClient.
	 */
	public IceWebViewClient() {	
	}
	
	
	/**
	 * Instantiates a new IceWebViewClient.
	 *
	 * @param activity	The current activity.
	 */
	public IceWebViewClient(Activity activity) {	
		// Held weakly so this client does not keep the activity alive; the no-argument constructor
		// leaves it null.
		mActivityWeakReference = new WeakReference<Activity>(activity);
	}

	
	@Override
	public void onPageStarted(WebView view, String url,
			Bitmap favicon) {

		// Recorded here and read in onPageFinished to log how long the page took to load.
		mUrlLoadStart = DateTime.now();

		IceLogger.d(TAG, "onPageStarted");
		
		super.onPageStarted(view, url, favicon);

		IceLogger.d(TAG + "Called Url", url);

		if(mOnUrlChangedListener != null)
			mOnUrlChangedListener.urlChanged(url);
	}
	
	
	@Override
	public void onPageFinished(WebView view, String url) {

		IceLogger.d(TAG, "onPageFinished");
		
		super.onPageFinished(view, url);

		if(mOnUrlCompletedListener != null)
			mOnUrlCompletedListener.urlCompleted();
		
		
		mUrlLoadEnd = DateTime.now();
		// The duration is logged only if a start time was recorded, since onPageFinished can
		// arrive without a prior onPageStarted.
		if(mUrlLoadEnd != null && mUrlLoadStart != null) {
			double duration = (mUrlLoadEnd.getMillis() - mUrlLoadStart.getMillis()) / (double) 1000;
			IceLogger.d(TAG, ">>> loading " + url + " took " + duration + " seconds. <<<");
		}

		String errorString = IceDescriptions.get("global", "invalidLabel");

		IceLogger.d(TAG, "SSLErrorString: " + errorString);
	}


	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		// Only handshake failures reach the SSL listener; other load errors are passed to the
		// superclass only.
		if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE && mOnReceivedSslErrorListener != null) {
			mOnReceivedSslErrorListener.receivedSslError();
		}
	}
	

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		String message = "SSL Error: The certificate ";

		// The listener is notified before the reason is worked out, for every kind of SSL error.
		if (mOnReceivedSslErrorListener != null) {
			mOnReceivedSslErrorListener.receivedSslError();
		}
		
		switch (error.getPrimaryError()) {
		case SslError.SSL_NOTYETVALID:
			message += "is not yet valid.";
			break;
		case SslError.SSL_EXPIRED:
			message += "has expired.";
			break;
		case SslError.SSL_IDMISMATCH:
			message += "Hostname mismatch.";
			break;
		case SslError.SSL_UNTRUSTED:
			message += "authority is not trusted.";
			break;
		case SslError.SSL_DATE_INVALID:
			// These cases replace the whole message rather than appending to the certificate
			// prefix.
			message = "SSL Error: The date of the certificate is invalid.";
			break;
		case SslError.SSL_INVALID:
			message = "SSL Error: A generic error occurred.";
			break;
		default:
			message = "SSL Error: Unidentified SSL Error occurred.";
		}
		IceLogger.d(TAG, message);

		// Cancelling stops the load for every SSL error, whatever its type.
		handler.cancel();
	}


	/**
	 * Sets the on URL change listener.
	 *
	 * @param l the l
	 * @return void
	 */
	public void setOnUrlChangedListener(OnUrlChangedListener l) {
		mOnUrlChangedListener = l;
	}
	
	
	/**
	 * Sets the on URL completed listener.
	 *
	 * @param l the l
	 * @return void
	 */
	public void setOnUrlCompletedListener(OnUrlCompletedListener l) {
		mOnUrlCompletedListener = l;
	}
	
	/**
	 * An interface used to notify when the WebView's URL changes.
	 */
	public interface OnUrlChangedListener {
		
		/**
		 * URL changed.
		 *
		 * @param url 	The url to which the WebView point.
		 */
		public void urlChanged(String url);
	}
	
	
	/**
	 * An interface used to notify when the WebView has finished loading a URL.
	 */
	public interface OnUrlCompletedListener {
		
		/**
		 * URL finished loading.
		 */
		public void urlCompleted();
	}
	
	
	/**
	 * Sets the on received ssl error listener.
	 *
	 * @param l the l
	 * @return void
	 */
	public void setOnReceivedSslErrorListener(OnReceivedSslErrorListener l) {
		mOnReceivedSslErrorListener = l;
	}
	
	
	/**
	 * An interface used to notify when the WebView ever receives a SSL error while trying to show
	 * content.
	 */
	public interface OnReceivedSslErrorListener {
		
		/**
		 * SSL error received.
		 */
		public void receivedSslError();
	}
}
