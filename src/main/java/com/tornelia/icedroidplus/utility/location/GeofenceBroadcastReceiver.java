/*
 * Handles geofence transitions passed as a "transitionType" int extra. On entry with the hotel
 * reminder enabled, it waits until at least 72 hours have passed since the last reminder, a check
 * debuggable builds skip. It then either broadcasts GEOFENCE_ENTER_FILTER to an app in the
 * foreground, or posts a notification and records that time in IceCache. On exit it broadcasts
 * GEOFENCE_EXIT_FILTER when reminders are on and shows a debug-only notification. Both transitions
 * then report the on-property state to the server on a background thread.
 */
package com.tornelia.icedroidplus.utility.location;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.tornelia.icedroidplus.R;
import com.tornelia.icedroidplus.activities.IceLauncherActivity;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.global.constants.IceIntentFilters;
import com.tornelia.icedroidplus.core.global.gcm.GCMRegistrar;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.joda.time.DateTime;

/**
 * Broadcast receiver to handle geofence enter/exit events.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = "GeofenceBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Logging is forced on while handling the event; the saved value is put back at the end of
		// onReceive.
		boolean orignalLoggingSetting = IceLogger.isLoggingEnabled;
		IceLogger.isLoggingEnabled = true;
		
		// The default 0 matches neither ENTER nor EXIT, so an intent without the extra does
		// nothing.
		int transitionType = intent.getIntExtra(
			"transitionType", 
			0
		);
		
		if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
			IceLogger.d(TAG, "> geofence entered <");
			 
			if (IceCache.get(context, "hotelAppReminder", false)) {
				DateTime lastNotificationDateTime = null;
				
				// With no stored time, epoch 0 is used, so the elapsed hours are huge and the
				// first reminder always qualifies.
				if (IceCache.contains(context, "lastNotificationDateTime")) {
					// Parses the DateTime.toString() value written after the last notification was
					// posted.
					lastNotificationDateTime = new DateTime(
						IceCache.get(context, "lastNotificationDateTime", null)
					);
				}
				else {
					lastNotificationDateTime = new DateTime().withMillis(0L);
				}
				
				DateTime currentTime = DateTime.now();
				long hoursSinceLastNotification;
				
				// Debuggable builds treat every entry as overdue.
				if (Utility.isDebuggable(context)) {
					hoursSinceLastNotification = Integer.MAX_VALUE;
				}
				else {
					// Integer division truncates: 71h59m elapsed is 259,140,000 ms, then 259,140
					// s, then 71 hours, which fails the 72-hour check below.
					hoursSinceLastNotification = 
						((currentTime.getMillis() - lastNotificationDateTime.getMillis()) / 1000) / 3600;
				}
				
				IceLogger.d(
					TAG, 
					"received last notification " + hoursSinceLastNotification + " hours ago"
				);
				
				if (hoursSinceLastNotification >= 72) {
					// A foreground app gets an in-app broadcast instead; the last-notification
					// time is not updated then, so the next qualifying entry can fire again.
					if (GlobalSettings.getInstance().appInForeground) {
						Intent geofenceIntent = new Intent(IceIntentFilters.GEOFENCE_ENTER_FILTER);
						context.sendBroadcast(geofenceIntent);
					}
					else {
						Intent launchIntent;
						
						// A running MainIceActivity is reused via CLEAR_TOP and SINGLE_TOP, as in
						// the push receiver; otherwise the launcher activity starts the app.
						if (GlobalSettings.getInstance().appAlive) {
			    			launchIntent = new Intent(context, MainIceActivity.class);
			  		        launchIntent.setFlags(
			  					Intent.FLAG_ACTIVITY_CLEAR_TOP 
			  					| Intent.FLAG_ACTIVITY_SINGLE_TOP
			  				);
			    		}
			    		else {
			    			launchIntent = new Intent(context, IceLauncherActivity.class);
			    		}
						
						PendingIntent pendingLaunchIntent = PendingIntent.getActivity(
							context, 
							0, 
							launchIntent, 
							PendingIntent.FLAG_UPDATE_CURRENT
						);
						
						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
			    		notificationBuilder.setSmallIcon(R.drawable.icon);
			    		notificationBuilder.setContentTitle(context.getString(R.string.app_name));
			    		// The reminder text is looked up from the "notifications" descriptions
			    		// rather than string resources.
			    		notificationBuilder.setContentText(IceDescriptions.get(context, "notifications", "appUseReminderText"));
			    		notificationBuilder.setContentIntent(pendingLaunchIntent);
			    		notificationBuilder.setAutoCancel(true);
			    		notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
			    		
			    	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    	    // Id 0 is shared with the ics_message push notification, so each replaces
			    	    // the other.
			    	    notificationManager.notify(
							0, 
							notificationBuilder.build()
						);
			    	    
			    	    // The time is saved only when a notification is actually posted, in the
			    	    // format parsed above.
			    	    IceCache.put(context, "lastNotificationDateTime", currentTime.toString());
					}
				}
			}
			
			// set onProperty state for this push device
			registerOnProperty(true);
		}
		else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
			IceLogger.d(TAG, "> geofence exited <");
			
			// The exit broadcast has no interval check, only the reminder setting.
			if (IceCache.get(context, "hotelAppReminder", false)) {
				Intent geofenceIntent = new Intent(IceIntentFilters.GEOFENCE_EXIT_FILTER);
				context.sendBroadcast(geofenceIntent);
			}
			
			if (Utility.isDebuggable(context)) {
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
	    		notificationBuilder.setSmallIcon(R.drawable.icon);
	    		notificationBuilder.setContentTitle(context.getString(R.string.app_name));
	    		notificationBuilder.setContentText("You have fully exited the geofence.");
	    		notificationBuilder.setAutoCancel(true);
	    		notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
	    		
	    	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	    // Id 1 keeps this debug notification apart from the id 0 reminder.
	    	    notificationManager.notify(
					1, 
					notificationBuilder.build()
				);
			}
			
			// set onProperty state for this push device
			registerOnProperty(false);
		}
		
		// Restores the setting saved at the start; this is reached only if nothing above threw.
		IceLogger.isLoggingEnabled = orignalLoggingSetting;
	}
	
	/**
	 * Reports to the server whether this push device is on property.
	 * 
	 * @param onProperty
	 * 		Boolean indicating whether or not the customer is on property.
	 */
	private void registerOnProperty(final boolean onProperty) {
		// onReceive runs on the main thread, where network calls are not allowed, so the post runs
		// in an AsyncTask. THREAD_POOL_EXECUTOR runs it in parallel instead of queueing it behind
		// other tasks on the serial default executor.
		AsyncTask<Object, Object, Object> registerOnPropertyTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				JSONBuilder builder = new JSONBuilder();
				// The GCM registration id is read when the task runs, not when it was created.
				builder.addField("deviceId", GCMRegistrar.gcmRegistrationId);
				builder.addField("onProperty", onProperty);
				// Posts the JSON body to the service path appended to icsUrl and only logs the
				// response body.
				IceLogger.d(TAG, Utility.post(
					GlobalSettings.getInstance().icsUrl + "IceService.asmx/OnPropertyICEPushDevice", 
					builder.toString()
				).mResponse);
				
				return null;
			}
		};
		
		registerOnPropertyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
