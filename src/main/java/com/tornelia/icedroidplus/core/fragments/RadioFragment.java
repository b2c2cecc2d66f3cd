/*
 * Drives a radio player screen: it connects the play button, the volume controls and the station
 * and sleep-timer labels to the shared IceRadioManager singleton. loadFragment looks up the views,
 * wires the controls, copies the manager's current state into the labels and then registers six
 * listeners. The manager calls those listeners back, and each one posts its view change through
 * safeRunOnUiThread. Listeners are removed in onDestroy. The volume receiver is registered in
 * onResume and unregistered in onPause and onStop. Choosing a station opens a dialog, and a
 * background thread then downloads the station feed into that dialog.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.Radio;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;

public class RadioFragment extends BaseIceFragment {

	public static final String TAG = "RadioFragment";

	private TextViewPlus filterName;
	private TextViewPlus sleepTimerLabel;
	private TextViewPlus stationName;
	private TextViewPlus sleepTimerMinutesLabel;
	private LinearLayout sleepTimerLabelLayout;
	private TextViewPlus sleepTimerRemainingMinutesLabel;

	private ProgressBar playProgress;
	private SeekBar volume;

	private Button play;
	private Button volumeUp;
	private Button volumeDown;
	private TextViewPlus volumeLabel;

	private AudioManager audioManager;

	/**
	 * Text shown in place of the minutes while no sleep timer is counting down; it stays empty
	 * until setIceDescriptions fills it.
	 */
	private String sleepTimerOffLabel = "";

	// Keeps the volume bar in sync with system volume changes
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	};

	/**
	 * Runs once playback has actually begun: hides the spinner, re-enables play and shows the stop
	 * icon. It then shows the genre or the country, depending on which filter the manager is
	 * using, plus the station name.
	 */
	private IceRadioManager.OnRadioStartListener radioStartListener = new IceRadioManager.OnRadioStartListener() {
		public void onStart() {
			safeRunOnUiThread(new Runnable() {

				@Override
				public void run() {
					playProgress.setVisibility(View.INVISIBLE);
					play.setEnabled(true);
					play.setBackgroundDrawable(mTheme.radioStopButtonSelector(context));

					if (IceRadioManager.getInstance().filteringByGenre) {
						filterName.setText(IceRadioManager.getInstance().currentGenre.genre);
					} else {
						filterName.setText(IceRadioManager.getInstance().currentCountry.country);
					}

					filterName.setVisibility(View.VISIBLE);
					stationName.setText(IceRadioManager.getInstance().currentStation.name);
				}
			});
		}
	};

	private IceRadioManager.OnRadioPauseListener radioPauseListener = new IceRadioManager.OnRadioPauseListener() {
		public void onPause() {
			safeRunOnUiThread(new Runnable() {

				@Override
				public void run() {
					play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
				}
			});
		}
	};

	/**
	 * Undoes what radioLoadingListener did, so the button is usable again and shows the play icon
	 * after a failed start.
	 */
	private IceRadioManager.OnPlaybackFailedListener playbackFailedListener = new IceRadioManager.OnPlaybackFailedListener() {
		public void onPlaybackFailed() {
			safeRunOnUiThread(new Runnable() {

				@Override
				public void run() {
					playProgress.setVisibility(View.INVISIBLE);
					play.setEnabled(true);
					play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
				}
			});
		};
	};

	/**
	 * Disables play while a stream is loading, so repeated taps cannot queue more toggles until
	 * start or failure re-enables it.
	 */
	private IceRadioManager.OnRadioLoadingListener radioLoadingListener = new IceRadioManager.OnRadioLoadingListener() {
		public void loading() {
			safeRunOnUiThread(new Runnable() {

				@Override
				public void run() {
					playProgress.setVisibility(View.VISIBLE);
					play.setEnabled(false);
				}
			});
		}
	};

	private IceRadioManager.OnSleepListener sleepListener = new IceRadioManager.OnSleepListener() {
		public void onSleep() {
			safeRunOnUiThread(new Runnable() {

				@Override
				public void run() {
					play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
				}
			});
		}
	};

	/**
	 * Each tick passes the remaining minutes, which are shown through updateSleepTimerLabel on the
	 * UI thread.
	 */
	private IceRadioManager.OnSleepTimerTick sleepChangedListener = new IceRadioManager.OnSleepTimerTick() {
		public void onSleepTimerTick(final Long minutes) {
			safeRunOnUiThread(new Runnable() {
				public void run() {
					updateSleepTimerLabel(minutes);
				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, R.layout.radio_fragment_layout);
		return view;
	}

	@Override
	public void loadFragment() {
		// Every volume control below works on STREAM_MUSIC, so the bar's range and position match
		// what the manager's playback uses.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		volume = (SeekBar) view.findViewById(R.id.radiofragment_volume);
		volume.setProgressDrawable(mTheme.seekBarSolidBgStyle(context));
		// The max must be set before the progress, because SeekBar clamps progress to the current
		// max; the bar then maps one step to one stream volume unit.
		volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so setProgress calls from the receiver or the dismiss
				// listener also write the volume. They write back the value that was just read, so
				// the level does not change.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});

		volumeUp = (Button) view.findViewById(R.id.radiofragment_volumeup);
		volumeUp.setBackground(mTheme.radioVolumeUpIconDashboard(context));
		volumeUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flags of 0 change the volume without showing the system volume panel; the bar
				// follows through the VOLUME_CHANGED_ACTION receiver.
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
			}
		});

		volumeDown = (Button) view.findViewById(R.id.radiofragment_volumedown);
		volumeDown.setBackground(mTheme.radioVolumeDownIconDashboard(context));
		volumeDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
			}
		});

		volumeLabel = (TextViewPlus) view.findViewById(R.id.radiofragment_volumelabel);

		play = (Button) view.findViewById(R.id.radiofragment_play);
		play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
		play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The station check and playOrPauseRadio run on the thread pool, off the UI
				// thread. launchStations shows a dialog, so it is posted back to the UI thread.
				new AsyncTask<Object, Object, Boolean>() {
					@Override
					protected Boolean doInBackground(Object... params) {
						if (IceRadioManager.getInstance().currentStation == null) {
							safeRunOnUiThread(new Runnable() {
								@Override
								public void run() {
									launchStations();
								}
							});
						} else {
							IceRadioManager.getInstance().playOrPauseRadio();
						}
						return true;
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		playProgress = (ProgressBar) view.findViewById(R.id.radiofragment_playprogress);

		filterName = (TextViewPlus) view.findViewById(R.id.radiofragment_genre);
		stationName = (TextViewPlus) view.findViewById(R.id.radiofragment_stationname);
		stationName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchStations();
			}
		});
		// The same state copy is done again in setIceDescriptions, which first overwrites these
		// labels with placeholder text.
		if (IceRadioManager.getInstance().currentStation != null) {
			if (IceRadioManager.getInstance().filteringByGenre) {
				filterName.setText(IceRadioManager.getInstance().currentGenre.genre);
				filterName.setVisibility(View.VISIBLE);
			} else {
				filterName.setText(IceRadioManager.getInstance().currentCountry.country);
				filterName.setVisibility(View.VISIBLE);
			}
			stationName.setText(IceRadioManager.getInstance().currentStation.name);
		} else {
			filterName.setVisibility(View.GONE);
		}

		sleepTimerLabel = (TextViewPlus) view.findViewById(R.id.radiofragment_timerlabel);
		sleepTimerRemainingMinutesLabel = (TextViewPlus) view.findViewById(R.id.radiofragment_timerremainingminutes);
		sleepTimerMinutesLabel = (TextViewPlus) view.findViewById(R.id.radiofragment_timerminuteslabel);
		sleepTimerLabelLayout = (LinearLayout) view.findViewById(R.id.radiofragment_timerlabellayout);
		sleepTimerLabelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchStations();
            }
        });

		// Picks the starting icon from the manager's current state, because no start or pause
		// callback fires for playback that was already running.
		if (!IceRadioManager.getInstance().isPlaying()) {
			play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
		} else {
			play.setBackgroundDrawable(mTheme.radioStopButtonSelector(context));
		}

		// A stored true flag makes this load toggle playback once; the flag is reset at once so
		// later loads do not toggle again.
		boolean status = IceCache.get(getActivity(), "radio_status", false);
		if (status) {
			IceRadioManager.getInstance().playOrPauseRadio();
			IceCache.put(getActivity(), "radio_status", false);
		}

		// Registered last, after every view field the callbacks touch has been assigned.
		IceRadioManager.getInstance().setOnRadioStartListener(radioStartListener);
		IceRadioManager.getInstance().setOnRadioPauseListener(radioPauseListener);
		IceRadioManager.getInstance().setOnPlaybackFailedListener(playbackFailedListener);
		IceRadioManager.getInstance().setOnRadioLoadingListener(radioLoadingListener);
		IceRadioManager.getInstance().setOnSleepListener(sleepListener);
		IceRadioManager.getInstance().setOnSleepTimerTickListener(sleepChangedListener);
	}

	@Override
	protected void setIceDescriptions() {
		volumeLabel.setText(IceDescriptions.get("dashboard", "radioVolumeLabel"));
		filterName.setText(IceDescriptions.get("dashboard", "radioUnsetFilterLabel"));
		stationName.setText(IceDescriptions.get("dashboard", "radioUnsetStationLabel"));
		sleepTimerLabel.setText(IceDescriptions.get("dashboard", "radioSleepTimerLabel") + " :");
		sleepTimerMinutesLabel.setText(IceDescriptions.get("dashboard", "dashboardMinutesLabel"));
		// Must be assigned before updateSleepTimerLabel runs, or the off state would show an empty
		// label.
		sleepTimerOffLabel = IceDescriptions.get("dashboard", "radioSleepTimerOffLabel");
		updateSleepTimerLabel(IceRadioManager.getInstance().getMinsRemaining());

		if (IceRadioManager.getInstance().currentStation != null) {
			if (IceRadioManager.getInstance().filteringByGenre) {
				filterName.setText(IceRadioManager.getInstance().currentGenre.genre);
				filterName.setVisibility(View.VISIBLE);
			} else {
				filterName.setText(IceRadioManager.getInstance().currentCountry.country);
				filterName.setVisibility(View.VISIBLE);
			}
			stationName.setText(IceRadioManager.getInstance().currentStation.name);
		} else {
			filterName.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the number only when the manager reports a running timer and more than zero minutes
	 * remain. For example, 12 with a running timer shows "12" plus the minutes label, while 0
	 * hides the minutes label and shows the off text.
	 */
	private void updateSleepTimerLabel(Long minutesRemaining) {
		if (IceRadioManager.getInstance().isSleepTimerRunning() && minutesRemaining > 0) {
			sleepTimerRemainingMinutesLabel.setText(String.valueOf(minutesRemaining));
			sleepTimerMinutesLabel.setVisibility(View.VISIBLE);
		} else {
			sleepTimerMinutesLabel.setVisibility(View.GONE);
			sleepTimerRemainingMinutesLabel.setText(sleepTimerOffLabel);
		}
	}

	/**
	 * The dialog is shown at once with no data. The feed is fetched afterwards on a plain thread
	 * and passed to the dialog only if it can still be found by its tag.
	 */
	private void launchStations() {
		RadioStationDialogFragment newFragment = new RadioStationDialogFragment();
		
		newFragment.setOnRadioStationDialogFragmentDismissListener(
				new RadioStationDialogFragment.OnRadioStationDialogFragmentDismissListener() {

					@Override
					public void onDismiss() {
						// Re-reads the stream volume after the dialog closes; the null check keeps
						// this from touching a bar that was never assigned.
						if (volume != null) {
							volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
						}
					}
				});
		
		newFragment.show(getFragmentManager(), "RadioStationDialogFragment");

		new Thread(new Runnable() {

			@Override
			public void run() {
				final ServiceResponse response = Utility.get(GlobalSettings.getInstance().feedsUrl
						+ "radio/radio.json");
				if (response.success()) {
					final Radio radio = Radio.parseJson(response.mResponse);
					safeRunOnUiThread(new Runnable() {

						@Override
						public void run() {
							// load stations
							getFragmentManager().beginTransaction();
							// The tag must match the one passed to show above. If the dialog was
							// dismissed before the feed arrived, the lookup returns null and the
							// parsed radio is dropped.
							RadioStationDialogFragment stationList = (RadioStationDialogFragment) getFragmentManager()
									.findFragmentByTag("RadioStationDialogFragment");
							if (stationList != null) {
								stationList.setRadio(radio);
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Throws if the receiver is not registered, for example when onStop runs after onPause
			// has already unregistered it; the catch logs that and lets the lifecycle go on.
			getActivity().unregisterReceiver(broadcastReceiver);
		} catch (Exception ex) {
			IceLogger.e(TAG, "error on volume receiver unregistration");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			getActivity().registerReceiver(broadcastReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
		} catch (Exception ex) {
			IceLogger.e(TAG, "error on volume receiver registration");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			getActivity().unregisterReceiver(broadcastReceiver);
		} catch (Exception ex) {
			IceLogger.e(TAG, "error on volume receiver unregistration");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The manager is a singleton, so the listeners are removed here; otherwise it would keep
		// calling into this fragment's views after the fragment is destroyed.
		IceRadioManager.getInstance().removeOnRadioStartListener(radioStartListener);
		IceRadioManager.getInstance().removeOnRadioPauseListener(radioPauseListener);
		IceRadioManager.getInstance().removeOnPlaybackFailedListener(playbackFailedListener);
		IceRadioManager.getInstance().removeOnRadioLoadingListener(radioLoadingListener);
		IceRadioManager.getInstance().removeOnSleepListener(sleepListener);
		IceRadioManager.getInstance().removeOnSleepTimerTickListener(sleepChangedListener);
	}
}
