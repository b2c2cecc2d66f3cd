/*
 * Reloads descriptions for the current language and updates the session on a repeating timer, but
 * only while the app reports it is at the dashboard. The interval setting is used both as the
 * first delay and as the period. The timer stops itself and the service once the device is no
 * longer marked as in-room.
 */
package com.tornelia.icedroidplus.core.utility;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service used to update ICE Content regularly. <br/>
 * Uses a timer to call ICE Content load.
 *
 */
public class IceUpdateService extends Service {
	public static final String TAG = "IceUpdateService";

	private Context mContext;
	private Timer mUpdateTimer;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IceLogger.d(TAG, "onStartCommand, interval: " + GlobalSettings.getInstance().updateInterval);
		mContext = this.getApplicationContext();
		beginPolling();
		return super.onStartCommand(intent, flags, startId);
	}

	private void beginPolling() {
		IceLogger.d(TAG, "beginPolling()");
		// Each start command cancels any previous timer before scheduling a new one, so repeated
		// starts never stack schedules; the interval is read only here.
		if(mUpdateTimer == null) {
			IceLogger.d(TAG, "timer was null");
		    mUpdateTimer = new Timer();
		} else {
			IceLogger.d(TAG, "cancelling timer");
		    mUpdateTimer.cancel();
		    mUpdateTimer = new Timer();
		}
		
		mUpdateTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				IceLogger.d(TAG, "In timer run");
				IceLogger.d(TAG, "isAlive: " + GlobalSettings.getInstance().appAlive);
				IceLogger.d(TAG, "isInRoomDevice: " + GlobalSettings.getInstance().isInRoomDevice);
				
				// After cancelling, this run still continues to the dashboard check below, so one
				// last update can happen.
				if(!GlobalSettings.getInstance().isInRoomDevice){
					IceLogger.d(TAG, "Cancel self");
					mUpdateTimer.cancel();
            		IceUpdateService.this.stopSelf();
				}
				
				if(GlobalSettings.getInstance().appAtDashboard){
					IceDescriptions.loadICEDescriptions(mContext, PropertyLanguage.getInstance().getLanguageId(mContext));
					Session.update(mContext, true, "IceUpdateService");
				}
			}
		}, GlobalSettings.getInstance().updateInterval, GlobalSettings.getInstance().updateInterval);
	}
	
}
