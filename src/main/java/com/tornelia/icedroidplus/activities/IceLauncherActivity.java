/*
 * Acts as a pass-through entry point. Setup and a crash handler are installed once on create, then
 * on start it hands any notification extras and a theme id to IceApplication and closes itself, so
 * it never stays on screen.
 */
package com.tornelia.icedroidplus.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tornelia.icedroidplus.R;
import com.tornelia.icedroidplus.core.activities.IceApplication;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import net.danlew.android.joda.JodaTimeAndroid;

public class IceLauncherActivity extends Activity
{

	public static final String TAG = "IceLauncherActivity";

	/**
	 * Initializes time zone data, utilities and logging, and installs a crash
	 * handler that restarts the launcher on in-room devices.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		JodaTimeAndroid.init(this);
		Utility.init(this);

		// Debuggable builds always log; otherwise the cached "loggingEnabled" flag decides,
		// defaulting to false.
		IceLogger.isLoggingEnabled = Utility.isDebuggable(this) ? true : IceCache.get(this, "loggingEnabled", false);

		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				IceLogger.logCrash(getApplicationContext(), ex);
				// Only a non-debuggable in-room device relaunches the launcher and exits the
				// process; every other crash goes to the default handler as usual.
				if (!Utility.isDebuggable(IceLauncherActivity.this) && GlobalSettings.getInstance().isInRoomDevice)
				{
					Intent intent = new Intent(IceLauncherActivity.this, IceLauncherActivity.class);
					startActivity(intent);
					System.exit(0);
				}
				else
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		/*
		 * Forward notification extras (if any) to IceApplication, always adding the property theme.
		 */
		Intent intent = new Intent(this, IceApplication.class);
		Bundle extras = getIntent().getExtras();
		// Only "type", "message" and "title" are copied, and only when "type" is present; other
		// extras are dropped.
		if (extras != null && extras.containsKey("type"))
		{
			Bundle bundle = new Bundle();
			bundle.putString("type", extras.getString("type"));
			bundle.putString("message", extras.getString("message"));
			bundle.putString("title", extras.getString("title"));
			intent.putExtras(bundle);
		}

		// The intent has no extras when nothing was copied above, so a new Bundle is made before
		// adding the theme.
		Bundle bundle = intent.getExtras();
		if (bundle == null)
		{
			bundle = new Bundle();
		}
		bundle.putInt("propertyTheme", R.style.AppTheme);
		intent.putExtras(bundle);
		startActivity(intent);

		// Finishing removes the launcher from the back stack, and the fade replaces the default
		// transition.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

}
