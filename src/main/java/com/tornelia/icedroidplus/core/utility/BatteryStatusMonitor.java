package com.tornelia.icedroidplus.core.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * The BatteryStatusMonitor class performs monitoring of the device's battery level and status changes,
 * and pushes those changes out to any listening class.  Any class that wishes to use this class must
 * invoke the {@link #enableBatteryMonitor(String, BatteryStatusListener) } method,
 * passing in a class to handle updates.  Please note that due to the battery being checked often,
 * such classes should not perform any heavy processing in their status handlers.
 */
public class BatteryStatusMonitor {

    public static final String TAG = "BatteryStatusMonitor";
    public static final int BATTERY_25 = 1;
    public static final int BATTERY_50 = 2;
    public static final int BATTERY_75 = 3;
    public static final int BATTERY_FULL = 4;
    private static BatteryStatusMonitor instance;
    public boolean enabled;
    public int currentBatteryLevel;
    public boolean isCharging;
    private Context context;
    private IntentFilter batteryChangedFilter;
    /**
     * Runs on the main thread, since it is registered without a Handler.
     */
    private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int rawBatteryLevelNumber = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // If both extras are missing, -1 / -1 gives 1.0, which is reported as BATTERY_FULL.
            float batteryLevelPercentage = (float) rawBatteryLevelNumber / (float) batteryScale;
            // Maps the fraction onto quarters, rounding half up. For example, 37/100 gives 1.48,
            // which rounds to 1 (BATTERY_25), and 63/100 gives 2.52, which rounds to 3
            // (BATTERY_75).
            int batteryLevelNumber = BigDecimal.valueOf(batteryLevelPercentage).multiply(BigDecimal.valueOf(4)).setScale(0, RoundingMode.HALF_UP).intValue();
            int isChargingRaw = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            isCharging = isChargingRaw == BatteryManager.BATTERY_STATUS_CHARGING ||
                    isChargingRaw == BatteryManager.BATTERY_STATUS_FULL;

            switch (batteryLevelNumber) {
                case 1:
                    currentBatteryLevel = BATTERY_25;
                    break;
                case 2:
                    currentBatteryLevel = BATTERY_50;
                    break;
                case 3:
                    currentBatteryLevel = BATTERY_75;
                    break;
                case 4:
                    currentBatteryLevel = BATTERY_FULL;
                    break;
                // Levels below 12.5% round to 0 and are reported as BATTERY_25, never as empty.
                default:
                    currentBatteryLevel = BATTERY_25;
                    break;
            }

            // Notify all battery status listeners.
            for (BatteryStatusListener listener : batteryStatusListeners.values()) {
                if (listener != null) {
                    listener.onBatteryStatusChanged(currentBatteryLevel, isCharging);
                }
            }
        }
    };
    private HashMap<String, BatteryStatusListener> batteryStatusListeners;

    /**
     * Private constructor for the BatteryStatusMonitor class, for the purpose of satisfying the
     * singleton pattern.
     */
    private BatteryStatusMonitor(Context context) {
        this.context = context;
        this.batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        this.batteryStatusListeners = new HashMap<>();
    }

    /**
     * Listens for changes in the battery status (level or charging state).
     *
     * @param listenerId The listener ID to register to the BatteryStatusMonitor.
     * @param listener The BatteryStatusListener class to register to the BatteryStatusMonitor.
     */
    public void enableBatteryMonitor(String listenerId, BatteryStatusListener listener) {
        // If we haven't registered for battery updates in the past, do so now.
        if (!enabled) {
            // Registers only once. Later calls just add listeners to the one receiver.
            context.registerReceiver(batteryChangedReceiver, batteryChangedFilter);
        }

        // Registering again under the same ID replaces the earlier listener.
        this.batteryStatusListeners.put(listenerId, listener);
        enabled = true;
    }

    /**
     * Stops all battery monitoring and removes all battery status listeners.
     */
    public void disableMonitor() {
        // If we were previously monitoring the battery...
        if (enabled) {
            // Stop monitoring for battery status changes.
            context.unregisterReceiver(batteryChangedReceiver);
        }

        // Every listener is dropped, so each caller must register again after re-enabling.
        this.batteryStatusListeners.clear();
        enabled = false;
    }

    /**
     * Retrieves the singleton instance of the BatteryStatusMonitor class.  Note that in order for
     * this method to work, you must use {@link #getInstance(android.content.Context) } first,
     * or this method will return null.
     *
     * @return An instantiated BatteryStatusMonitor.
     */
    public static BatteryStatusMonitor getInstance() {
        return instance;
    }

    /**
     * Creates a new singleton instance of the BatteryStatusMonitor class, disabling any previous one.
     *
     * @param context The context to use to setup the class.
     * @return An instantiated BatteryStatusMonitor.
     */
    public static BatteryStatusMonitor getInstance(Context context) {
        if (instance != null) {
            // The old instance is unregistered first so its receiver does not stay registered
            // after it is replaced.
            instance.disableMonitor();
        }

        // Keeps the application context so the singleton does not hold on to an Activity.
        instance = new BatteryStatusMonitor(context.getApplicationContext());
        return instance;
    }

    public interface BatteryStatusListener {
        public void onBatteryStatusChanged(int currentBatteryLevel, boolean isCharging);
    }
}
