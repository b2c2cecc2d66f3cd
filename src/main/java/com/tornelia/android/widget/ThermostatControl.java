/*
 * Shows a thermostat panel with a set point and down and up buttons, the current room temperature,
 * and fan-speed and operating-mode segmented buttons. It turns user input into JSON commands sent
 * through RoomControlsGateway, and updateThermostat applies the status reports that come back. The
 * constructors inflate the layout and wire the temperature buttons. The configuration, therm
 * extras, view index and max width are read by updateThermostatLayout and sendThermostatCommand,
 * so set them, and the view's tag, before building the buttons. updateThermostatLayout must run
 * before updateThermostat, which indexes the button arrays. Temperature taps share
 * selectedTemperature, commandInProgress and one Handler: a command goes out TEMP_COMMAND_DELAY ms
 * after the last tap, and reported set points are ignored while the flag is set.
 */
package com.tornelia.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RoomControlsConfiguration;
import com.tornelia.icedroidplus.core.domain.RoomControlsControl;
import com.tornelia.icedroidplus.core.domain.RoomControlsThermExtra;
import com.tornelia.icedroidplus.core.domain.ThermostatStatus;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.edison.RoomControlsGateway;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ThermostatControl extends LinearLayout
{
    public static final String TAG = "ThermostatControl";

    /**
     * Unit suffix added to each displayed temperature. updateThermostat picks DEGREE_C when the
     * status scale is celsius and DEGREE_F for any other non-empty scale. The tap handlers compare
     * mTempScale with DEGREE_C to choose the step and limits.
     */
    public static final String DEGREE_C = "\u00baC";
    public static final String DEGREE_F = "\u00baF";

    public static final String DEGREE_SYMBOL = "\u00ba";

    private IceThemeUtils mTheme = new IceThemeUtils();

    private SharedPreferences settings;

    /**
     * Passed to both segmented controls in updateThermostatLayout, so set it before that call.
     */
    private int maxWidth;
    private int maxHeight;

    /**
     * Supplies roomID for every command; it is read only when the view's tag is set.
     */
    private RoomControlsConfiguration configuration;
    private RoomControlsThermExtra extraThermInfo;
    /**
     * Sent as viewID in every command, and compared with a status's viewID so only reports for
     * this view, or reports without a viewID, are applied.
     */
    private int viewIndex;

    private View view;

    private LinearLayout temperatureContainer;
    private LinearLayout currentContainer;

    private TextViewPlus temperatureLabel;
    private TextViewPlus temperature;
    private ImageButton temperatureDown;
    private ImageButton temperatureUp;
    private TextViewPlus currentLabel;
    private TextViewPlus current;

    private DynamicSegmentedControl fan;
    private DynamicSegmentedControl mode;

    /**
     * Parallel to fanButtons and modeButtons by index: setFanMode and setMode put listener i back
     * on button i after a programmatic check, so each pair must keep the same length and order.
     */
    private CompoundButton.OnCheckedChangeListener[] fanModeListeners;
    private CompoundButton.OnCheckedChangeListener[] operatingModeListeners;

    private RadioButtonPlus[] fanButtons;
    private RadioButtonPlus[] modeButtons;

    /**
     * Unit suffix currently shown, changed only by a status's tempScale; until one arrives it
     * equals neither degree string, so the tap handlers use the Fahrenheit limits and no unit is
     * appended.
     */
    private String mTempScale = "";

    /**
     * Shared by display and commands: updateThermostat sets one fraction digit for half-degree
     * Celsius and none otherwise, so 21.5 shows as 21.5 in the first case and, with
     * DecimalFormat's default half-even rounding, as 22 in the second.
     */
    private DecimalFormat tempDisplayFormatter;

    private TextViewPlus powerLabel;
    private TextViewPlus fanLabel;

    /**
     * Set point being edited: changed by the taps, seeded from a status's targetTemp when no
     * command is in progress, or from roomTemp while no set point is shown.
     */
    private float selectedTemperature;

    /**
     * commandType values placed in the JSON built by sendThermostatCommand.
     */
    private static final String COMMAND_FAN_MODE = "thermFanMode";
    private static final String COMMAND_TEMP = "thermTargetTemp";
    private static final String COMMAND_THERM_ENABLE = "thermEnable";
    private static final String COMMAND_TEMP_SCALE = "thermTempScale";

    private Handler mSendTemperatureCommandHandler;
    private Runnable mSendTemperatureRunnable;
    /**
     * True from the first tap until TEMP_COMMAND_DELAY ms after the delayed command is sent; while
     * true, updateThermostat leaves selectedTemperature and the shown set point alone, so an older
     * report cannot undo the user's edit.
     */
    private boolean commandInProgress = false;

    /**
     * In milliseconds, used both as the wait after the last tap and as the time the flag stays set
     * after sending. Taps at 0 and 1000 ms send once at 3000 ms and clear the flag at 5000 ms.
     */
    private static final int TEMP_COMMAND_DELAY = 2000;

    /**
     * The handler refers to the Activity only through a weak reference, and handleMessage forwards
     * messages only while it still exists. Runnables given to post or postDelayed are run by
     * Handler.dispatchMessage and do not reach handleMessage.
     */
    private static class SendTemperatureCommandHandler extends Handler
    {
        private final WeakReference<Activity> mActivity;

        public SendTemperatureCommandHandler(Activity activity)
        {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Activity activity = mActivity.get();
            if (activity != null)
            {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Each constructor ends in build, which casts the context to Activity for the handler, so the
     * control needs an Activity context.
     */
    public ThermostatControl(Context context)
    {
        super(context);

        build(context);
    }

    public ThermostatControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        build(context);
    }

    public ThermostatControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        build(context);
    }

    public void setMaxWidth(int width)
    {
        maxWidth = width;
    }

    public void setMaxHeight(int height)
    {
        maxHeight = height;
    }

    public void setConfiguration(RoomControlsConfiguration configuration)
    {
        this.configuration = configuration;
    }

    public void setThermExtraInfo(RoomControlsThermExtra extra)
    {
        extraThermInfo = extra;
        IceLogger.d(TAG, "Set the therm extra");
    }

    public void setViewIndex(int i)
    {
        viewIndex = i;
    }

    private void build(Context context)
    {
        // Cast so updateThermostat can change the fraction digits. The separators follow the
        // GlobalSettings locale, and this same formatter produces the value sent in temperature
        // commands.
        tempDisplayFormatter = (DecimalFormat) NumberFormat.getInstance(GlobalSettings.getInstance().getLocale());

        settings = getContext().getSharedPreferences(getContext().getString(R.string.general_preferences), 0);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        view = inflater.inflate(R.layout.thermostat_layout, this);

        powerLabel = (TextViewPlus) view.findViewById(R.id.thermostat_powerlabel);

        temperatureContainer = (LinearLayout) view.findViewById(R.id.thermostat_temperaturecontainer);
        // Hidden until updateThermostat has a set point or room temperature to show, then faded in
        // with animate().alpha(1).
        temperatureContainer.setAlpha(0);

        temperatureLabel = (TextViewPlus) view.findViewById(R.id.thermostat_temperaturelabel);
        temperature = (TextViewPlus) view.findViewById(R.id.thermostat_temperature);

        temperatureDown = (ImageButton) view.findViewById(R.id.thermostat_temperaturedown);
        temperatureDown.setBackgroundDrawable(mTheme.roomControlsCircleButtonBgSelector(getContext()));
        temperatureDown.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Raised before anything else, so a report arriving during the wait cannot
                // overwrite the edited value.
                commandInProgress = true;
                // The step is half a degree only when half-degrees are allowed and the scale is
                // Celsius; otherwise it is one. For example, 21.0 becomes 20.5 in Celsius with
                // half-degrees, and 70 becomes 69 in Fahrenheit. Without extraThermInfo the step is
                // one and no bound applies, as in updateThermostat.
                if (extraThermInfo != null && extraThermInfo.AllowHalfDegreesCelsius && mTempScale.equalsIgnoreCase(DEGREE_C))
                {
                    selectedTemperature -= .5;
                }
                else
                {
                    selectedTemperature--;
                }

                IceLogger.d(TAG, "Temp now: " + selectedTemperature);

                // Only the minimum is enforced on the way down. Any scale other than DEGREE_C,
                // including none received yet, uses the Fahrenheit minimum. Example:
                // minimumCelsius 16 and a tap at 16.0 give 15.5, which is reset to 16.0.
                if (extraThermInfo != null && mTempScale.equalsIgnoreCase(DEGREE_C))
                {
                    if (selectedTemperature < extraThermInfo.minimumCelsius)
                    {
                        selectedTemperature = (float) extraThermInfo.minimumCelsius;
                    }
                    IceLogger.d(TAG, "Min Temp: " + extraThermInfo.minimumCelsius);
                    IceLogger.d(TAG, "Max Temp: " + extraThermInfo.maximumCelsius);
                }
                else if (extraThermInfo != null)
                {
                    if (selectedTemperature < extraThermInfo.minimumFahrenheit)
                    {
                        selectedTemperature = extraThermInfo.minimumFahrenheit;
                    }
                    IceLogger.d(TAG, "Min Temp: " + extraThermInfo.minimumFahrenheit);
                    IceLogger.d(TAG, "Max Temp: " + extraThermInfo.maximumFahrenheit);
                }

                // Shown at once, before any command is sent, with the fraction digits chosen by
                // the last updateThermostat.
                temperature.setText(tempDisplayFormatter.format(selectedTemperature) + mTempScale);

                // Restart the delay so only the last value of a series of taps is sent
                mSendTemperatureCommandHandler.removeCallbacks(mSendTemperatureRunnable);

                // selectedTemperature is read when this runs, so the sent value is the latest one.
                // It is formatted like the display, for example 20.5, using the locale's decimal
                // separator.
                mSendTemperatureRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendThermostatCommand(COMMAND_TEMP, tempDisplayFormatter.format(selectedTemperature));
                        
                        // Clearing is delayed again after sending, so reported set points stay
                        // ignored for TEMP_COMMAND_DELAY ms after the command.
                        mSendTemperatureCommandHandler.postDelayed(new Runnable() 
                        {	
							@Override
							public void run() 
							{
								IceLogger.d(TAG, "Clearing command");
								commandInProgress = false;								
							}
						}, ThermostatControl.TEMP_COMMAND_DELAY);
                    }
                };

                mSendTemperatureCommandHandler.postDelayed(mSendTemperatureRunnable, TEMP_COMMAND_DELAY);
            }
        });

        temperatureUp = (ImageButton) view.findViewById(R.id.thermostat_temperatureup);
        temperatureUp.setBackgroundDrawable(mTheme.roomControlsCircleButtonBgSelector(getContext()));
        temperatureUp.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Mirrors the down handler, adding the step and enforcing only the maximum. For
            	// example, maximumFahrenheit 85 and a tap at 85 give 86, which is reset to 85.
            	commandInProgress = true;
                if (extraThermInfo != null && extraThermInfo.AllowHalfDegreesCelsius && mTempScale.equalsIgnoreCase(DEGREE_C))
                {
                    selectedTemperature += .5;
                }
                else
                {
                    selectedTemperature++;
                }

                if (extraThermInfo != null && mTempScale.equalsIgnoreCase(DEGREE_C))
                {
                    if (selectedTemperature > extraThermInfo.maximumCelsius)
                    {
                        selectedTemperature = (float) extraThermInfo.maximumCelsius;
                    }
                    IceLogger.d(TAG, "Min Temp: " + extraThermInfo.minimumCelsius);
                    IceLogger.d(TAG, "Max Temp: " + extraThermInfo.maximumCelsius);
                }
                else if (extraThermInfo != null)
                {
                    if (selectedTemperature > extraThermInfo.maximumFahrenheit)
                    {
                        selectedTemperature = extraThermInfo.maximumFahrenheit;
                    }
                    IceLogger.d(TAG, "Min Temp: " + extraThermInfo.minimumFahrenheit);
                    IceLogger.d(TAG, "Max Temp: " + extraThermInfo.maximumFahrenheit);
                }

                temperature.setText(tempDisplayFormatter.format(selectedTemperature) + mTempScale);

                // Both handlers share mSendTemperatureRunnable, so a mix of down and up taps still
                // sends one command, carrying the final value.
                mSendTemperatureCommandHandler.removeCallbacks(mSendTemperatureRunnable);

                mSendTemperatureRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendThermostatCommand(COMMAND_TEMP, tempDisplayFormatter.format(selectedTemperature));
                        
                        mSendTemperatureCommandHandler.postDelayed(new Runnable() 
                        {	
							@Override
							public void run() 
							{
								IceLogger.d(TAG, "Clearing command");
								commandInProgress = false;								
							}
						}, ThermostatControl.TEMP_COMMAND_DELAY);
                    }
                };

                mSendTemperatureCommandHandler.postDelayed(mSendTemperatureRunnable, TEMP_COMMAND_DELAY);
            }
        });

        currentContainer = (LinearLayout) view.findViewById(R.id.thermostat_currentcontainer);
        currentContainer.setAlpha(0);

        currentLabel = (TextViewPlus) view.findViewById(R.id.thermostat_currentlabel);
        current = (TextViewPlus) view.findViewById(R.id.thermostat_current);

        fanLabel = (TextViewPlus) view.findViewById(R.id.thermostat_fanlabel);

        // The Handler is bound to the Looper of the thread running build, which must have one, as
        // the UI thread does.
        mSendTemperatureCommandHandler = new SendTemperatureCommandHandler((Activity) context);
        mSendTemperatureCommandHandler.post(mSendTemperatureRunnable);
    }

    /**
     * Rebuilds the fan and mode segmented buttons and fills the four section labels. Earlier
     * buttons are removed first so repeated calls do not stack. With extraThermInfo, the buttons,
     * labels and sent values come from its fanModes and operationModes lists in order; without it,
     * fixed defaults are used. Listener i is paired with button i so setFanMode and setMode can
     * restore them.
     */
    public void updateThermostatLayout()
    {

        fan = (DynamicSegmentedControl) view.findViewById(R.id.thermostat_fan);
        fan.setOrientation(LinearLayout.HORIZONTAL);
        fan.removeAllViews();
        fan.setMaxWidth(maxWidth);

        mode = (DynamicSegmentedControl) view.findViewById(R.id.thermostat_mode);
        mode.setOrientation(LinearLayout.HORIZONTAL);
        mode.removeAllViews();
        mode.setMaxWidth(maxWidth);

        if (extraThermInfo != null)
        {

            powerLabel.setText(extraThermInfo.operatingModeLabel);
            temperatureLabel.setText(extraThermInfo.setTempLabel);
            currentLabel.setText(extraThermInfo.currentTempLabel);
            fanLabel.setText(extraThermInfo.fanSpeedLabel);

            // Button i sends the value of list entry i, and updateThermostat maps a reported value
            // back to index i through the same list, so the lists must not change between the two
            // calls. An empty list gives empty arrays and no buttons.
            fanModeListeners = new CompoundButton.OnCheckedChangeListener[extraThermInfo.fanModes.size()];
            fanButtons = new RadioButtonPlus[extraThermInfo.fanModes.size()];

            for (int i = 0; i < extraThermInfo.fanModes.size(); i++)
            {
                // Final copy of i for the anonymous listener to capture.
                final int ii = i;

                fanModeListeners[i] = new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The listener is also called with false when a button is unchecked; only
                        // the newly checked button sends a command.
                        if (isChecked)
                        {
                            IceLogger.d(TAG, "FAN onCheckChangedListener ii:" + ii);

                            sendThermostatCommand(COMMAND_FAN_MODE, extraThermInfo.fanModes.get(ii).value);
                        }
                    }
                };

                fanButtons[i] = fan.addButton(i, extraThermInfo.fanModes.get(i).label);
                fanButtons[i].setOnCheckedChangeListener(fanModeListeners[i]);

            }

            operatingModeListeners = new CompoundButton.OnCheckedChangeListener[extraThermInfo.operationModes.size()];
            modeButtons = new RadioButtonPlus[extraThermInfo.operationModes.size()];

            for (int i = 0; i < extraThermInfo.operationModes.size(); i++)
            {
                final int ii = i;

                operatingModeListeners[i] = new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked)
                        {
                            IceLogger.d(TAG, "MODE onCheckChangedListener ii:" + ii);

                            sendThermostatCommand(COMMAND_THERM_ENABLE, extraThermInfo.operationModes.get(ii).value);
                        }
                    }
                };

                modeButtons[i] = mode.addButton(i, extraThermInfo.operationModes.get(i).label);
                modeButtons[i].setOnCheckedChangeListener(operatingModeListeners[i]);
            }

        }
        else
        {
            // Defaults: fan indexes 0 to 3 send off, low, med and high, and mode indexes 0 and 1
            // send off and on. updateThermostat maps reported codes 0 to 3 and 0 to 1 onto these
            // same indexes.
            powerLabel.setText("POWER");
            temperatureLabel.setText("SET TEMPERATURE");
            currentLabel.setText("CURRENT");
            fanLabel.setText("FAN SPEED");

            fanModeListeners = new CompoundButton.OnCheckedChangeListener[4];
            fanButtons = new RadioButtonPlus[4];

            fanButtons[0] = fan.addButton("OFF");
            fanModeListeners[0] = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sendThermostatCommand(COMMAND_FAN_MODE, "off");
                    }
                }
            };
            fanButtons[0].setOnCheckedChangeListener(fanModeListeners[0]);

            fanButtons[1] = fan.addButton("LOW");
            fanModeListeners[1] = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sendThermostatCommand(COMMAND_FAN_MODE, "low");
                    }
                }
            };
            fanButtons[1].setOnCheckedChangeListener(fanModeListeners[1]);

            fanButtons[2] = fan.addButton("MED");
            fanModeListeners[2] = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sendThermostatCommand(COMMAND_FAN_MODE, "med");
                    }
                }
            };
            fanButtons[2].setOnCheckedChangeListener(fanModeListeners[2]);

            fanButtons[3] = fan.addButton("HIGH");
            fanModeListeners[3] = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sendThermostatCommand(COMMAND_FAN_MODE, "high");
                    }
                }
            };
            fanButtons[3].setOnCheckedChangeListener(fanModeListeners[3]);

            operatingModeListeners = new CompoundButton.OnCheckedChangeListener[2];
            modeButtons = new RadioButtonPlus[2];

            modeButtons[0] = mode.addButton("OFF");
            operatingModeListeners[0] = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sendThermostatCommand(COMMAND_THERM_ENABLE, "off");
                    }
                }
            };
            modeButtons[0].setOnCheckedChangeListener(operatingModeListeners[0]);

            modeButtons[1] = mode.addButton("ON");
            operatingModeListeners[1] = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        sendThermostatCommand(COMMAND_THERM_ENABLE, "on");
                    }
                }
            };
            modeButtons[1].setOnCheckedChangeListener(operatingModeListeners[1]);
        }

        // Sent after the buttons are built, with the scale taken from GlobalSettings. The
        // displayed unit still changes only when a status carries tempScale.
        sendThermostatCommand(COMMAND_TEMP_SCALE, GlobalSettings.getInstance().isCelsius() ? "celsius" : "fahrenheit");
    }

    /**
     * Applies one status report: it selects the mode and fan buttons, updates the unit and
     * formatter, then shows the set point and current temperature. Any field left null in the
     * report leaves that part of the display unchanged. The button arrays are indexed directly, so
     * updateThermostatLayout must have run first.
     */
    public void updateThermostat(ThermostatStatus thermStatus)
    {
        // The Integer viewID is unboxed for the comparison; a report without a viewID applies to
        // every control that receives it.
        if (thermStatus.viewID == null || thermStatus.viewID == viewIndex)
        {
        	if (thermStatus.userMode != null)
            {
            	if (extraThermInfo != null)
            	{
            		IceLogger.d(TAG, "userMode: " + thermStatus.userMode);
            		// The first entry whose value equals the reported userMode wins; an unmatched
            		// mode leaves the current selection as it is.
            		for (int i = 0; i < extraThermInfo.operationModes.size(); i++)
            		{
            			if (thermStatus.userMode.equals(extraThermInfo.operationModes.get(i).value))
            			{
            				IceLogger.d(TAG, "Found correct user mode:" + extraThermInfo.operationModes.get(i).value + " number: "+i);
            				setMode(modeButtons[i]);
            				break;
            			}
            		}
            	}
            	else
            	{
            		// Without extras only codes 0 and 1 are handled, matching the OFF and ON
            		// default buttons; other codes are ignored.
            		switch (thermStatus.userMode)
                    {
                        case "0":
                            setMode(modeButtons[0]);
                            break;
                        case "1":
                            setMode(modeButtons[1]);
                            break;
                    }
            	}
            }

            if (thermStatus.fanSpeed != null)
            {
            	if (extraThermInfo != null)
            	{
            		IceLogger.d(TAG, "fanSpeed: " + thermStatus.fanSpeed);
            		for (int i = 0; i < extraThermInfo.fanModes.size(); i++)
            		{
            			if (thermStatus.fanSpeed.equals(extraThermInfo.fanModes.get(i).value))
            			{
            				IceLogger.d(TAG, "Found correct fan mode:" + extraThermInfo.fanModes.get(i).value+ " number: "+i);
            				setFanMode(fanButtons[i]);
            				break;
            			}
            		}
            	}
            	else
            	{
            		if (thermStatus.fanSpeed != null)
            		{
            			// Codes 0 to 3 select OFF, LOW, MED and HIGH among the default fan
            			// buttons; other codes are ignored.
            			switch (thermStatus.fanSpeed)
            			{
            				case "0":
            					setFanMode(fanButtons[0]);
            					break;
            				case "1":
            					setFanMode(fanButtons[1]);
            					break;
            				case "2":
            					setFanMode(fanButtons[2]);
            					break;
            				case "3":
            					setFanMode(fanButtons[3]);
            					break;
            			}
            		}
            	}
            }

            // A null or empty scale keeps the previous unit; celsius in any letter case selects
            // DEGREE_C, and any other value selects DEGREE_F.
            if (!Utility.isStringNullOrEmpty(thermStatus.tempScale))
            {
                mTempScale = thermStatus.tempScale.equalsIgnoreCase("celsius") ? DEGREE_C : DEGREE_F;
            }
            
            // Set before the formatting below, so both temperatures in this report and later tap
            // displays use it. Example: with half-degrees in Celsius, 21.5 shows as 21.5; in
            // Fahrenheit, 72.4 shows as 72.
            if (extraThermInfo != null && extraThermInfo.AllowHalfDegreesCelsius && mTempScale.equalsIgnoreCase(DEGREE_C))
            {
                tempDisplayFormatter.setMinimumFractionDigits(1);
                tempDisplayFormatter.setMaximumFractionDigits(1);
            }
            else
            {
                tempDisplayFormatter.setMinimumFractionDigits(0);
                tempDisplayFormatter.setMaximumFractionDigits(0);
            }

            if (thermStatus.targetTemp != null)
            {
            	// While the user is adjusting, and for TEMP_COMMAND_DELAY after sending, the
            	// reported set point is dropped rather than kept. Float.parseFloat expects a plain
            	// number with a dot and throws NumberFormatException otherwise.
            	if (!commandInProgress)
            	{
            		selectedTemperature = Float.parseFloat(thermStatus.targetTemp);
            		temperature.setText(tempDisplayFormatter.format(Float.parseFloat(thermStatus.targetTemp)) + mTempScale);
            		temperatureContainer.animate().alpha(1);
            	}
            }

            // The current temperature is shown only when this report also carries tempScale,
            // although the suffix comes from mTempScale.
            if (thermStatus.roomTemp != null && thermStatus.tempScale != null)
            {
                current.setText(tempDisplayFormatter.format(Float.parseFloat(thermStatus.roomTemp)) + mTempScale);
                currentContainer.animate().alpha(1);

                // If no set point is shown yet, the room temperature seeds it, so the first tap
                // steps from a real value.
                if (Utility.isStringNullOrEmpty(temperature.getText().toString()))
                {
                    selectedTemperature = Float.parseFloat(thermStatus.roomTemp);
                    temperature.setText(tempDisplayFormatter.format(selectedTemperature) + mTempScale);
                    temperatureContainer.animate().alpha(1);
                }
            }
        }
    }

    /**
     * Does nothing unless the view's tag holds its RoomControlsControl. When the tag is set,
     * configuration must be set too; viewIndex holds the id of the control's view (set by DynamicGridLayout).
     */
    private void sendThermostatCommand(String command, String value)
    {
        // Each call builds its own JSON object with roomID, viewID, controlID, commandType and
        // value, then hands its text to the RoomControlsGateway singleton.
        IceLogger.d(TAG, "Send Command: " + command + " Value: " + value);
        // A tag of any other type throws ClassCastException here instead of being skipped.
        RoomControlsControl control = (RoomControlsControl) getTag();

        if (control != null)
        {
            JSONBuilder builder = new JSONBuilder();
            builder.addField("roomID", configuration.roomNumber);
            builder.addField("viewID", Integer.toString(viewIndex));
            builder.addField("controlID", control.id);
            builder.addField("commandType", command);
            builder.addField("value", value);

            RoomControlsGateway.getInstance().sendCommand(builder.toString());
        }
    }

    /**
     * Checks b without sending a command. Every fan listener is detached first, so the check, and
     * any unchecking it causes, triggers none; then listener i is put back on button i. A null b
     * does nothing.
     */
    private void setFanMode(RadioButtonPlus b)
    {
        IceLogger.d(TAG, "called setFanMode");
        if (b != null)
        {
            for (RadioButtonPlus x : fanButtons)
            {
                x.setOnCheckedChangeListener(null);
            }

            b.setChecked(true);

            for (int i = 0; i < fanButtons.length; i++)
            {
                fanButtons[i].setOnCheckedChangeListener(fanModeListeners[i]);
            }
        }
    }

    /**
     * Same detach, check and reattach sequence as setFanMode, applied to the operating-mode
     * buttons and their listeners.
     */
    private void setMode(RadioButtonPlus b)
    {
        IceLogger.d(TAG, "called setMode");
        if (b != null)
        {
            for (RadioButtonPlus x : modeButtons)
            {
                x.setOnCheckedChangeListener(null);
            }

            b.setChecked(true);

            for (int i = 0; i < modeButtons.length; i++)
            {
                modeButtons[i].setOnCheckedChangeListener(operatingModeListeners[i]);
            }
        }
    }

}
