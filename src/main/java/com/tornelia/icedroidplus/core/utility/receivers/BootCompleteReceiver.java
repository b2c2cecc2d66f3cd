/*
 * Relaunches the app's entry screen after boot on devices flagged as in-room, and otherwise
 * re-registers the hotel geofence from coordinates, radius and name saved earlier in IceCache.
 * GlobalSettings is initialized with the context first, so its isInRoomDevice flag reflects stored
 * settings.
 */
package com.tornelia.icedroidplus.core.utility.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.tornelia.icedroidplus.core.activities.IceApplication;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

/**
 * Broadcast receiver to run specific actions when the device finishes booting.
 */
public class BootCompleteReceiver extends BroadcastReceiver {
	public static final String TAG = "BootCompleteReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		IceLogger.d(TAG, "boot complete, receiever called");
		
		// If in room device, launch app on boot
		GlobalSettings settings = GlobalSettings.getInstance().init(context);
		if (settings.isInRoomDevice) {
			IceLogger.d(TAG, "this is an in-room device");
			
			// launch application
			Intent launchIntent = new Intent(context, IceApplication.class);
			// A receiver's context is not an activity, so startActivity from it needs
			// FLAG_ACTIVITY_NEW_TASK or Android throws.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		}
		else {
			// set geofence after boot
			float hotelLat = IceCache.get(context, "hotelLat", -9999F);
			float hotelLng = IceCache.get(context, "hotelLng", -9999F);
			float hotelRadius = IceCache.get(context, "hotelRad", 0F);

			// The radius travels with the center Location; the cached hotel name, or an empty
			// string if absent, is passed alongside it.
			Location geofenceCenter = IceLocationManager.getInstance().createLocation(hotelLat, hotelLng, hotelRadius);
			IceLocationManager.getInstance().createGeofence(
				context,
				geofenceCenter,
				IceCache.get(context, "hotelName", "")
			);
		}
	}
}
