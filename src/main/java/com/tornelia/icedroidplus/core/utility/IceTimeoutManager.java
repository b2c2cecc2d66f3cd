package com.tornelia.icedroidplus.core.utility;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import com.tornelia.icedroidplus.core.activities.DashboardIceActivity;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * Utility for use with idle timeout and complete dim timeout.
 * 
 */
public class IceTimeoutManager {
	public static final String TAG = "IceTimeoutManager";
	
	/** 
	 * When the reason the Activity is being started is to cause a timeout. <br/><br/>
	 * timeoutFlag extra in the Activity Intent.
	 */
	public static final int FLAG_TIMEOUT = 1;
	
	/** 
	 * When the reason the Activity is being started is to cause a complete dim timeout. <br/><br/>
	 * timeoutFlag extra in the Activity Intent.
	 */
	public static final int FLAG_COMPLETE_TIMEOUT = 2;
	
	/**
	 * When its determined the brightness is at its lowest level.
	 */
	public static final int DIM_LEVEL_OFF = 0;
	
	/**
	 * When its determined the brightness is at its idle level.
	 */
	public static final int DIM_LEVEL_IDLE = 1;
	
	/**
	 * When its determined the brightness is at its full configured level.
	 */
	public static final int DIM_LEVEL_FULL = 2;
	
	public static IceTimeoutManager instance = null;
	
	/**
	 * Lazy singleton with no synchronization.
	 */
	public static IceTimeoutManager getInstance(){
		if(instance == null){
			instance = new IceTimeoutManager();
		}
		return instance;
	}
	
	private Timer mDimTimer;
	public int mCurrentDimLevel = DIM_LEVEL_FULL;
	
