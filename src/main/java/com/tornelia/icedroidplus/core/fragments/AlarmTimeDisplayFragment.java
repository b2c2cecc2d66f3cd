/*
 * Dashboard panel showing a live clock, the date, and the on/off state and time of two alarms.
 * Tapping an alarm icon sets IceAlarmManager's alarm number to 1 or 2 and then opens
 * AlarmSettingDialogFragment, which reads that number to decide which alarm it edits. The fragment
 * registers as the manager's alarm-set listener, so a saved alarm redraws both alarm rows.
 * updateAlarmDisplay reads status and time from IceCache and prints times with the format field,
 * which updateTimeDisplay chooses from the 24-hour setting.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.tornelia.android.widget.DateViewPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceAlarmManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.SimpleDateFormat;

public class AlarmTimeDisplayFragment extends BaseIceFragment {

	public static final String TAG = "AlarmTimeDisplayFragment";
	private DateViewPlus timeDisplay;
	private DateViewPlus dateDisplay;
	private TextViewPlus alarmLabel1;
	private TextViewPlus alarmLabel2;
	private TextViewPlus alarmTimeLabel1;
	private TextViewPlus alarmTimeLabel2;
	private ImageView alarmImageButton1;
	private ImageView alarmImageButton2;
	/**
	 * Cached copies of the stored alarm state, re-read on each updateAlarmDisplay call.
	 */
	private boolean alarmStatus1, alarmStatus2;
	private long alarmTime1, alarmTime2;
	/**
	 * Pattern used to print alarm times; it is reassigned whenever updateTimeDisplay runs.
	 */
	private SimpleDateFormat format;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, R.layout.alarmtime_fragment_layout);
		return this.view;
	}

	@Override
	public void loadFragment() {
		this.timeDisplay = (DateViewPlus) ButterKnife.findById(view, R.id.timealarmlayout_timedisplay);
		this.dateDisplay = (DateViewPlus) ButterKnife.findById(view, R.id.timealarmlayout_datedisplay);
		this.alarmLabel1 = (TextViewPlus) ButterKnife.findById(view, R.id.timealarmlayout_alarm1labeltextview);
		this.alarmLabel2 = (TextViewPlus) ButterKnife.findById(view, R.id.timealarmlayout_alarm2labeltextview);
		this.alarmTimeLabel1 = (TextViewPlus) ButterKnife.findById(view, R.id.timealarmlayout_alarm1valuetextview);
		this.alarmTimeLabel2 = (TextViewPlus) ButterKnife.findById(view, R.id.timealarmlayout_alarm2valuetextview);

		this.alarmImageButton1 = (ImageView) ButterKnife.findById(view, R.id.timealarmlayout_alarmicon1);
		this.alarmImageButton1.setBackgroundDrawable(this.mTheme.alarmIconSelector(context));
		this.alarmImageButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The alarm number must be set before the dialog is created, because the dialog's
				// loadFragment reads it to pick its title and cache keys.
				IceAlarmManager.getInstance().setAlarmNumber(1);
				new AlarmSettingDialogFragment().show(getFragmentManager(), AlarmSettingDialogFragment.TAG);
			}
		});
		this.alarmImageButton2 = (ImageView) ButterKnife.findById(view, R.id.timealarmlayout_alarmicon2);
		this.alarmImageButton2.setBackgroundDrawable(this.mTheme.alarmIconSelector(context));
		this.alarmImageButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IceAlarmManager.getInstance().setAlarmNumber(2);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// For the second alarm, any dialog already shown under the same tag is removed in
				// the same transaction that shows the new one.
				Fragment prev = getFragmentManager().findFragmentByTag(AlarmSettingDialogFragment.TAG);
				if (prev != null) {
					ft.remove(prev);
				}
				// Adding to the back stack lets the back key reverse this transaction.
				ft.addToBackStack(null);
				new AlarmSettingDialogFragment().show(ft, AlarmSettingDialogFragment.TAG);
			}
		});

		// Updating alarm data to activity when complete
		IceAlarmManager.getInstance().setOnAlarmSetListener(new IceAlarmManager.OnAlarmSetListener() {

			@Override
			public void alarmSet(int alarmNumber) {
				updateAlarmDisplay();
			}
		});

		// Applies the current 12/24-hour setting to the clock and alarm labels once the views
		// exist.
		updateTimeDisplay(GlobalSettings.getInstance().is24Hour());
	}

	@Override
	public void setIceDescriptions() {
		alarmLabel1.setText(IceDescriptions.get("dashboard", "alarm1Label"));
		alarmLabel2.setText(IceDescriptions.get("dashboard", "alarm2Label"));
		// Re-running updateTimeDisplay here also reprints the alarm times after the labels change.
		updateTimeDisplay(GlobalSettings.getInstance().is24Hour());
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAlarmDisplay();
	}

	public void updateTimeDisplay(boolean use24Hour) {
		if (use24Hour) {
			// The alarm pattern "h:mm a" has a space before the AM/PM marker, while the clock uses
			// "h:mma" without one. The date pattern is the same in both modes.
			format = IceCalendarManager.getSimpleDateFormat("H:mm");
			timeDisplay.setDateString("H:mm");
			dateDisplay.setDateString("EEE, MMM dd yyyy");
		} else {
			format = IceCalendarManager.getSimpleDateFormat("h:mm a");
			timeDisplay.setDateString("h:mma");
			dateDisplay.setDateString("EEE, MMM dd yyyy");
		}
		// Redraws the clock and date immediately with the new patterns, then reprints the alarm
		// times in the new format.
		timeDisplay.updateClock();
		dateDisplay.updateClock();
		updateAlarmDisplay();
	}

	private void updateAlarmDisplay() {
		// Does nothing while the fragment is not attached to an activity, such as when the
		// manager's listener fires after the fragment is gone.
		if (getActivity() != null) {
			// Check alarm
			alarmStatus1 = IceCache.get(context, "AlarmStatus1", false);
			alarmStatus2 = IceCache.get(context, "AlarmStatus2", false);
			alarmTime1 = IceCache.get(context, "AlarmMSTime1", 0l);
			alarmTime2 = IceCache.get(context, "AlarmMSTime2", 0l);
			if (alarmStatus1) {
				IceLogger.d(TAG, "Alarm 1 status is true");
				alarmImageButton1.setActivated(true);
			} else {
				alarmImageButton1.setActivated(false);
			}

			if (alarmStatus2) {
				IceLogger.d(TAG, "Alarm 2 status is true");
				alarmImageButton2.setActivated(true);
			} else {
				alarmImageButton2.setActivated(false);
			}

			// A stored time of 0 shows the unset label; any other value is printed in the current
			// format, for example "7:30 PM" in 12-hour mode.
			if (alarmTime1 == 0) {
				IceLogger.d(TAG, "Alarm1 is 0");
				alarmTimeLabel1.setText(IceDescriptions.get("dashboard", "alarmUnsetLabel"));
			} else {
				alarmTimeLabel1.setText(IceCalendarManager.printDateTimeForDisplay(
					IceCalendarManager.getInstance().withMillis(alarmTime1), format));
			}
			if (alarmTime2 == 0) {
				IceLogger.d(TAG, "Alarm2 is 0");
				alarmTimeLabel2.setText(IceDescriptions.get("dashboard", "alarmUnsetLabel"));
			} else {
				alarmTimeLabel2.setText(IceCalendarManager.printDateTimeForDisplay(
					IceCalendarManager.getInstance().withMillis(alarmTime2), format));
			}
		}
	}

}
