package com.tornelia.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Clock: shows the current time with a SimpleDateFormat pattern, in the themed font of
 * TextViewPlus, and redraws itself every minute (and on time or zone changes) while attached to
 * a window. Without setDateString the pattern is the dashboard's time ("H:mm" or "h:mma", by the
 * 24-hour setting); without setTimeZone the zone is the hotel's.
 */
public class DateViewPlus extends TextViewPlus {

    private String mDateString;
    private TimeZone mTimeZone;
    /**
     * Keeps repeated attaches from registering twice, and a detach from unregistering a receiver
     * that is not registered, which throws IllegalArgumentException.
     */
    private boolean mReceiverRegistered;

    /**
     * Runs on the main thread, once a minute and on each time or zone change.
     */
    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    public DateViewPlus(Context context) {
        super(context);
    }

    public DateViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes effect at the next update; call updateClock to show it at once.
     */
    public void setDateString(String dateString) {
        mDateString = dateString;
    }

    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
        updateClock();
    }

    /**
     * The 24-hour setting is read again on every update, so a change to it shows at the next tick.
     */
    public void updateClock() {
        String pattern = mDateString;
        if (pattern == null) {
            pattern = GlobalSettings.getInstance().is24Hour() ? "H:mm" : "h:mma";
        }
        // Formats in the app's locale and the hotel's zone, unless a zone was set.
        SimpleDateFormat format = IceCalendarManager.getSimpleDateFormat(pattern);
        if (mTimeZone != null) {
            format.setTimeZone(mTimeZone);
        }
        setText(format.format(new Date()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // ACTION_TIME_TICK reaches only receivers registered in code, which is why the view
            // registers here instead of in the manifest.
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // Registered on the view's context, so it must be unregistered on detach or that
            // context keeps holding the receiver.
            getContext().registerReceiver(mTimeReceiver, filter);
            mReceiverRegistered = true;
        }
        // Shows the time at once, since the next tick may be up to a minute away.
        updateClock();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mReceiverRegistered) {
            getContext().unregisterReceiver(mTimeReceiver);
            mReceiverRegistered = false;
        }
    }
}