	/**
	 * Starts the system timer for idle timeout. <br/><br/>
	 * Uses {@link Intent#FLAG_ACTIVITY_CLEAR_TOP} and {@link Intent#FLAG_ACTIVITY_SINGLE_TOP}. <br/><br/>
	 * Calls {@link #startTimer(Context, int)} for method funcitonality.
	 * @param context Context required by the system AlarmManager.
	 */
	public void startTimer(Context context) {
		if(Utility.isTabletDevice(context)
				&& GlobalSettings.getInstance().isInRoomDevice){
			startTimer(context, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
	}
	
	/**
	 * Starts the system timer for idle timeout.
	 * @param context Context required by the system AlarmManager.
	 * @param flags Intent flags to determine the reaction of the app to the intent received when the timer has finished.
	 */
	public void startTimer(Context context, int flags){
		if(Utility.isTabletDevice(context)
				&& GlobalSettings.getInstance().isInRoomDevice){
			// set the parameters, including the intent to ice
			Intent alarmIntent = new Intent(context.getApplicationContext(), DashboardIceActivity.class);
			alarmIntent.putExtra("timeoutFlag", FLAG_TIMEOUT);
			alarmIntent.addFlags(flags);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// FLAG_NO_CREATE only looks up an existing matching PendingIntent, so an alarm
			// scheduled earlier is cancelled before a new one is set.
			PendingIntent pendingCheckIntent	= PendingIntent.getActivity(context.getApplicationContext(), FLAG_TIMEOUT, alarmIntent, PendingIntent.FLAG_NO_CREATE);
			if(pendingCheckIntent != null){
				am.cancel(pendingCheckIntent);
				pendingCheckIntent.cancel();
			}
			pendingCheckIntent 	= PendingIntent.getActivity(context.getApplicationContext(), FLAG_TIMEOUT, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// The configured timeout is cast to int milliseconds, so values beyond
			// Integer.MAX_VALUE wrap.
			am.set(AlarmManager.RTC_WAKEUP, DateTime.now().plusMillis((int)HotelInformation.getInstance().timeout).getMillis(), pendingCheckIntent);
			
			//Now start the complete dim timeout timer
			startCompleteTimeout(context, flags);
		}
	}
	
	/**
	 * Starts the system timer for complete dim timeout.
	 * @param context Context required by the system AlarmManager.
	 * @param flags Intent flags to determine the reaction of the app to the intent received when the timer has finished.
	 */
	private void startCompleteTimeout(Context context, int flags){
		if(Utility.isTabletDevice(context)
				&& GlobalSettings.getInstance().isInRoomDevice){
			// set the parameters, including the intent to ice
			Intent alarmIntent = new Intent(context.getApplicationContext(), DashboardIceActivity.class);
			alarmIntent.putExtra("timeoutFlag", FLAG_COMPLETE_TIMEOUT);
			alarmIntent.addFlags(flags);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingCheckIntent	= PendingIntent.getActivity(context.getApplicationContext(), FLAG_COMPLETE_TIMEOUT, alarmIntent, PendingIntent.FLAG_NO_CREATE);
			if(pendingCheckIntent != null){
				am.cancel(pendingCheckIntent);
				pendingCheckIntent.cancel();
			}
			pendingCheckIntent 	= PendingIntent.getActivity(context.getApplicationContext(), FLAG_COMPLETE_TIMEOUT, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Fires timeout plus completeDimTimeout from now; for example, 60,000 + 30,000 fires
			// 90 seconds out.
			am.set(AlarmManager.RTC_WAKEUP, DateTime.now().plusMillis((int)HotelInformation.getInstance().timeout).plusMillis((int)GlobalSettings.getInstance().completeDimTimeout).getMillis(), pendingCheckIntent);
		}
	}
	
	/**
	 * Cancels the system timer for idle timeout. <br/><br/>
	 * Uses {@link Intent#FLAG_ACTIVITY_CLEAR_TOP} and {@link Intent#FLAG_ACTIVITY_SINGLE_TOP}. <br/><br/>
	 * Calls {@link #cancelTimer(Context, int)} for method funcitonality.
	 * @param context Context required by the system AlarmManager.
	 */
	public void cancelTimer(Context context){
		cancelTimer(context, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
	
	/**
	 * Cancels the system timer for idle timeout.
	 * @param context Context required by the system AlarmManager.
	 * @param flags Intent flags to determine the reaction of the app to the intent received when the timer has finished.
	 */
	public void cancelTimer(Context context, int flags){
		Intent alarmIntent = new Intent(context.getApplicationContext(), DashboardIceActivity.class);
		alarmIntent.putExtra("timeoutFlag", FLAG_TIMEOUT);
		alarmIntent.addFlags(flags);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT always returns a new PendingIntent that matches the alarm's intent,
		// so the null check never skips the cancel.
		PendingIntent pendingCheckIntent	= PendingIntent.getActivity(context.getApplicationContext(), FLAG_TIMEOUT, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		if(pendingCheckIntent != null){
			am.cancel(pendingCheckIntent);
			pendingCheckIntent.cancel();
		}
		
		//Now we cancel the dim timeout
		cancelCompleteTimeout(context, flags);
	}
	
	/**
	 * Cancels the system timer for complete dim timeout.
	 * @param context Context required by the system AlarmManager.
	 * @param flags Intent flags to determine the reaction of the app to the intent received when the timer has finished.
	 */
	private void cancelCompleteTimeout(Context context, int flags){
		Intent alarmIntent = new Intent(context.getApplicationContext(), DashboardIceActivity.class);
		alarmIntent.putExtra("timeoutFlag", FLAG_COMPLETE_TIMEOUT);
		alarmIntent.addFlags(flags);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingCheckIntent	= PendingIntent.getActivity(context.getApplicationContext(), FLAG_COMPLETE_TIMEOUT, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		if(pendingCheckIntent != null){
			am.cancel(pendingCheckIntent);
			pendingCheckIntent.cancel();
		}
	}
	
	/**
	 * Start basic timer for use with dimming the screen when no further user interaction is detected. Controlled by the idleDimTimeout in GlobalSettings.
	 * @param context
	 * @param window
	 */
	public void startWindowTimer(final Context context, final Window window){
		// Adjust the timer
		if(Utility.isTabletDevice(context)
				&& GlobalSettings.getInstance().isInRoomDevice){
			//set a timer to change the brightness based on GlobalSettings
			if(mDimTimer == null) {
			    mDimTimer = new Timer();
			} else {
			    // A cancelled java.util.Timer cannot schedule again, so a fresh one replaces it.
			    mDimTimer.cancel();
			    mDimTimer = new Timer();
			}
			
			DateTime dtDimTimeoutTime = DateTime.now().plusMillis((int)GlobalSettings.getInstance().idleDimTimeout);
			mDimTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if(context != null){
						//run on UI thread for brightness change
						((Activity)context).runOnUiThread(new Runnable() {
						    public void run() {
						        setDimLevel(context, window, DIM_LEVEL_IDLE);
						    }
						});
					}
				}
			}, dtDimTimeoutTime.toDate());
		}
	}
	
	/**
	 * DIM_LEVEL_OFF sets brightness 0.01; FULL uses the cached percent / 100; IDLE is one eighth
	 * of that, so 80% gives 0.8 full and 0.1 idle.
	 */
	public void setDimLevel(final Context context, final Window window, final int dimType){
		// Actually adjust the brightness
		if(Utility.isTabletDevice(context)
				&& GlobalSettings.getInstance().isInRoomDevice){
			float brightnessLevel = 1.0f;
			if(dimType == DIM_LEVEL_OFF) brightnessLevel = 0.01f;
			else if(dimType == DIM_LEVEL_IDLE)
				brightnessLevel = IceCache.get(context, "brightnessLevel", (GlobalSettings.getInstance().defaultBrightnessPercentLevel))/100f/8f;
			else if(dimType == DIM_LEVEL_FULL)
				brightnessLevel = IceCache.get(context, "brightnessLevel", (GlobalSettings.getInstance().defaultBrightnessPercentLevel))/100f;
			
			// Recorded even when the window is left unchanged by an unknown dimType, in which case
			// brightness is set to 1.0.
			mCurrentDimLevel = dimType;
			
			WindowManager.LayoutParams winParams = window.getAttributes();
			winParams.screenBrightness = brightnessLevel;
			window.setAttributes(winParams);
		}
	}
}
