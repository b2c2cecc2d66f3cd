/*
 * Builds a settings screen with three two-button choices (temperature, distance, clock format) and
 * an optional brightness slider. Each choice starts from a stored setting and writes back through
 * IceCache when changed. loadFragment finds, themes and checks each view and attaches the
 * listeners. setIceDescriptions then fills the labels from fields that loadFragment assigns, so it
 * must run after loadFragment or it dereferences null. Which extra controls appear depends on
 * whether the device is a tablet and an in-room device.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.DashboardIceActivity;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class SettingsFragment extends BaseIceFragment {
    /**
     * The back button looks this fragment up by this tag, so it must match the tag the fragment is
     * added under.
     */
    public static final String TAG = "SettingsFragment";

    private TextViewPlus mTitle;
    private TextViewPlus mTemperatureLabel;
    private TextViewPlus mDistanceLabel;
    private TextViewPlus mTimeLabel;
    private RadioButtonPlus mTemperatureF;
    private RadioButtonPlus mTemperatureC;
    private RadioButtonPlus mDistanceMi;
    private RadioButtonPlus mDistanceKm;
    private RadioButtonPlus mTime12;
    private RadioButtonPlus mTime24;
    /**
     * Assigned only when brightness control is shown, so null on other devices.
     */
    private LinearLayout mBrightnessContainer;
    /**
     * Despite its name this is the brightness slider; like the container it stays null unless
     * brightness control is shown.
     */
    private SeekBar mVolume;
    /**
     * Both time-row containers are assigned only on tablet in-room devices and stay null
     * elsewhere.
     */
    private FrameLayout mTimeFrameLayout;
    private LinearLayout mTimeLinearLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.settings_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        /*
         * Variables
         */
        boolean temperatureUnit = false;
        boolean distanceUnit = false;
        boolean timeUnit = false;

        // Title
        mTitle = (TextViewPlus) view.findViewById(R.id.settingsfragment_title);

        /*
         * Brightness Control
         */
        // Only for tablets and in-room devices that have brightness control enabled
        if (Utility.isTabletDevice(context) && GlobalSettings.getInstance().isInRoomDevice && GlobalSettings.getInstance().brightnessControlEnabled) {
            // All three conditions must hold; otherwise the container keeps whatever visibility
            // the layout gives it and no brightness listener is attached.
            mBrightnessContainer = (LinearLayout) view.findViewById(R.id.settingsfragment_brightness_container);
            mBrightnessContainer.setVisibility(View.VISIBLE);

            // Brightness slider
            mVolume = (SeekBar) view.findViewById(R.id.settingsfragment_volume);
            mVolume.setProgressDrawable(mTheme.seekBarTransBgStyle(context));
            // The 0 to 255 range matches the division by 255 below, so a full slider gives screen
            // brightness 1.0.
            mVolume.setMax(255);
            mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds the latest progress so onStopTrackingTouch can apply it once the drag
                // ends. Because the listener is attached before setProgress below, the initial
                // cached value also reaches this field.
                int progress = 0;

                // When the SeekBar is finished being dragged, set the brightness and save the setting.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    WindowManager.LayoutParams windowParams = ((Activity) context).getWindow().getAttributes();

                    // value 0 to 1.0 where 0 is dark and 1 is max brightness
                    float newBrightnessLevel = (float) progress / 255f;
                    // For example, progress 128 gives 128 / 255 ≈ 0.502, applied to this
                    // activity's window only.
                    windowParams.screenBrightness = newBrightnessLevel;
                    ((Activity) context).getWindow().setAttributes(windowParams);

                    // Save brightness level
                    int newBrightnessPercentLevel = (int) (newBrightnessLevel * 100);
                    // Stored as a whole percent truncated by the cast: 0.502 becomes 50. Reloading
                    // 50 gives (int)(0.5 * 255) = 127 on the slider.
                    IceCache.put(context, "brightnessLevel", newBrightnessPercentLevel);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    progress = progressValue;
                }
            });

            // Set Brightness Level. The cached value is 0 to 100, but the range for the SeekBar is 0 to 255.
            float brightnessPercentage = (IceCache.get(context, "brightnessLevel", GlobalSettings.getInstance().defaultBrightnessPercentLevel) / 100f);
            // Converts the cached percent back to slider units; for example, a cached 40 gives
            // (int)(0.40 * 255) = 102.
            mVolume.setProgress((int) (brightnessPercentage * 255f));
            mVolume.invalidate();
        }

        /*
         * Temperature Unit
         */
        // Set content
        temperatureUnit = GlobalSettings.getInstance().isCelsius(true);
        
        // Temperature Label
        mTemperatureLabel = (TextViewPlus) view.findViewById(R.id.settingsfragment_temperaturelabel);

        // Fahrenheit
        mTemperatureF = (RadioButtonPlus) view.findViewById(R.id.settingsfragment_temperaturef);
        mTemperatureF.setBackgroundDrawable(mTheme.buttonBgRightCheckedFormSelector(context));
        mTemperatureF.setTextColor(mTheme.buttonTextCheckedSelector(context));
        // temperatureUnit true means Celsius, so the Fahrenheit button takes the opposite state.
        // Only the Celsius button has a listener, so the pair is handled as one boolean.
        mTemperatureF.setChecked(!temperatureUnit);

        // Celsius
        mTemperatureC = (RadioButtonPlus) view.findViewById(R.id.settingsfragment_temperaturec);
        mTemperatureC.setBackgroundDrawable(mTheme.buttonBgLeftCheckedFormSelector(context));
        mTemperatureC.setTextColor(mTheme.buttonTextCheckedSelector(context));
        mTemperatureC.setChecked(temperatureUnit);
        mTemperatureC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the choice twice: a boolean under weatherUnit and a letter C or F under
                // users_preferred_weather_unit. It then asks the host to refresh weather.
                // MainIceActivity gets a plain refresh and DashboardIceActivity gets the new flag.
                // Any other host, or a detached fragment whose activity is null, gets no refresh.
                updateSettings("weatherUnit", isChecked);
                
            	// Update users preferred weather unit
				if (isChecked) {
					IceCache.put(context, "users_preferred_weather_unit", "C");
				}
				else {
					IceCache.put(context, "users_preferred_weather_unit", "F");	
				}

				// Update
				if (getActivity() != null && getActivity() instanceof MainIceActivity) {
					((MainIceActivity) getActivity()).updateWeather();
				}
				else if (getActivity() != null && getActivity() instanceof DashboardIceActivity) {
					((DashboardIceActivity) getActivity()).updateWeather(isChecked);
				}
            }
        });


        /*
         * Distance Unit
         */
        // Set content
        distanceUnit = IceCache.get(context, "distanceUnit", true);
        
        // Distance Label
        mDistanceLabel = (TextViewPlus) view.findViewById(R.id.settingsfragment_distancelabel);

        // Miles
        mDistanceMi = (RadioButtonPlus) view.findViewById(R.id.settingsfragment_distancemi);
        mDistanceMi.setBackgroundDrawable(mTheme.buttonBgRightCheckedFormSelector(context));
        mDistanceMi.setTextColor(mTheme.buttonTextCheckedSelector(context));
        // distanceUnit true means kilometres. With nothing cached the default is true, so Km
        // starts checked.
        mDistanceMi.setChecked(!distanceUnit);

        // Km
        mDistanceKm = (RadioButtonPlus) view.findViewById(R.id.settingsfragment_distancekm);
        mDistanceKm.setBackgroundDrawable(mTheme.buttonBgLeftCheckedFormSelector(context));
        mDistanceKm.setTextColor(mTheme.buttonTextCheckedSelector(context));
        mDistanceKm.setChecked(distanceUnit);
        // Only stores the flag; no host is told to refresh distances.
        mDistanceKm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Save
                updateSettings("distanceUnit", isChecked);
            }
        });


        /*
         * Time Unit
         */
        // Set content
        timeUnit = GlobalSettings.getInstance().is24Hour();

        // Only for tablets and in-room devices
        if (Utility.isTabletDevice(context) && GlobalSettings.getInstance().isInRoomDevice) {
            // Only the containers' visibility depends on the device. The 12/24 buttons below are
            // looked up and configured on every device, so the layout must contain them.
            mTimeLinearLayout = (LinearLayout) view.findViewById(R.id.settingsfragment_timelinearlayout);
            mTimeLinearLayout.setVisibility(View.VISIBLE);

            mTimeFrameLayout = (FrameLayout) view.findViewById(R.id.settingsfragment_timeframelayout);
            mTimeFrameLayout.setVisibility(View.VISIBLE);
        }

        // Time Label
        mTimeLabel = (TextViewPlus) view.findViewById(R.id.settingsfragment_timelabel);

        // 12
        mTime12 = (RadioButtonPlus) view.findViewById(R.id.settingsfragment_time12);
        mTime12.setBackgroundDrawable(mTheme.buttonBgRightCheckedFormSelector(context));
        mTime12.setTextColor(mTheme.buttonTextCheckedSelector(context));
        mTime12.setChecked(!timeUnit);

        // 24
        mTime24 = (RadioButtonPlus) view.findViewById(R.id.settingsfragment_time24);
        mTime24.setBackgroundDrawable(mTheme.buttonBgLeftCheckedFormSelector(context));
        mTime24.setTextColor(mTheme.buttonTextCheckedSelector(context));
        // timeUnit true means 24-hour, and the 12-hour button takes the opposite state.
        mTime24.setChecked(timeUnit);
        // Stores time24Hour. Only a DashboardIceActivity host is told to redraw its clock.
        mTime24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Save
                updateSettings("time24Hour", isChecked);

                // Update
                if (getActivity() != null && getActivity() instanceof DashboardIceActivity) {
                    ((DashboardIceActivity) getActivity()).updateTime(isChecked);
                }
            }
        });


        /*
         * Back Button
         */
        ImageButton back = (ImageButton) view.findViewById(R.id.settingsfragment_back);
        back.setImageDrawable(mTheme.browserBackSelector(context));

        // Only for phones
        if (Utility.isTabletDevice(getActivity())) {
            // Tablets hide the back button, so only phones get the click handler that closes this
            // screen.
            back.setVisibility(View.GONE);
        }
        else {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Removes whichever fragment is registered under TAG rather than referring to
                    // this instance directly.
                    fragmentTransaction.remove(fragmentManager.findFragmentByTag(TAG));
                    fragmentTransaction.commit();
                }
            });
        }
    }

    /**
     * Every label comes from IceDescriptions by section and key. The title uses the profile
     * section, while the other labels use settings.
     */
    @Override
    protected void setIceDescriptions() {
        // Title
        mTitle.setText(IceDescriptions.get("profile", "settingsLabel"));

        // Temperature
        mTemperatureLabel.setText(IceDescriptions.get("settings", "temperatureLabel"));
        mTemperatureC.setText(IceDescriptions.get("settings", "temperatureCelsiusLabel"));
        mTemperatureF.setText(IceDescriptions.get("settings", "temperatureFahrenheitLabel"));

        // Distance
        mDistanceLabel.setText(IceDescriptions.get("settings", "distanceUnitsLabel"));
        mDistanceKm.setText(IceDescriptions.get("settings", "distanceKilometersLabel"));
        mDistanceMi.setText(IceDescriptions.get("settings", "distanceMilesLabel"));

        // Time
        mTimeLabel.setText(IceDescriptions.get("settings", "timeLabel"));
        mTime24.setText(IceDescriptions.get("settings", "time24HourLabel"));
        mTime12.setText(IceDescriptions.get("settings", "time12HourLabel"));
    }

    /**
     * Each toggle listener persists its boolean through here. The Celsius listener also writes a
     * letter code directly.
     */
    private void updateSettings(String key, boolean value) {
        // Cache
        IceCache.put(context, key, value);
    }
}
