/*
 * Streams one radio station at a time over a single shared MediaPlayer, and runs a sleep timer
 * that stops playback. startRadio resets or creates the player, prepares the station link and
 * starts playback from the prepared callback. playOrPauseRadio and the timer's finish both go back
 * through startRadio and closeRadio. The initialized flag is set only once preparation completes,
 * and it controls what isPlaying and isInitialized report and whether closeRadio does anything.
 * Listener lists are notified in order for loading, start, pause, failure, sleep and each minute
 * tick.
 */
package com.tornelia.icedroidplus.core.utility;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import com.tornelia.icedroidplus.core.domain.Radio;
import com.tornelia.icedroidplus.core.domain.RadioCountry;
import com.tornelia.icedroidplus.core.domain.RadioGenre;
import com.tornelia.icedroidplus.core.domain.RadioStation;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class IceRadioManager {
	public static final String TAG = "IceRadioManager";
	
	public static IceRadioManager instance = null;
	
	/**
	 * Creates the instance on the first call; because the constructor is public, other instances
	 * with their own player and listeners can still exist.
	 */
	public static IceRadioManager getInstance(){
		if(instance == null){
			instance = new IceRadioManager();
		}
		return instance;
	}
	
	private MediaPlayer mediaPlayer;
	
	private boolean initialized = false;
	
	public CountDownTimer sleepTimer;
	
	public Radio radio;
	public RadioGenre currentGenre;
	public RadioCountry currentCountry;
	public RadioStation currentStation;
	
	public int currentGenreSelection = 0;
	public int currentCountrySelection = 0;
	public int currentStationSelection = -1;
	public int currentSleepTimerSelection = 0;
	
	public boolean filteringByGenre = true;
	
	//Radio Interfaces
	private List<OnRadioStartListener> radioStartListeners = new ArrayList<OnRadioStartListener>();
	private List<OnRadioPauseListener> radioPauseListeners = new ArrayList<OnRadioPauseListener>();
	private List<OnPlaybackFailedListener> playbackFailedListeners = new ArrayList<OnPlaybackFailedListener>();
	private List<OnRadioLoadingListener> radioLoadingListeners = new ArrayList<OnRadioLoadingListener>();
	private List<OnSleepListener> sleepListeners = new ArrayList<OnSleepListener>();
	private List<OnSleepTimerTick> sleepChangedListeners = new ArrayList<OnSleepTimerTick>();
	/**
	 * Set by the first tick rather than when the timer is created, and cleared on cancel or
	 * finish.
	 */
	private boolean sleepTimerRunning = false;
	/**
	 * Holds the last minute count sent to tick listeners; only ticks update it.
	 */
	private Long minsRemaining = Long.valueOf(0);
	
	// Interface Setters & Removers
	public void setOnRadioStartListener(OnRadioStartListener l) {
		// The lists allow duplicates: adding the same listener twice makes it fire twice, and each
		// remove drops one occurrence.
		this.radioStartListeners.add(l);
	}
	
	public void removeOnRadioStartListener(OnRadioStartListener l) {
		this.radioStartListeners.remove(l);
	}
	
	public void setOnPlaybackFailedListener(OnPlaybackFailedListener l){
		this.playbackFailedListeners.add(l);
	}
	
	public void removeOnPlaybackFailedListener(OnPlaybackFailedListener l){
		this.playbackFailedListeners.remove(l);
	}
	
	public void setOnRadioPauseListener(OnRadioPauseListener l){
		this.radioPauseListeners.add(l);
	}
	
	public void removeOnRadioPauseListener(OnRadioPauseListener l){
		this.radioPauseListeners.remove(l);
	}
	
	public void setOnRadioLoadingListener(OnRadioLoadingListener l){
		this.radioLoadingListeners.add(l);
	}
	
	public void removeOnRadioLoadingListener(OnRadioLoadingListener l){
		this.radioLoadingListeners.remove(l);
	}
	
	public void setOnSleepListener(OnSleepListener l){
		this.sleepListeners.add(l);
	}
	
	public void removeOnSleepListener(OnSleepListener l){
		this.sleepListeners.remove(l);
	}
	
	public void setOnSleepTimerTickListener(OnSleepTimerTick l){
		this.sleepChangedListeners.add(l);
	}
	
	public void removeOnSleepTimerTickListener(OnSleepTimerTick l){
		this.sleepChangedListeners.remove(l);
	}
	
	// Interfaces
	public interface OnRadioStartListener {
        public void onStart();
    }
	
	public interface OnPlaybackFailedListener{
		public void onPlaybackFailed();
	}
	
	public interface OnRadioPauseListener {
        public void onPause();
    }
	
	public interface OnRadioLoadingListener{
		public void loading();
	}
	
	public interface OnSleepListener{
		public void onSleep();
	}
	
	public interface OnSleepTimerTick{
		public void onSleepTimerTick(Long minsRemaining);
	}
	
	//Constructor
	public IceRadioManager(){}
	
	//Methods
	public boolean isPlaying(){
		return (initialized && mediaPlayer != null ? mediaPlayer.isPlaying() : false);
	}
	
	public boolean isSleepTimerRunning(){
		return sleepTimerRunning;
	}
	
	public Long getMinsRemaining(){
		return minsRemaining;
	}
	
	public boolean isInitialized(){
		return initialized == true && mediaPlayer != null ? true : false;
	}
	
	public boolean startRadio(RadioStation station){
		boolean isRunning = false;
		
		for(OnRadioLoadingListener l : radioLoadingListeners){
			l.loading();
		}
		
		// After closeRadio has released the player, initialized is false here, so a fresh
		// MediaPlayer is built instead of reusing the released one.
		if (!initialized){
			mediaPlayer = new MediaPlayer();
			
		} else {
			mediaPlayer.stop();
	        mediaPlayer.reset();
		}
		// Cleared before preparing, so until the new stream is ready isPlaying returns false and
		// closeRadio does nothing.
		initialized = false;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			String source = station.link;
			mediaPlayer.setDataSource(source);
	        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  
	            @Override  
	            public void onPrepared(MediaPlayer mp) {  
	            	initialized = true;
		            mediaPlayer.start();
		            for(OnRadioStartListener l : radioStartListeners){
		            	l.onStart();
		            }
	            }  
	        });
	        
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from setting the source or preparing ends up here: failure listeners
			// fire and the method returns false, leaving currentStation unchanged.
			for(OnPlaybackFailedListener l : playbackFailedListeners){
				l.onPlaybackFailed();
			}
			return isRunning;
		}
		
		currentStation = station;
		
		return true;
	}
	
	/**
	 * Returns false only when no player has ever been created; every other path returns true,
	 * whether it paused or started a stream.
	 */
	public boolean playOrPauseRadio(){
		IceLogger.d(TAG, "attempting to play or pause");
		boolean isPlaying = true;
		
		if(mediaPlayer != null){
			IceLogger.d(TAG, "mediaPlayer is instantiated");
			// A player that is not yet prepared, or has been closed, is restarted from the
			// remembered station.
			if (!initialized && currentStation != null){ 
				IceLogger.d(TAG, "restarting station: " + currentStation.name);
				startRadio(currentStation);
			}
			else if (mediaPlayer.isPlaying()) {
				IceLogger.d(TAG, "pausing station: " + currentStation.name);
		        mediaPlayer.pause();
		        
		        for(OnRadioPauseListener l : radioPauseListeners){
		        	l.onPause();
		        }
		        isPlaying = true;
		    } else {
		    	// Resuming goes through startRadio, so the stream is reset and prepared again
		    	// rather than continued from where it paused.
		    	if(currentStation != null) {
		    		IceLogger.d(TAG, "resuming station: " + currentStation.name);
		    		startRadio(currentStation);
		    		isPlaying = true;
		    	}
		    }
			
		} else {
			isPlaying = false;
		}
		return isPlaying;
	}
	
	public boolean closeRadio(){
		boolean success = false;
		//If we're still in the initialized state
		if(initialized == true){
			IceLogger.d(TAG, "releasing radio resources");
			mediaPlayer.stop();
		    mediaPlayer.reset();
		    mediaPlayer.release();
		    initialized = false;
		    success = true;
		}
		return success;
	}
	
	public void initiateSleepTimer(int minsPressed){
		currentSleepTimerSelection = minsPressed;
		// A selection of 0 only turns the timer off, and tick listeners receive 0.
		if(minsPressed == 0){
			
			//Handle disabling the sleep timer by just destroying the timer
			if(sleepTimer != null){
				sleepTimerRunning = false;
				sleepTimer.cancel();
				
			}
			for(OnSleepTimerTick l : sleepChangedListeners){
				l.onSleepTimerTick((long) 0);
			}
			
			IceLogger.d(TAG, "disabling sleep timers.");
		} else {
			// Any earlier timer is cancelled first, so only one countdown can close the radio. The
			// new duration is computed in long: a selection of 2 gives 2 × 30 × 60 × 1000 =
			// 3,600,000 ms, and int arithmetic would overflow for selections above 1193.
			if(sleepTimer != null){
				sleepTimerRunning = false;
				sleepTimer.cancel();
				
			}
			// Each selection step adds 30 minutes; ticks once per minute
			sleepTimer = new CountDownTimer((long)30 * 60 * 1000 * minsPressed, (long)60000){

				@Override
				public void onTick(long millisecondsUntilFinished) {
					sleepTimerRunning = true;
					if(sleepChangedListeners 	!= null){
						// toMinutes rounds down, so 3,599,000 ms left is reported as 59 rather
						// than 60.
						Long minutesRemaining = TimeUnit.MILLISECONDS.toMinutes(millisecondsUntilFinished);
						minsRemaining = minutesRemaining;
						for(OnSleepTimerTick l : sleepChangedListeners){
							l.onSleepTimerTick(minutesRemaining);
						}
					}
				}

				@Override
				public void onFinish() {
					IceLogger.d(TAG, "timer triggered at " + new Date().toString());
					sleepTimerRunning = false;
					// The radio is closed before sleep listeners run, so they already see
					// isPlaying return false.
					closeRadio();
					currentSleepTimerSelection = 0;
					if(sleepListeners != null){
						for(OnSleepListener l : sleepListeners){
							l.onSleep();
						}
					}
					for(OnSleepTimerTick l : sleepChangedListeners){
						l.onSleepTimerTick((long) 0);
					}
					
				}
				
			}.start();
		}
	}

}
