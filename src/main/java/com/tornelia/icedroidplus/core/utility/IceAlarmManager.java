package com.tornelia.icedroidplus.core.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.AlarmOnIceActivity;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The IceAlarmManager class is a class that is meant to be used as a wrapper for setting alarms
 * on the user's device.
 * <p/>
 * Make sure that setAlarmNumber is called with the expected alarm number before attempting to
 * set the alarm.
 */
public class IceAlarmManager {
    public static final String TAG = "IceAlarmManager";
    private static IceAlarmManager instance;
    /**
     * The preview plays for 10,000 ms.
     */
    private static long PREVIEW_LENGTH = 10 * 1000; // 10 seconds
    public int alarmNumber;
    public String alarmTimeKey;
    public String alarmSoundKey;
    private int previousMusicVolume = -1;
    private int previousAlarmVolume = -1;
    private MediaPlayer mediaPlayer;
    private Timer timer;
    private int alarmIdentifier;
    private String alarmStatusKey;
    private int maxVolume;
    private AudioManager audio;
    private OnAlarmSetListener alarmSetListener;

    /**
     * Retrieves an instance of the IceAlarmManager class.
     *
     * @return An instance of the IceAlarmManager class.
     */
    public static IceAlarmManager getInstance() {
        if (instance == null) {
            instance = new IceAlarmManager();
        }

        return instance;
    }

