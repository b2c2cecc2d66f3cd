/*
 * Plays a video from a URL passed in the arguments inside a themed dialog. The dialog has a
 * play/pause button, a read-only progress bar, an elapsed-time label, a replay overlay and a close
 * button. onCreate reads the arguments and loadFragment wires the VideoView listeners and buttons.
 * Once the player is prepared, an AsyncProgressUpdate task starts playback and polls the position
 * to drive the bar and the label, and a bar value of 100 tells the play button and the replay
 * overlay that playback has finished. For a welcome video, preparation also caches the watched
 * video and user and reports them to the server on a separate thread.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "VideoDialogFragment";

    /**
     * Keeps error dialogs from stacking: the error listener shows one only while this is false,
     * then sets it.
     */
    private boolean errorDialogShown;

    private TextViewPlus currentTime;
    private VideoView video;
    private Button play;
    private SeekBar progress;
    private LinearLayout restart;
    private ProgressBar loadingProgress;
    private ImageButton close;
    /**
     * Read from the "isWelcomeVideo" argument; when true, preparing the player triggers
     * recordVideoWatched.
     */
    private boolean isWelcomevideo;

	private String videoUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Both values keep their defaults, false and null, when the fragment was created
            // without arguments.
            isWelcomevideo = getArguments().getBoolean("isWelcomeVideo");
            videoUrl = getArguments().getString("url");
	        IceLogger.d(TAG, "playing: " + videoUrl);
        }
    }

    @Override
    protected void setIceDescriptions() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.video_dialog_fragment_layout);

        // The transparent window background means only the layout's own themed drawables are drawn
        // around the dialog content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.videodialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        view.findViewById(R.id.videodialog_restartbutton).setBackgroundDrawable(mTheme.iconVideoReplay(context));

        progress = (SeekBar) view.findViewById(R.id.videodialog_progress);
        progress.setProgressDrawable(mTheme.seekBarSolidBgStyle(context));
        // The bar is disabled and capped at 100, so it only shows the percentage that
        // AsyncProgressUpdate publishes and cannot be dragged to seek.
        progress.setEnabled(false);
        progress.setProgress(0);
        progress.setMax(100);

        loadingProgress = (ProgressBar) view.findViewById(R.id.videodialog_loadingprogress);

        video = (VideoView) view.findViewById(R.id.videodialog_video);
        video.setVideoURI(Uri.parse(videoUrl));
        // These listeners read play and restart, which are looked up further down this method, so
        // those lookups must stay in loadFragment.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback does not start here; the polling task starts the video itself and keeps
                // it hidden behind the loading spinner until real progress arrives.
                new AsyncProgressUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                play.setBackgroundDrawable(mTheme.iconVideoStop(context));

                if (isWelcomevideo)
	                recordVideoWatched();
            }
        });

        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener for it.
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (!errorDialogShown) {
                    final IceDialog iceDialog = new IceDialog(getActivity());
                    iceDialog.setMessage(IceDescriptions.get("video", "noSupportText"));
                    iceDialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
                    iceDialog.setGrayButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            iceDialog.dismiss();
                            dismiss();
                        }
                    });

                    iceDialog.show();
                    errorDialogShown = true;
                }

                return true;
            }
        });

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Setting 100 ends the polling loop and routes the next play tap through the
                // restart overlay instead of a plain start.
                progress.setProgress(100);
                play.setBackgroundDrawable(mTheme.iconVideoPlay(context));

                restart.setVisibility(View.VISIBLE);
                restart.animate().alpha(1);
            }
        });

        play = (Button) view.findViewById(R.id.videodialog_play);
        play.setBackgroundDrawable(mTheme.iconVideoPlay(context));

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The polling task keeps running while playback is paused, because progress stays
                // below 100, so the bar moves again after start.
                if (video.isPlaying()) {
                    play.setBackgroundDrawable(mTheme.iconVideoPlay(context));
                    video.pause();
                }
                else {
                    // At 100 the video has finished, so the tap goes through restart, which resets
                    // the bar and starts a fresh polling task.
                    if (progress.getProgress() == 100)
                        restart.performClick();
                    else {
                        play.setBackgroundDrawable(mTheme.iconVideoStop(context));
                        video.start();
                    }
                }
            }
        });

        restart = (LinearLayout) view.findViewById(R.id.videodialog_restart);
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is reset to 0 before the new task starts; otherwise that task's loop
                // would break at once on the old value of 100.
                progress.setProgress(0);
                new AsyncProgressUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                play.setBackgroundDrawable(mTheme.iconVideoStop(context));

                restart.setVisibility(View.GONE);
                // Alpha goes back to 0 so the completion listener's fade-in starts from
                // transparent again.
                restart.setAlpha(0);
            }
        });

        currentTime = (TextViewPlus) view.findViewById(R.id.videodialog_currenttime);

        close = (ImageButton) view.findViewById(R.id.videodialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

	/**
	 * Caches the video and guest user ids, then posts videoId, userId and languageId as JSON to
	 * PlayVideo under GlobalSettings.icsUrl. The post runs on a new thread, so the network call
	 * stays off the UI thread.
	 */
	private void recordVideoWatched() {
		IceCache.put(context, "welcomeVideoID", GuestUserInfo.getInstance().homeVideoId);
		IceCache.put(context, "welcomeVideoUser", GuestUserInfo.getInstance().guestUserId);

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONBuilder builder = new JSONBuilder();

				builder.addField("videoId", GuestUserInfo.getInstance().homeVideoId);
				builder.addField("userId", GuestUserInfo.getInstance().guestUserId);
				builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

				Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/PlayVideo", builder.toString());
			}
		}).start();
	}

    /**
     * Starts playback and reports progress. Each run begins with the video hidden and the spinner
     * showing, and a new instance starts on each preparation or restart.
     */
    private class AsyncProgressUpdate extends AsyncTask<Void, Integer, Void> {

        int duration = 0;
        int current = 0;

        @Override
        protected void onPreExecute() {
            video.setAlpha(0);
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            video.start();

            // Poll the player and publish percentage and position until playback reaches the end
            do {
                try {
                    // Each pass takes the percentage with integer division, e.g. 45000 ms of a
                    // 90000 ms video gives 4500000 / 90000 = 50. A zero duration throws
                    // ArithmeticException, which the catch logs before polling again.
                    duration = video.getDuration();
                    current = video.getCurrentPosition();

                    publishProgress(current * 100 / duration, current);

                    // Polling stops once the bar shows 100, whether a published percentage or the
                    // completion listener set it; the loop also ends if duration goes below zero.
                    if (progress.getProgress() >= 100)
                        break;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } while(progress.getProgress() <= 100 && duration > -1);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The video stays hidden and the spinner visible until a percentage strictly between 0
            // and 100 arrives, so the picture appears only once playback has advanced.
            if (values[0] > 0 && values[0] < 100) {
                video.setAlpha(1);
                loadingProgress.setVisibility(View.GONE);
            }

            progress.setProgress(values[0]);

            // The position in milliseconds is formatted as a time from the epoch in UTC, so no
            // local offset is added, e.g. 75000 ms prints "1:15".
            Date currentDate = new Date(values[1]);
            SimpleDateFormat format = new SimpleDateFormat("m:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            currentTime.setText(format.format(currentDate));
        }
    }
}
