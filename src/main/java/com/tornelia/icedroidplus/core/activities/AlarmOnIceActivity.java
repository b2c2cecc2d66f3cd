package com.tornelia.icedroidplus.core.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.LinearLayout;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DateViewPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceAlarmManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;

import java.util.TimeZone;

public class AlarmOnIceActivity extends BaseIceActivity
{

	
	public static final String TAG = "AlarmOnIceActivity";
	public static final String ALARM_NUMBER_KEY = "AlarmNumKey";
	public static final String ALARM_SOUND_KEY = "AlarmSoundKey";
	public static final String TIME_ZONE = "timeZone";
	public static final String LOCALE = "locale";
	
	// duration of snooze before alarm comes back on (ms)
	private static final long MS_SNOOZE = 1000*60*9; // 9 mins

	
	private String timeZoneId;
	private String locale;
	private int alarmNum;
	private long time_ms;
	private int alarmSound;
	
	private ButtonPlus stop;
	private LinearLayout snooze;
	private TextViewPlus snoozeLabel;
	private TextViewPlus snoozeDurationLabel;
	private TextViewPlus title;
	private DateViewPlus time;
	
	protected PowerManager.WakeLock wl; 
	private MediaPlayer mediaPlayer;
	private AudioManager audio;
	
	private int previousMusicVolume;
	private int previousAlarmVolume;
	private int maxVolume;

	/**
	 * Wakes the screen and starts playing the alarm sound at full alarm volume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		timeZoneId = this.getIntent().getStringExtra(TIME_ZONE);
		locale = this.getIntent().getStringExtra(LOCALE);
		GlobalSettings.getInstance().setLocale(locale);
		// The locale is set before super.onCreate, which inflates the layout and presumably calls
		// getViews, so alarmNum and alarmSound are read from the intent before the cached time is
		// chosen.
		super.onCreate(savedInstanceState, R.layout.alarm_on_layout);

		// Any alarm number other than 1, including the default 0, reads the second alarm's cached
		// time; 0L is used when nothing is cached.
		if(alarmNum == 1)
			time_ms = IceCache.get(this, "AlarmMSTime1", 0L);
		else
			time_ms = IceCache.get(this, "AlarmMSTime2", 0L);

		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the alarm fires instead of only keeping
		// it on; the lock is released in cleanUp.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
				 			PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		wl.acquire();
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mediaPlayer.setLooping(true);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer player)
			{
				// Previous volumes are captured only once playback is prepared; if prepare fails,
				// audio stays null and cleanUp skips restoring volumes.
				audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				previousAlarmVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
				previousMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				audio.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0); // set volume to max so ice alarm is heard
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); // set music volume to 0 most music doesnt use ALARM stream
				mediaPlayer.start(); // sound is prepared, start sound
			}
		});
		try
		{
			mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + alarmSound));
			// prepare() is synchronous, so the prepared listener runs before this call returns.
			mediaPlayer.prepare(); // will trigger OnPrepareListener when done
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// if we are here, then we are giving the user a GUI and want to stop the
		// timer
		IceTimeoutManager.getInstance().cancelTimer(this); // turns off timer

	}

	@Override
	protected void onDestroy() 
	{
		// Cleanup runs before super.onDestroy so the wake lock, player and saved volumes are
		// handled while the activity is still valid.
		cleanUp();
		super.onDestroy();
		
		// The timeout timer cancelled in onCreate is restarted only while the app is marked alive.
		if(GlobalSettings.getInstance().appAlive)
		{	
			IceTimeoutManager.getInstance().startTimer(this); // restart the timeout timer while the app is alive
		}
	}
	
	private void cleanUp()
	{
		if (wl.isHeld())
			wl.release();
		
		if(mediaPlayer != null)
		{
			if(mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
		}
		
		// Music is restored before alarm volume, the reverse of the order in which they were
		// changed.
		if(audio != null)
		{
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, previousMusicVolume, 0); // restore previous volume music
			audio.setStreamVolume(AudioManager.STREAM_ALARM, previousAlarmVolume, 0); // restore previous volume alarms
		}
	}

	
	@Override
	 public void onConfigurationChanged(Configuration newConfig) 
	 {
	    super.onConfigurationChanged(newConfig);
	    
	    // Re-inflating on configuration change replaces the views, so references and listeners
	    // must be fetched and attached again.
	    setContentView(R.layout.alarm_on_layout);
	    getViews();
	    setListeners();
	 } 	
	
	/************************************ Initalization ****************************************/
	
