/*
 * Loads the shared WeatherInfo on a pool thread, then fills in the current temperature, the
 * condition icon and one forecast item per DayWeather. Items are labelled day by day, starting
 * from the calendar manager's date. The parsed source values are kept in originalTemp and in one
 * ForecastModel per item, so switchWeatherUnits can rewrite every text from them in either scale,
 * converting only when info.Scale differs from the requested scale. loadFragment must run before
 * loadWeatherData, because populateWeather uses the views and list that loadFragment creates. Any
 * exception while populating leaves the no-data text showing.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.DayWeather;
import com.tornelia.icedroidplus.core.domain.WeatherInfo;
import com.tornelia.icedroidplus.core.enums.WeatherCondition;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class WeatherFragment extends BaseIceFragment {
    public static final String TAG = "MenuFragment";

    private static final String DEGREE_SYMBOL = "º";
    /**
     * Public and mutable: setIceDescriptions replaces both with localized labels, and every
     * instance and WeatherDialogFragment see the change.
     */
    public static String DEGREE_F = DEGREE_SYMBOL + "F";
    public static String DEGREE_C = DEGREE_SYMBOL + "C";

    private TextViewPlus currentTemp;
    private TextViewPlus currentTempUnit;
    private ImageView currentImage;
    private TextViewPlus noData;
    private LinearLayout content;
    private LinearLayout days;
    private LinearLayout currentTempLayout;
    private LinearLayout weatherLayout;

    private WeatherInfo info;
    private ProgressBar progress;

    private List<ForecastModel> forecastModels;
    /**
     * The current temperature parsed from info.CurrentT in the source's own scale; every
     * conversion starts from this value, so repeated switches do not drift.
     */
    private double originalTemp;

    /**
     * True when info.Scale is "F" in any letter case; populateWeather sets it on each run.
     */
    public boolean isInFahrenheit;
    /**
     * Layout used for each forecast item; 0 selects the default weather_forecast_item layout.
     */
    public int forecastItemLayoutId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.weather_fragment_layout);

        return this.view;
    }

    @Override
    public void loadFragment() {
        currentTemp = (TextViewPlus) view.findViewById(R.id.weather_currenttemptext);
        currentTempUnit = (TextViewPlus) view.findViewById(R.id.weather_currenttempunit);
        currentImage = (ImageView) view.findViewById(R.id.weather_currenticon);
        content = (LinearLayout) view.findViewById(R.id.weather_content);
        days = (LinearLayout) view.findViewById(R.id.weather_layoutdays);
        progress = (ProgressBar) view.findViewById(R.id.weather_progress);
        noData = (TextViewPlus) view.findViewById(R.id.weather_nodata);

        forecastModels = new ArrayList<>();

        // In-room dashboard without radio in landscape: lay current temperature and forecast side by side
	    if (GlobalSettings.getInstance().isInRoomDevice && GlobalSettings.getInstance().dashboardEnabled && !GlobalSettings.getInstance().radioEnabled &&
			    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            currentTempLayout = (LinearLayout) view.findViewById(R.id.weather_currenttemplayout);
            LayoutParams currentTempLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            currentTempLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            currentTempLayout.setLayoutParams(currentTempLayoutParams);

            weatherLayout = (LinearLayout) view.findViewById(R.id.weather_weatherlayout);
            LayoutParams weatherLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The negative top margin pulls the weather row up by 20 pixels, and the horizontal
            // orientation puts the current temperature beside the forecast.
            weatherLayoutParams.topMargin = -20;
            weatherLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            weatherLayout.setLayoutParams(weatherLayoutParams);
            weatherLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    public void setIceDescriptions() {
        noData.setText(IceDescriptions.get("dashboard", "weatherNoDataText"));

        DEGREE_C = IceDescriptions.get("settings", "temperatureCelsiusLabel");
        DEGREE_F = IceDescriptions.get("settings", "temperatureFahrenheitLabel");

        // Does nothing while the weather has not loaded; populateWeather repeats the switch, so
        // the localized unit label is applied either way.
        switchWeatherUnits(GlobalSettings.getInstance().isCelsius());
    }

    /**
     * true selects Celsius; the call is ignored while info is null, that is, before
     * loadWeatherData has finished.
     */
    public void switchWeatherUnits(boolean isCelsius) {
        if (info != null) {
            if (isCelsius)
                setCelsius();
            else
                setFahrenheit();
        }
    }

    private void setCelsius() {
        // Texts are rewritten from the source values on every switch, so switching back and forth
        // keeps them right whatever the source scale.
            if (info.Scale.equalsIgnoreCase("F"))
                currentTemp.setText(IceNumberManager.formatNumber(IceNumberManager.convertFahrenheitToCelsius((int) originalTemp)));
            else
                currentTemp.setText(IceNumberManager.formatNumber((int) originalTemp));

            for (ForecastModel fm : forecastModels) {
                if (info.Scale.equalsIgnoreCase("F")) {
                    // Values are truncated toward zero before conversion, e.g. an original high of
                    // 71.6 is converted as 71.
                    fm.high.setText(IceNumberManager.formatNumber(IceNumberManager.convertFahrenheitToCelsius((int) fm.originalHigh)) + DEGREE_SYMBOL);
                    fm.low.setText(IceNumberManager.formatNumber(IceNumberManager.convertFahrenheitToCelsius((int) fm.originalLow)) + DEGREE_SYMBOL);
                }
                else {
                    fm.high.setText(IceNumberManager.formatNumber(fm.originalHigh) + DEGREE_SYMBOL);
                    fm.low.setText(IceNumberManager.formatNumber(fm.originalLow) + DEGREE_SYMBOL);
                }
            }

        // Only the current temperature's unit label carries the scale text; forecast values end in
        // the bare degree sign.
        currentTempUnit.setText(DEGREE_C);
    }

    private void setFahrenheit() {
        // Texts are rewritten from the source values on every switch, as in setCelsius.
            if (info.Scale.equalsIgnoreCase("F"))
                currentTemp.setText(IceNumberManager.formatNumber((int) originalTemp));
            else
                currentTemp.setText(IceNumberManager.formatNumber(IceNumberManager.convertCelsiusToFahrenheit((int) originalTemp)));

            for (ForecastModel fm : forecastModels) {
                // Mirrors setCelsius: Fahrenheit sources are shown as parsed, and Celsius sources
                // are converted after truncation.
                if (info.Scale.equalsIgnoreCase("F")) {
                    fm.high.setText(IceNumberManager.formatNumber(fm.originalHigh) + DEGREE_SYMBOL);
                    fm.low.setText(IceNumberManager.formatNumber(fm.originalLow) + DEGREE_SYMBOL);
                }
                else {
                    fm.high.setText(IceNumberManager.formatNumber(IceNumberManager.convertCelsiusToFahrenheit((int) fm.originalHigh)) + DEGREE_SYMBOL);
                    fm.low.setText(IceNumberManager.formatNumber(IceNumberManager.convertCelsiusToFahrenheit((int) fm.originalLow)) + DEGREE_SYMBOL);
                }
            }

        currentTempUnit.setText(DEGREE_F);
    }

    /**
     * Rebuilds the whole display from info; loadWeatherData calls it on the UI thread once loading
     * ends.
     */
    private void populateWeather() {
        progress.setVisibility(View.GONE);
        noData.setVisibility(View.GONE);

        if (info != null) {
            try {
                originalTemp = Double.parseDouble(info.CurrentT);

                // First written in the source scale; the switchWeatherUnits call after the loop
                // rewrites it in the preferred scale.
                currentTemp.setText(IceNumberManager.formatNumber((int) originalTemp));

                if (info.Scale.equalsIgnoreCase("F"))
                    isInFahrenheit = true;
                else
                    isInFahrenheit = false;
                // The source scale becomes the stored default only when no user preference is
                // cached, e.g. a "C" source stores weatherUnit as true and an "F" source stores
                // false.
                String unit = IceCache.get(context, "users_preferred_weather_unit", null);
                if (unit == null)
                    IceCache.put(context, "weatherUnit", !isInFahrenheit);

                currentImage.setImageResource(WeatherCondition.getResourceGivenName(info.CurrentCondition));

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                SimpleDateFormat format = IceCalendarManager.getSimpleDateFormat("EEE d");
                DateTime dt = IceCalendarManager.getInstance();

                // Old items are dropped so a repeated load does not append a second row of days.
                days.removeAllViews();

                // Width 0 with weight 1 splits the row equally, e.g. five days each take a fifth;
                // every item shares this one params object.
                LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                if (!GlobalSettings.getInstance().radioEnabled)
                    lp.topMargin = 10;

                for (DayWeather dw : info.Dayweathers) {
                    ForecastModel fm = new ForecastModel();

                    View forecastItem = inflater.inflate(forecastItemLayoutId != 0 ? forecastItemLayoutId : R.layout.weather_forecast_item, null);

                    TextViewPlus day = (TextViewPlus) forecastItem.findViewById(R.id.weatherforecastitem_day);
                    // Labels use the "EEE d" pattern in upper case, e.g. "MON 3" in an English
                    // locale; dt moves one day per item, so the order of Dayweathers sets the
                    // dates.
                    day.setText(IceCalendarManager.printDateTimeForDisplay(dt, format).toUpperCase());

                    ImageView image = (ImageView) forecastItem.findViewById(R.id.weatherforecastitem_image);
                    image.setImageResource(WeatherCondition.getResourceGivenName(dw.weatherType));

                    // Double.parseDouble throws on a null or non-numeric value, which sends the
                    // whole method to the catch and the no-data text.
                    fm.originalHigh = Double.parseDouble(dw.MaxT);
                    fm.high = (TextViewPlus) forecastItem.findViewById(R.id.weatherforecastitem_high);
                    fm.high.setText(IceNumberManager.formatNumber((int) fm.originalHigh) + DEGREE_SYMBOL);

                    fm.originalLow = Double.parseDouble(dw.MinT);
                    fm.low = (TextViewPlus) forecastItem.findViewById(R.id.weatherforecastitem_low);
                    fm.low.setText(IceNumberManager.formatNumber((int) fm.originalLow) + DEGREE_SYMBOL);

                    forecastModels.add(fm);

                    days.addView(forecastItem, lp);

                    dt = dt.plusDays(1);
                }

                // Reached only when every day has parsed, so a failed parse never makes the
                // content visible here.
                content.setVisibility(View.VISIBLE);

                switchWeatherUnits(GlobalSettings.getInstance().isCelsius());
            }
            catch (Exception ex) {
                ex.printStackTrace();
                noData.setVisibility(View.VISIBLE);
            }
        }
        else
            noData.setVisibility(View.VISIBLE);
    }

    /**
     * Loads off the UI thread, then assigns the singleton and populates on the UI thread in
     * onPostExecute; each call starts a new task.
     */
    public void loadWeatherData() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                WeatherInfo.getInstance().loadWeather();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                info = WeatherInfo.getInstance();
                populateWeather();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Ties each item's high and low views to the values parsed from the source, so unit switches
     * convert from those values rather than from the displayed text.
     */
    private class ForecastModel {
        TextViewPlus high;
        TextViewPlus low;
        TextViewPlus cityInfo;

        double originalHigh;
        double originalLow;
    }
}
