/*
 * Provides the shared base for the app's screens, which build themselves by calling
 * onCreate(Bundle, int): it sets window flags, orientation and theme, fills in the unread-messages
 * badge, then calls the subclass hooks getViews, setListeners and setIceDescriptions in that
 * order. It keeps process-wide flags in GlobalSettings (appInForeground, appAlive, appAtDashboard)
 * up to date across the lifecycle. It listens to Session for message counts and to IceDescriptions
 * for reloads, adding both listeners in onCreate and removing them in onDestroy, while geofence
 * receivers are registered in onResume and unregistered in onPause and onDestroy. Intents arriving
 * in onStart or onNewIntent can carry a server message to show in a dialog, or mobile-key data
 * that starts a key sync whose failures are retried with a backoff counter kept in IceCache.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.config.IceConfiguration;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.fragments.IceMessageDialogFragment;
import com.tornelia.icedroidplus.core.global.constants.IceIntentFilters;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.HiddenSettingsUtils;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.json.JSONException;
import com.tornelia.icedroidplus.core.utility.json.JSONObject;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInitializationListener;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterface;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterfaceNone;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeySyncListener;

import java.util.Locale;

public abstract class BaseIceActivity extends Activity {
	public static final String TAG = "BaseIceActivity";

	public static final int RESULT_ERR = -1;
	protected boolean killRadio;

	protected View baseImage;

	protected SharedPreferences settings;
	protected IceScrollView iceScrollView;
	protected IceThemeUtils mTheme = new IceThemeUtils();
	protected PropertyLanguage language;
	protected Context context;
	protected GuestUserInfo user;
	protected boolean checkRoomControls;

	private TextViewPlus messagesCount;
	private MobileKeyInterface keyInterface;

	private HiddenSettingsUtils mHiddenSettingsUtils;

	// Time of the last user interaction, used to throttle session updates
	private long lastInteraction = 0;

	/**
	 * Each touch restores full brightness and restarts both timeout timers, so the dim and window
	 * timers always count from the latest interaction.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// Force a session update if the update interval has passed since the last interaction
		if (System.currentTimeMillis() > lastInteraction + GlobalSettings.getInstance().updateInterval) {
			IceLogger.d(TAG, "Force update on interaction");
			Session.update(context, true, TAG);
		}
		lastInteraction = System.currentTimeMillis();

		IceTimeoutManager.getInstance().setDimLevel(this, getWindow(), IceTimeoutManager.DIM_LEVEL_FULL);
		IceTimeoutManager.getInstance().startTimer(this);
		IceTimeoutManager.getInstance().startWindowTimer(this, getWindow());
	}

	/**
	 * This is an overload, not the framework callback, so it runs only when a subclass calls it;
	 * super.onCreate(Bundle) is called from inside it.
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState, int layout) {
		// Force the US locale
		Locale.setDefault(Locale.US);

		GlobalSettings.getInstance().setContext(this);

		// If we've been up before & IcsUrl has gone nil, we've probably been GC'd, so re-start fresh.
		if (GlobalSettings.getInstance().appLoaded && GlobalSettings.getInstance().icsUrl == null) 
			reloadApp();

		super.onCreate(savedInstanceState);

		// finish() only marks the activity to close; the rest of this method still runs on the
		// same instance.
		if (getIntent().getBooleanExtra("EXIT", false)) {
		    finish();
		}

		setTheme(mTheme.propertyTheme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// If we're on a tablet device
		if (Utility.isTabletDevice(this)) {
			// If this is an in-room device
			if (GlobalSettings.getInstance().isInRoomDevice) {
				// Set the window flags
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			}

			// Don't resize or pan the window when the soft keyboard opens
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
		// Otherwise, on a phone...
		else {
			// Set the orientation to be portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		context = this;
		user = GuestUserInfo.getInstance();

		// The preferences file name comes from a string resource, so every activity using this
		// base reads the same file.
		settings = getSharedPreferences(getString(R.string.general_preferences), Context.MODE_PRIVATE);
		language = PropertyLanguage.getInstance().findById(PropertyLanguage.getInstance().getLanguageId(context));
		
		// Passing 0 or a negative id skips setContentView, so the profile and badge lookups below
		// return null and their setup is skipped.
		if (layout > 0) {
			setContentView(layout);
		}
		
		ImageButton profile = (ImageButton) findViewById(com.tornelia.icedroidplus.core.R.id.profile);

		if (profile != null) {
			profile.setImageDrawable(mTheme.profileSelector(context));
		}

		messagesCount = (TextViewPlus) findViewById(R.id.messagescount);

		if (messagesCount != null) {
			messagesCount.setBackgroundDrawable(mTheme.messageIndicatorSelector(context));

			// Session.getInstance() may be null this early, in which case the badge is hidden
			// rather than showing a stale count.
			if ((Session.getInstance() != null) && (Session.getInstance().mUnreadMessageCount > 0)) {
				messagesCount.setVisibility(View.VISIBLE);
				messagesCount.setText(IceNumberManager.formatNumber(Integer.toString(Session.getInstance().mUnreadMessageCount)));
			} else {
				messagesCount.setVisibility(View.GONE);
			}
		}

		Session.addOnSessionUpdatedListener(mOnSessionUpdatedListener);

		// Let subclasses look up their views and attach listeners
		getViews();
		setListeners();

		// Runs after getViews so that subclasses have had the chance to assign iceScrollView and
		// baseImage; if either is still null no parallax listener is attached.
		if (!Utility.isTabletDevice(this)) {
			if ((iceScrollView != null) && (baseImage != null)) {
				iceScrollView.setScrollViewListener(new IceScrollView.ScrollViewListener(){

					@Override
					public void onScrollChanged(IceScrollView scrollView, int x, int y, int oldx, int oldy) {
						// Moves the image at half the scroll speed using integer division, e.g. a
						// scroll offset of 101 places the image at y 50.
						baseImage.setY((float) (y / 2));
					}

				});
			}
		}

		// Apply descriptions
		setIceDescriptions();

		// Tell the static IceDescriptions variable that if it ever gets reloaded, we're interested.
		IceDescriptions.addOnIceDescriptionLoadedListener(iceDescriptionsLoaded);

		// Restart the dim and window timers
		IceTimeoutManager.getInstance().startTimer(this);
		IceTimeoutManager.getInstance().startWindowTimer(this, this.getWindow());
		
		GlobalSettings.getInstance().appInForeground = true;
		GlobalSettings.getInstance().appAlive = true;
		GlobalSettings.getInstance().appAtDashboard = false;
		
		// Defaults to false when the extra is absent; onUserLeaveHint later sets it to true when
		// the user switches away.
		checkRoomControls = getIntent().getBooleanExtra("checkRoomControls", false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Force the US locale
		Locale.setDefault(Locale.US);

		return;
	}

	@Override
	protected void onUserLeaveHint() {
		 super.onUserLeaveHint();
		 GlobalSettings.getInstance().appInForeground = false;
		 checkRoomControls = true; //user has switched apps
	}

	/**
	 * setIceDescriptions is posted with runOnUiThread so it runs on the UI thread whichever thread
	 * fires the reload callback.
	 */
	protected IceDescriptions.OnIceDescriptionsLoadedListener iceDescriptionsLoaded = new IceDescriptions.OnIceDescriptionsLoadedListener() {
		@Override
		public void onIceDescriptionsLoaded() {
			runOnUiThread(new Runnable() { @Override public void run() { setIceDescriptions(); }});
		}
	};
	
	/**
	 * Has an empty body; it is paired with geofenceExit and follows the same register and
	 * unregister calls in onResume, onPause and onDestroy.
	 */
	private BroadcastReceiver geofenceEnter = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	};

	private BroadcastReceiver geofenceExit = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	};

	/**
	 * Only onMessagesUpdated acts; it mirrors the badge logic in onCreate, so a count of 0 or less
	 * hides the badge and a positive count shows the formatted number.
	 */
	private OnSessionUpdatedListener mOnSessionUpdatedListener = new OnSessionUpdatedListener() {
		@Override
		public void onSessionUpdated(final boolean session_updated) { }

		@Override
		public void onUserUpdated(final boolean user_updated) { }

		@Override
		public void onMessagesUpdated(final boolean success, final int count) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (messagesCount != null) {
						// If we have unread messages...
						if (count > 0) {
							messagesCount.setVisibility(View.VISIBLE);
							messagesCount.setText(IceNumberManager.formatNumber(Integer.toString(count)));
						}
						else {
							messagesCount.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		@Override
		public void onMenusUpdated(final boolean menus_updated) { }

		@Override
		public void onGuestUserUnavailable() { }
	};

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registration failures are caught and logged so that a resume is not interrupted by a
		// receiver error.
		try {
			registerReceiver(geofenceEnter, new IntentFilter(IceIntentFilters.GEOFENCE_ENTER_FILTER));
			registerReceiver(geofenceExit, new IntentFilter(IceIntentFilters.GEOFENCE_EXIT_FILTER));
		} catch (Exception e) {
			IceLogger.e(TAG, "error on geofence receiver registration");
		}
		
		IceLogger.d(TAG, "onResume updating the session.");
		// Every resume forces a session update, and because the flag is set right after it,
		// returning from another app marks the app foreground again.
		Session.update(context, true, TAG);
		GlobalSettings.getInstance().appInForeground = true;

		// Restore the current dim level on in-room tablets
		if (Utility.isTabletDevice(this) && GlobalSettings.getInstance().isInRoomDevice) {
			// Reapplies the level stored in mCurrentDimLevel, so an in-room tablet comes back at
			// the brightness it had before it was paused.
			IceTimeoutManager.getInstance().setDimLevel(context, getWindow(), IceTimeoutManager.getInstance().mCurrentDimLevel);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			unregisterReceiver(geofenceEnter);
			unregisterReceiver(geofenceExit);
		} catch (Exception e) {
			IceLogger.e(TAG, "error on geofence receiver unregistration");
		}

	}

	@Override
	protected void onDestroy() {
		IceLogger.d(TAG, "onDestroy called");

		super.onDestroy();

		IceDescriptions.removeOnIceDescriptionLoadedListener(iceDescriptionsLoaded);
		Session.removeOnSessionUpdatedListener(mOnSessionUpdatedListener);

		GlobalSettings.getInstance().appInForeground = false;
		GlobalSettings.getInstance().appAlive = false;

		// killRadio defaults to false; a subclass must set it for the radio to be closed when this
		// activity is destroyed.
		if (killRadio) {
			IceRadioManager.getInstance().closeRadio();
		}
		
		// Receivers may already be unregistered by onPause, and unregisterReceiver throws for a
		// receiver that is not registered; the catch turns that into a log entry.
		try {
			unregisterReceiver(geofenceEnter);
			unregisterReceiver(geofenceExit);
		} catch (Exception e) {
			IceLogger.e(TAG, "error on geofence receiver unregistration");
		}
	}

	/**
	 * Every launch through this activity, including the one in reloadApp, uses a fade transition
	 * instead of the default animation.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * The helper is created on the first click and reused, so it keeps any state it tracks between
	 * clicks; the configured passcode is passed on each call.
	 */
	public void onHiddenSettingsClick(View v) {
		if (mHiddenSettingsUtils == null) {
			mHiddenSettingsUtils = new HiddenSettingsUtils(this, GlobalSettingsIceActivity.class);
		}
		mHiddenSettingsUtils.handleHiddenSettingsClick(IceConfiguration.getPasscode());
	}

	protected abstract void getViews();

	protected abstract void setListeners();

	protected abstract void setIceDescriptions();

	/**
	 * Pops the whole back stack at once, because a null name with POP_BACK_STACK_INCLUSIVE pops
	 * every entry; the count check makes an empty stack a no-op.
	 */
	public void clearFragments() {
		//The following is the method used to clear the activity of the fragments
		if (getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStack(
					null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void showMessageDialog(String message) {
		showMessageDialog(null, message, null);
	}

	/**
	 * Only type "ics_message" uses the fragment dialog; any other type, including null from the
	 * one-argument overload, builds an IceDialog whose title and message are set only when
	 * non-empty and whose single OK button just dismisses it.
	 */
	public void showMessageDialog(String title, String message, String type) {
		if (type != null && type.equals("ics_message")) {
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);

			IceMessageDialogFragment dialog = new IceMessageDialogFragment();
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "IceMessageDialogFragment");
		} else {
			final IceDialog dialog = new IceDialog(context);

			if (!Utility.isStringNullOrEmpty(title)) {
				dialog.setTitle(title);
			}

			if (!Utility.isStringNullOrEmpty(message)) {
				dialog.setMessage(message);
			}

			dialog.setGrayButton(IceDescriptions.get("global", "okLabel"));
			dialog.setGrayButtonClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}

	}

	/**
	 * Looks for a string extra named "mobile-key" and hands it to handleMobileKeyUpdate; intents
	 * without extras or without that key are ignored.
	 */
	protected void checkIntentForMobileKeySync(Intent intent) {
		if (intent.getExtras() != null) {
			String mobileKeyStatus = intent.getExtras().getString("mobile-key");
			if (mobileKeyStatus != null) {
				IceLogger.d(TAG, "Has mobile key info: " + mobileKeyStatus);
				handleMobileKeyUpdate(mobileKeyStatus);
			}
		}
	}

	/**
	 * The retry counter is reset before parsing, so even a malformed or non-matching message
	 * clears any earlier backoff. Only an invitation-status equal to "roomAssigned", ignoring
	 * case, creates a new key interface, and a sync starts only after initialization reports
	 * success. JSON errors are caught and logged.
	 */
	protected void handleMobileKeyUpdate(String data) {
		IceLogger.d("TAG", "Going to init mobile key interface and sync");

		// reset backoff 
		IceCache.put(context, "MobileKeyBackgroundSyncRetryCount", 0);
		try {
			JSONObject jsonContent = new JSONObject(data);
			String content = jsonContent.getString("invitation-status");
			if (content.equalsIgnoreCase("roomAssigned")) {
				keyInterface = new MobileKeyInterfaceNone();
				MobileKeyInitializationListener initListener = new MobileKeyInitializationListener() {
					Context c = context;

					@Override
					public void InitializationCompleted() {
						IceLogger.d(TAG, "Init mobile key interface complete");
						IceLogger.d(TAG, "Called sync after init interface");
						keyInterface.setSyncListener(syncListener);
						keyInterface.Synchronize();
					}

					@Override
					public void InitializationCompletedFailed() {
						IceLogger.d(TAG, "Background sync failed to start the interface.");
					}

				};
				// The cast holds because context is set to this activity in onCreate.
				keyInterface.Initialize((Activity) context, initListener);
			}
		} catch (JSONException e) {
			IceLogger.e(TAG, "Error in mobile key json message date", e);
		}
	}

	/**
	 * A successful sync zeroes the retry counter, which also makes any retryRunnable still pending
	 * skip its sync.
	 */
	MobileKeySyncListener syncListener = new MobileKeySyncListener() {
		@Override
		public void SyncCompleted() {
			IceLogger.d(TAG, "Finished background sync");
			Context c = getApplicationContext();
			if (c != null)
				IceCache.put(c, "MobileKeyBackgroundSyncRetryCount", 0);
		}

		@Override
		public void SyncFailed() {
			// The delay grows with the stored count: counts 0, 1, 2, 3 and 4 give 15, 30, 60, 120
			// and 240 seconds, and a count of 5 gives 480, which the cap lowers to 300; higher
			// counts stay at 300 because the shift is limited to 5. The counter is incremented
			// after the retry is scheduled.
			IceLogger.d(TAG, "Background sync failed. Should retry.");  
			Context c = getApplicationContext();
			if (c != null) {
				int retries = IceCache.get(c, "MobileKeyBackgroundSyncRetryCount", 0);
				IceLogger.d(TAG, "Retry count: " + retries);
				if (keyInterface != null) {
					// Back off exponentially from 15 seconds, capped at 5 minutes
					int time = Math.min(300, 15 << Math.min(retries, 5));

					// convert to milliseconds
					time = time * 1000;

					doMobileSyncRetry(time);

					//Increase count
					IceCache.put(c, "MobileKeyBackgroundSyncRetryCount", ++retries);
				}
			} else {
				IceLogger.d(TAG, "Context is null can't retry");
			}
		}
	};

	/**
	 * A Handler created without arguments posts to the calling thread's looper, so the retry runs
	 * on that thread after the given milliseconds.
	 */
	private void doMobileSyncRetry(int time)
	{
		Handler retryHandler = new Handler();
		retryHandler.postDelayed(retryRunnable, time);
	}

	/**
	 * A retry runs only when the counter is still non-zero and the cached "MobileKeyStatus" equals
	 * 0; when no status is cached the default of 99 means no retry.
	 */
	Runnable retryRunnable = new Runnable() {
		public void run() {
			if (keyInterface != null && context != null)
			{
				//If our retry count has been reset by now, then we have downloaded the key. 
				//Don't sync again.
				int retries = IceCache.get(context, "MobileKeyBackgroundSyncRetryCount", 0);
				int keyStatus = IceCache.get(context, "MobileKeyStatus", 99);
				if (retries != 0 && keyStatus == 0)
				{
					IceLogger.d(TAG, "Retrying background sync");
					keyInterface.Synchronize();
				}
			}
		}
	};

	/**
	 * Removing the "type" extra stops the same intent from showing the dialog again, for example
	 * when onStart rechecks getIntent() after the activity returns to the foreground.
	 */
	protected void checkIntentForMessage(Intent intent) {
		String type = intent.getStringExtra("type");

		if ("ics_message".equals(type)) {
			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");

			showMessageDialog(title, message, "ics_message");
			intent.removeExtra("type");
		}
	}

	/**
	 * Handles the newly delivered intent directly, since getIntent() still returns the intent that
	 * started the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkIntentForMessage(intent);
		checkIntentForMobileKeySync(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Unlike the message type, the mobile-key extra stays on the intent, so each onStart
		// passes it to handleMobileKeyUpdate again.
		checkIntentForMessage(getIntent());
		checkIntentForMobileKeySync(getIntent());
	}

	/**
	 * Copies every extra of this activity's starting intent into the given intent, letting data
	 * carried into one screen pass on to the next.
	 */
	protected void passExtrasTo(Intent intent) {
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
	}

	/**
	 * Clears the fragment back stack, starts IceApplication with a fade and finishes this
	 * activity, so the app restarts from that screen.
	 */
	protected void reloadApp() {
		IceLogger.e(TAG, "OH NO! WE GOT GC'D SO WE NEED TO RESTART!!!");
		clearFragments();
		Intent i = new Intent(this, IceApplication.class);
		startActivity(i);
		finish();
	}
}