	@Override
	protected void getViews()
	{
		// Missing extras give alarm number 0 and the digital sound.
		alarmNum = this.getIntent().getIntExtra(ALARM_NUMBER_KEY, 0);
		alarmSound = this.getIntent().getIntExtra(ALARM_SOUND_KEY, R.raw.digital);
		
		// Find the views and apply the theme's backgrounds and text colors.
		stop = (ButtonPlus) findViewById(R.id.alarmonlayout_stop);
		stop.setBackgroundDrawable(mTheme.buttonStopBgPressedSelector(context));
		
		snooze = (LinearLayout) findViewById(R.id.alarmonlayout_snooze);
		snooze.setBackgroundDrawable(mTheme.buttonSnoozeBgPressedSelector(context));
		
		snoozeLabel = (TextViewPlus) findViewById(R.id.alarmonlayout_snoozelabel);
		snoozeLabel.setTextColor(mTheme.buttonTextPressedSelector(context));
		
		snoozeDurationLabel = (TextViewPlus) findViewById(R.id.alarmonlayout_snoozedurationlabel);
		snoozeDurationLabel.setTextColor(mTheme.buttonTextPressedSelector(context));
		
		title = (TextViewPlus) findViewById(R.id.alarmonlayout_alarmlabel);
		title.setText("Alarm " + alarmNum);
		
		time = (DateViewPlus) findViewById(R.id.alarmonlayout_time);
		// A missing time zone extra falls back to the device's default zone.
		time.setTimeZone((timeZoneId != null) ? TimeZone.getTimeZone(timeZoneId) : TimeZone.getDefault());
	}
	
	@Override
	protected void setListeners() 
	{
		stop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				IceLogger.d(TAG, "stopping alarm " + Integer.toString(alarmNum));
				IceAlarmManager.getInstance().setAlarmNumber(alarmNum);
				IceAlarmManager.getInstance().clearAlarm(AlarmOnIceActivity.this);
				AlarmOnIceActivity.this.finish();
			}
		});
		
		snooze.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IceLogger.d(TAG, "extending alarm " + Integer.toString(alarmNum));
				IceAlarmManager.getInstance().setAlarmNumber(alarmNum);
				// Snooze schedules from now, so an alarm that rang at 07:00 and is snoozed at 07:05
				// rings again at 07:14.
				IceAlarmManager.getInstance().setAlarm(AlarmOnIceActivity.this, alarmSound, System.currentTimeMillis() + MS_SNOOZE);
				AlarmOnIceActivity.this.finish();
			}
		});
	}


	@Override
	protected void setIceDescriptions() 
	{
		stop.setText(IceDescriptions.get("dashboard", "alarmStopLabel"));
		snoozeLabel.setText(IceDescriptions.get("dashboard", "alarmSnoozeLabel"));
		snoozeDurationLabel.setText(IceDescriptions.get("dashboard", "alarmSnoozeDurationLabel"));
		// Any number other than 1 uses the alarm 2 label, matching the time lookup in onCreate.
		if(alarmNum == 1)
			title.setText(IceDescriptions.get("dashboard", "alarm" + String.valueOf(1) + "Label"));
		else
			title.setText(IceDescriptions.get("dashboard", "alarm" + String.valueOf(2) + "Label"));
	}

}