    /**
     * Sets an alarm for the alarm number specified previously and stores information about the alarm
     * that was set using the keys provide.
     *
     * @param context     The Android context through which the alarm set Intent is to be broadcast.
     * @param alarmSound  The alarm sound resource ID.
     * @param triggerTime The time, in milliseconds since the epoch, when the alarm should alert.
     */
    public void setAlarm(Context context, int alarmSound, long triggerTime) {
        // Get an instance of the general preferences.
        SharedPreferences cache = context.getSharedPreferences(context.getString(R.string.general_preferences),
                Context.MODE_PRIVATE);

        IceLogger.d(TAG, "Setting alarm");
        Intent myIntent = new Intent(context, AlarmOnIceActivity.class);
        myIntent.putExtra("AlarmNumKey", alarmNumber);
        myIntent.putExtra("AlarmSoundKey", alarmSound);
        myIntent.putExtra("timeZone", IceCalendarManager.getTimeZone().getID());
        myIntent.putExtra("locale", PropertyLanguage.getInstance().findById(PropertyLanguage.getInstance().getLanguageId(context)).mCode);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Matching uses the
        // request code and the Intent's component and flags; extras are ignored.
        PendingIntent existingAlarmIntent = PendingIntent.getActivity(context, alarmIdentifier, myIntent, PendingIntent.FLAG_NO_CREATE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cleaning prior alarms to guarantee proper reference.
        if (existingAlarmIntent != null) {
            IceLogger.d(TAG, "Pending intent exists");
            am.cancel(existingAlarmIntent);
            existingAlarmIntent.cancel();
            IceCache.remove(context, alarmTimeKey);
        } else {
            IceLogger.d(TAG, "Pending intent didn't exist");
        }

        IceLogger.d(TAG, "Storing time: " + triggerTime + ", " + new Date(triggerTime).toString());
        IceLogger.d(TAG, "Storing sound: " + Integer.toHexString(alarmSound));

        // Store the alarm time and sound.
        IceCache.put(context, alarmTimeKey, triggerTime);
        IceCache.put(context, alarmStatusKey, true);
        IceCache.put(context, alarmSoundKey, alarmSound);

        // Create a new alarm.
        PendingIntent newAlarmIntent = PendingIntent.getActivity(context, alarmIdentifier, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Since API 19, set() may deliver
        // the alarm late.
        am.set(AlarmManager.RTC_WAKEUP, triggerTime, newAlarmIntent);

        if (alarmSetListener != null) {
            alarmSetListener.alarmSet(alarmNumber);
        }
    }

    public boolean checkAlarmExists(Context context, long tm) {
        // Get an instance of the general preferences.
        SharedPreferences cache = context.getSharedPreferences(context.getString(R.string.general_preferences),
                Context.MODE_PRIVATE);

        // Looks up the other alarm's stored time. When alarm 1 is active it checks alarm 2's key,
        // and the reverse, so a true result means the other alarm already uses time tm.
        String key = alarmNumber == 1 ? "AlarmMSTime2" : "AlarmMSTime1";
        return tm == IceCache.get(context, key, (long) 0);
    }

    /**
     * Clears an alarm for the alarm number specified previously and frees up the storage of
     * information about the alarm that we had stored.
     */
    public void clearAlarm(Context context) {
        IceLogger.d(TAG, "Clearing alarm");

        Intent myIntent = new Intent(context, AlarmOnIceActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This Intent has no extras but still matches the one built in setAlarm, because extras
        // are ignored when PendingIntents are matched.
        PendingIntent existingAlarmIntent = PendingIntent.getActivity(context, alarmIdentifier, myIntent, PendingIntent.FLAG_NO_CREATE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cleaning prior alarms to guarantee proper reference.
        if (existingAlarmIntent != null) {
            IceLogger.d(TAG, "Pending intent exists");
            am.cancel(existingAlarmIntent);
            existingAlarmIntent.cancel();
            IceCache.remove(context, alarmTimeKey);
        } else {
            IceLogger.d(TAG, "Pending intent didn't exist");
        }

        // Mark the alarm as inactive and drop its stored time and sound.
        IceCache.put(context, alarmStatusKey, false);
        IceCache.remove(context, alarmTimeKey);
        IceCache.remove(context, alarmSoundKey);

        if (alarmSetListener != null) {
            alarmSetListener.alarmSet(alarmNumber);
        }
    }

    /**
     * Establishes the current alarm we're working on.
     *
     * @param alarmNum The number of the alarm to work on (1, or any other value for alarm 2).
     */
    public void setAlarmNumber(int alarmNum) {
        alarmNumber = alarmNum;

        if (alarmNum == 1) {
            IceLogger.d(TAG, "Working on alarm 1");
            // These values are the PendingIntent request codes that keep the two alarms apart. If
            // they change, alarms that are already set can no longer be found or cancelled.
            alarmIdentifier = -1149394566;
            alarmTimeKey = "AlarmMSTime1";
            alarmStatusKey = "AlarmStatus1";
            alarmSoundKey = "AlarmSound1";
        } else {
            IceLogger.d(TAG, "Working on alarm 2");
            alarmIdentifier = -1088086862;
            alarmTimeKey = "AlarmMSTime2";
            alarmStatusKey = "AlarmStatus2";
            alarmSoundKey = "AlarmSound2";
        }
    }

    /**
     * Sets a listener for receiving callbacks when an alarm is set or cleared.
     *
     * @param l The listener to receive callbacks on.
     */
    public void setOnAlarmSetListener(OnAlarmSetListener l) {
        this.alarmSetListener = l;
    }

    /**
     * Allows the user to preview the alarm sound selected.
     *
     * @param context The context invoking the preview.
     * @param sound   The resource ID of the alarm sound that should be previewed.
     */
    public void previewAlarm(final Context context, int sound) {
        // Get the audio manager service.
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The -1 sentinel means only the volumes from before the first preview are saved, so
        // back-to-back previews never save the raised volume.
        if (previousMusicVolume == -1) {
            previousMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        if (previousAlarmVolume == -1) {
            previousAlarmVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                // During the preview the alarm stream is set to its maximum and music is muted.
                // stopPreview restores both.
                audio.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                mediaPlayer.start();
            }
        });

        try {
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + sound));
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setup timer to stop preview.
        if (timer == null) {
            timer = new Timer();
        } else {
            // A cancelled Timer cannot schedule again, so a new one is created and any earlier
            // pending stop is dropped.
            timer.cancel();
            timer = new Timer();
        }

        // Stop playing the sound after the specified time has passed.
        Date now = new Date();
        Date delayTime = new Date(now.getTime() + PREVIEW_LENGTH);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the main thread.
                stopPreview(context);
            }
        }, delayTime);
    }

    /**
     * Stops an alarm preview that was triggered previously.
     *
     * @param context The context used by the class that called previewAlarm.  Used to get the AudioManager.
     */
    public void stopPreview(Context context) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            // Setting this to null makes a second stopPreview call skip the player.
            mediaPlayer = null;
        }

        if (timer != null) {
            timer.cancel();
        }

        if (previousMusicVolume != -1) {
            // Set the volume back to what it was before the alarm preview started.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, previousMusicVolume, 0);
            // Goes back to the -1 sentinel so the next preview saves the current volume again.
            previousMusicVolume = -1;
        }

        if (previousAlarmVolume != -1) {
            audio.setStreamVolume(AudioManager.STREAM_ALARM, previousAlarmVolume, 0);
            previousAlarmVolume = -1;
        }
    }

    public interface OnAlarmSetListener {
        public void alarmSet(int mNum);
    }
}
