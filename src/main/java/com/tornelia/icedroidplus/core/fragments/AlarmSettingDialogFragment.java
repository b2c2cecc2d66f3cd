/*
 * Dialog for editing one of the alarms held by the IceAlarmManager singleton, with a time picker,
 * a sound list, 12/24-hour buttons and save, clear and close buttons. loadFragment reads the
 * manager's current alarm number and its cache keys, seeds the picker and list from IceCache, and
 * installs listeners that keep the timeMillis and soundChoice fields current. Nothing is stored
 * until the save button passes those two fields to setAlarm. Every button stops any sound preview
 * before acting, and setIceDescriptions relies on views that loadFragment looks up, so
 * loadFragment must run first.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.tornelia.android.widget.AlarmTimePicker;
import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.AlarmSoundAdapter;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceAlarmManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class AlarmSettingDialogFragment extends BaseIceDialogFragment {

	public static final String TAG = "AlarmSettingDialogFragment";
	/**
	 * List position i plays ALARM_SOUNDS[i], and the labels added in loadFragment use the same
	 * order. Adding or reordering a sound means changing both together.
	 */
	private static final int[] ALARM_SOUNDS =
		{ R.raw.ambient, R.raw.birds, R.raw.chill_out, R.raw.digital, R.raw.drums,
			R.raw.guitar, R.raw.ocean_waves, R.raw.piano, R.raw.red_alert, R.raw.trance };

	private TextViewPlus title;
	private ButtonPlus saveButton;
	private ButtonPlus cancelButton;
	private ButtonPlus closeImage;
	private RadioButtonPlus hour12;
	private RadioButtonPlus hour24;
	private AlarmTimePicker picker;
	private ListView sounds;
	private List<String> alarmNames;
	private long timeMillis;
	/**
	 * soundChoice is a raw resource id and soundIndex is its list position. soundIndex stays 0
	 * when the cached id is not in ALARM_SOUNDS.
	 */
	private int soundChoice, soundIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, R.layout.alarm_setting_dialog_fragment_layout);
		// Replaces the dialog window's default background with a transparent one, so only the
		// layout's own drawn background shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return this.view;
	}

	@Override
	protected void setIceDescriptions() {
		// hour12, hour24, saveButton and cancelButton are assigned in loadFragment; calling this
		// earlier would dereference null.
		hour12.setText(IceDescriptions.get("dashboard", "alarm12HourLabel"));
		hour24.setText(IceDescriptions.get("dashboard", "alarm24HourLabel"));
		saveButton.setText(IceDescriptions.get("dashboard", "alarmConfirmationLabel"));
		cancelButton.setText(IceDescriptions.get("dashboard", "alarmClearLabel"));
	}

	@Override
	protected void loadFragment() {
		title = (TextViewPlus) ButterKnife.findById(view, R.id.alarmsettings_alarmlabeltextview);
		// An alarm number of 1 selects the first alarm's label, and any other value gets the
		// second alarm's label.
		title
			.setText(IceDescriptions.get(
				"dashboard", IceAlarmManager.getInstance().alarmNumber == 1 ? "alarm1Label" : "alarm2Label"));

		// Colors
		hour12 = (RadioButtonPlus) ButterKnife.findById(view, R.id.alarmsettings_12hrbutton);
		hour12.setBackgroundDrawable(this.mTheme.buttonBgLeftCheckedSelector(context));
		hour12.setTextColor(this.mTheme.buttonTextCheckedSelector(context));
		hour24 = (RadioButtonPlus) ButterKnife.findById(view, R.id.alarmsettings_24hrbutton);
		hour24.setBackgroundDrawable(this.mTheme.buttonBgRightCheckedSelector(context));
		hour24.setTextColor(this.mTheme.buttonTextCheckedSelector(context));
		this.saveButton = (ButtonPlus) ButterKnife.findById(view, R.id.alarmsettings_savebutton);
		this.saveButton.setBackgroundDrawable(this.mTheme.buttonBgPressedSelector(context));
		this.saveButton.setTextColor(this.mTheme.buttonTextPressedSelector(context));
		this.saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IceAlarmManager.getInstance().stopPreview(context);
				// Only a time the manager reports as free is saved and closes the dialog.
				// Otherwise the dialog stays open with a message, so the user can pick another
				// time.
				if (IceAlarmManager.getInstance().checkAlarmExists(context, timeMillis) == false) {
					IceAlarmManager.getInstance().setAlarm(context, soundChoice, timeMillis);
					getDialog().dismiss();
				} else {
					showMessageDialog(IceDescriptions.get("dashboard", "alarmDateUnavailableText"));
				}
			}
		});
		this.cancelButton = (ButtonPlus) ButterKnife.findById(view, R.id.alarmsettings_cancelbutton);
		this.cancelButton.setBackgroundDrawable(this.mTheme.buttonRedBgPressedSelector(context));
		this.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IceAlarmManager.getInstance().stopPreview(context);
				// Unlike the close button, this also clears the alarm through the manager before
				// dismissing.
				IceAlarmManager.getInstance().clearAlarm(context);
				getDialog().dismiss();
			}
		});
		this.closeImage = (ButtonPlus) ButterKnife.findById(view, R.id.alarmsettings_close);
		this.closeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IceAlarmManager.getInstance().stopPreview(context);
				getDialog().dismiss();
			}
		});
		this.picker = (AlarmTimePicker) ButterKnife.findById(view, R.id.alarmsettings_timepicker);

		// Getting the cached data
		timeMillis = IceCache.get(context, IceAlarmManager.getInstance().alarmTimeKey, 0l);
		soundChoice = IceCache.get(context, IceAlarmManager.getInstance().alarmSoundKey, ALARM_SOUNDS[0]);
		IceLogger.d(TAG, "sound: " + Integer.toHexString(soundChoice));
		// Converts the cached resource id to its list position; a cached R.raw.drums gives
		// soundIndex 4.
		for (int i = 0; i < ALARM_SOUNDS.length; i++) {
			if (soundChoice == ALARM_SOUNDS[i]) {
				soundIndex = i;
				break;
			}
		}

		// Initializing the time picker with saved data
		if (timeMillis == 0) {
			DateTime defaultDate =
				IceCalendarManager.getInstance().withHourOfDay(8).withMinuteOfHour(0).withSecondOfMinute(0);
			if (IceCalendarManager.getInstance().isAfter(defaultDate)) { // After 8AM, set to 8AM tomorrow
				defaultDate = defaultDate.plusDays(1);
			}
			// timeMillis is set here as well as on the picker, so saving without touching the
			// picker stores this default.
			timeMillis = defaultDate.getMillis();
			picker.setTime(defaultDate);
		} else {
			picker.setTime(IceCalendarManager.getInstance().withMillis(timeMillis));
		}

		IceLogger.d(TAG, "time: " + Long.toString(timeMillis) + ", " + new Date(timeMillis).toString());

		// Binding alarm picker listener
		picker.setOnAlarmPickerChangedListener(new AlarmTimePicker.OnAlarmPickerChangedListener() {

			@Override
			public void onTimeChanged(String hour, String minute, String meridiem) {
				// Starts from the current instant and replaces only hour, minute and seconds, so
				// the date is today until the roll-forward check below.
				DateTime dateTime = IceCalendarManager.getInstance();
				// Converting to a proper 24 hour format.
				dateTime =
					dateTime.withHourOfDay(Integer.parseInt(hour)).withMinuteOfHour(Integer.parseInt(minute))
						.withSecondOfMinute(0).withMillisOfSecond(0);
				// In 12-hour mode, "12" AM becomes hour 0 and any PM hour other than 12 gains 12
				// hours. For example "7","30","PM" gives 19:30 and "12","05","PM" stays 12:05.
				if (!GlobalSettings.getInstance().is24Hour()) {
					if (meridiem.equalsIgnoreCase("AM")) {
						if (hour.equalsIgnoreCase("12")) {
							dateTime = dateTime.withHourOfDay(0);
						}
					} else {
						if (!hour.equalsIgnoreCase("12")) {
							dateTime = dateTime.plusHours(12);
						}
					}
				}
				// A time already past today moves to tomorrow: picking 6:00 at 22:00 yields 6:00
				// the next day.
				if (dateTime.isBefore(IceCalendarManager.getInstance())) {
					// Set alarm to next day if current time is after picker value
					dateTime = dateTime.plusDays(1);
				}
				// Only updates the field; the alarm is stored when the save button is pressed.
				timeMillis = dateTime.getMillis();
				IceLogger.d(TAG, "time changed to: " + IceCalendarManager.printDateTime(dateTime));
			}
		});

		// Filling in the alarm names
		List<String> alarmNames = new ArrayList<String>();
		alarmNames.add(IceDescriptions.get("dashboard", "alarmAmbientLabel"));
		alarmNames.add(IceDescriptions.get("dashboard", "alarmBirdsLabel"));
		alarmNames.add(IceDescriptions.get("dashboard", "alarmChillLabel"));
		alarmNames.add(IceDescriptions.get("dashboard", "alarmDigitalLabel"));
		alarmNames.add(IceDescriptions.get("dashboard", "alarmDrumsLabel"));
		alarmNames.add(IceDescriptions.get("dashboard", "alarmGuitarLabel"));
		alarmNames.add(IceDescriptions.get("dashboard", "alarmOceanLabel"));
		alarmNames.add(IceDescriptions.get("dashboard", "alarmPianoLabel"));
		alarmNames.add(IceDescriptions.get("dashboard", "alarmRedAlertLabel"));
		alarmNames.add(IceDescriptions.get("dashboard", "alarmTranceLabel"));

		sounds = (ListView) ButterKnife.findById(view, R.id.alarmsettings_soundchoicelistview);
		sounds.setAdapter(new AlarmSoundAdapter(context, alarmNames));
		// Pre-selects the cached sound, or the first entry if its id was not found.
		sounds.setItemChecked(soundIndex, true);
		sounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sounds.setItemChecked(position, true);
				// Picking a row immediately plays that sound. The earlier preview is stopped first
				// so two sounds never overlap.
				soundChoice = ALARM_SOUNDS[position];
				IceAlarmManager.getInstance().stopPreview(context);
				IceAlarmManager.getInstance().previewAlarm(context, soundChoice);
			}
		});

	}
}
