/*
 * Shows the embedded WeatherFragment in a dimmed dialog that only its close button dismisses, with
 * Celsius and Fahrenheit toggles. loadFragment finds that fragment, gives it the larger forecast
 * item layout and starts its data load. The toggles then call its switchWeatherUnits, and
 * onDestroyView removes it from the fragment manager.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class WeatherDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "WeatherDialogFragment";

    private TextViewPlus title;
    private RadioButtonPlus celsiusButton;
    private RadioButtonPlus fahrenheitButton;
    private ImageButton close;

    private WeatherFragment weatherFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.weather_dialog_fragment_layout);

        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // Dims what lies behind the dialog to 90 percent; with the next lines, touches outside the
        // dialog do not cancel it.
        lp.dimAmount = 0.9f;
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().setCanceledOnTouchOutside(false);
        view.setLayoutParams(lp);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    protected void loadFragment() {
        weatherFragment = (WeatherFragment) getFragmentManager().findFragmentById(R.id.weatherdialog_weatherfragment);
        // This must be set before loadWeatherData, because populateWeather reads it when it
        // inflates each forecast item.
        weatherFragment.forecastItemLayoutId = R.layout.weather_forecast_large_item;
        weatherFragment.loadWeatherData();

        close = (ImageButton) view.findViewById(R.id.weatherdialog_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        title = (TextViewPlus) view.findViewById(R.id.weatherdialog_title);

        celsiusButton = (RadioButtonPlus) view.findViewById(R.id.weatherdialog_c);
        celsiusButton.setBackgroundDrawable(mTheme.buttonBgLeftCheckedSelector(context));
        celsiusButton.setTextColor(mTheme.buttonTextCheckedSelector(context));
        // The initial check states come from GlobalSettings.isCelsius, the same setting the
        // embedded fragment applies after it loads.
        celsiusButton.setChecked(GlobalSettings.getInstance().isCelsius());
        celsiusButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the newly checked button acts, so a single toggle makes one
                // switchWeatherUnits call rather than one per button.
                if (isChecked)
                    weatherFragment.switchWeatherUnits(true);
            }
        });

        fahrenheitButton = (RadioButtonPlus) view.findViewById(R.id.weatherdialog_f);
        fahrenheitButton.setBackgroundDrawable(mTheme.buttonBgRightCheckedSelector(context));
        fahrenheitButton.setTextColor(mTheme.buttonTextCheckedSelector(context));
        fahrenheitButton.setChecked(!GlobalSettings.getInstance().isCelsius());
        fahrenheitButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    weatherFragment.switchWeatherUnits(false);
            }
        });
    }

    @Override
    protected void setIceDescriptions() {
        // Uses the views looked up in loadFragment, so this must run after it.
        title.setText(IceDescriptions.get("dashboard", "weatherLabel"));

        // Reads the static labels at call time: the degree sign and letter by default, or the
        // localized labels once WeatherFragment.setIceDescriptions has replaced them.
        celsiusButton.setText(WeatherFragment.DEGREE_C);
        fahrenheitButton.setText(WeatherFragment.DEGREE_F);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the nested fragment found in loadFragment through the same fragment manager, so
        // it does not outlive the dialog's view.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.remove(weatherFragment);
        ft.commit();
    }
}
