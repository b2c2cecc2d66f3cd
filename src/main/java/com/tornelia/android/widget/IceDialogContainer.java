/*
 * Wraps dialog content so that touches hide the soft keyboard and, at most once per 5 seconds,
 * restore full dim level and restart the IceTimeoutManager timers. This work happens before the
 * event is passed on, so children still receive every touch.
 */
package com.tornelia.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;

public class IceDialogContainer extends RelativeLayout {
    public static final String TAG = "IceDialogContainer";

    public Context context;
    /**
     * True when the next touch may reset the timers; cleared on a reset and set again 5 seconds
     * later.
     */
    private boolean resetTouchTimer = true;

    public IceDialogContainer(Context context) {
        super(context);
        this.context = context;
    }

    public IceDialogContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public IceDialogContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Close the soft keyboard
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Runs for every dispatched event, moves and lifts included, not only the first touch.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

        // Timer resets need an Activity context to reach its Window; with any other context only
        // the keyboard is hidden.
        if(resetTouchTimer && context instanceof Activity) {
            // Reset the dim level and the timers
            IceTimeoutManager.getInstance().setDimLevel(context, ((Activity) context).getWindow(), IceTimeoutManager.DIM_LEVEL_FULL);
            IceTimeoutManager.getInstance().startTimer(context);
            IceTimeoutManager.getInstance().startWindowTimer(context, ((Activity) context).getWindow());

            // Lockout additional TouchEvent resets for 5 seconds
            resetTouchTimer = false;
            // The delayed runnable reopens the window; touches in the meantime still reach
            // children but do not reset the timers.
            postDelayed(new Runnable() {
                public void run() {
                    resetTouchTimer = true;
                }
            }, 5000);
        }
        return super.dispatchTouchEvent(ev);
    }
}
