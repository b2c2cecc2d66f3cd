/*
 * Dispatches incoming GCM push intents by their "type" extra. An app_update push hands the URL and
 * version to IceUpdateManager. A location_test push feeds simulated coordinates to
 * IceLocationManager, but only on debuggable builds. An ics_message push posts a notification that
 * opens the app when tapped. Pushes without extras, or with any other type, are ignored.
 */
package com.tornelia.icedroidplus.utility.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.tornelia.icedroidplus.R;
import com.tornelia.icedroidplus.activities.IceLauncherActivity;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceUpdateManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;

/**
 * Broadcast receiver to handle GCM push notifications.
 */
public class MessageBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = "MessageBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // With no extras there is no type to read; the empty-string default for "type" matches no
        // branch either.
        if (extras != null && !extras.isEmpty()) {
        	String pushType = extras.getString("type", "");
        	IceLogger.d(TAG, ">>> push type: " + pushType + " <<<");
        	
        	// check for app update push notifications
        	if ("app_update".equals(pushType)) {
        		String fileUrl = extras.getString("update_url");
        		String newVersion = extras.getString("update_version");
            	
        		// URL and version are forwarded as received and may be null if the push omitted
        		// them.
        		IceUpdateManager.getInstance().update(context, fileUrl, newVersion);
            }
        	
        	// check for location simulation push notifications
        	else if (
				"location_test".equals(pushType)
				&& Utility.isDebuggable(context)
			) {
        		// Coordinates arrive as strings; a missing or non-numeric value makes
        		// parseDouble/parseFloat throw out of onReceive.
        		double latitude = Double.parseDouble(extras.getString("latitude"));
        		double longitude = Double.parseDouble(extras.getString("longitude"));
        		float accuracy = Float.parseFloat(extras.getString("accuracy"));
        		
        		IceLocationManager.getInstance().testGeofence(context, latitude, longitude, accuracy);
        	}
        	
        	// show a notification for ICS messages
            else if ("ics_message".equals(pushType)) {
    	        Intent messageIntent;
    	        
    	        // If the app is running, CLEAR_TOP drops activities above MainIceActivity and
    	        // SINGLE_TOP hands it the intent through onNewIntent instead of creating a second
    	        // instance. Otherwise the launcher activity starts the app fresh with the same
    	        // extras.
    	        if (GlobalSettings.getInstance().appAlive) {
    	        	messageIntent = new Intent(context, MainIceActivity.class);
    		        messageIntent.putExtras(extras);
    		        messageIntent.setFlags(
    					Intent.FLAG_ACTIVITY_CLEAR_TOP
    					| Intent.FLAG_ACTIVITY_SINGLE_TOP
    				);
    	        }
    	        else {
    	        	messageIntent = new Intent(context, IceLauncherActivity.class);
    		        messageIntent.putExtras(extras);
    	        }
    	        
    	        // Request code 0 with FLAG_UPDATE_CURRENT makes a later message overwrite the
    	        // extras of an earlier matching pending intent rather than creating a new one.
    	        PendingIntent contentIntent = PendingIntent.getActivity(
					context, 
					0, 
					messageIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT
				);
    	        
    	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
    	        notificationBuilder.setSmallIcon(R.drawable.icon);
    	        notificationBuilder.setContentTitle(extras.getString("title"));
    	        notificationBuilder.setContentText(extras.getString("message"));
    	        notificationBuilder.setContentIntent(contentIntent);
    	        notificationBuilder.setAutoCancel(true);
    	        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
    	        
    	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	        // Fixed id 0 means a newer message replaces one still shown, including the
    	        // geofence reminder, which also uses id 0.
    	        notificationManager.notify(
					0, 
					notificationBuilder.build()
				);
            }
        }
	}
}
