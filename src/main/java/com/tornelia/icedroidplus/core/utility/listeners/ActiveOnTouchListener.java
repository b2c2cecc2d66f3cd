/*
 * Gives a view press feedback and decides for itself when a tap counts as a click. On down it
 * shrinks the view by a fixed amount and marks it pressed. Up, cancel, or a drag past the
 * threshold restores the scale. A click fires on up only if the finger stayed within 100 pixels of
 * its down point and the press came more than 500 ms after the last accepted press.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.view.MotionEvent;
import android.view.View;

import org.joda.time.DateTime;

public class ActiveOnTouchListener implements View.OnTouchListener {
    public static final String TAG = "ActiveOnTouchListener";

    /**
     * Raw screen coordinates of the down event, against which each move is measured.
     */
    private float mXOrigin = 0f, mYOrigin = 0f;
    private float mOriginalScaleX, mOriginalScaleY;
    private float mScaleAmount;
    /**
     * Cleared by a drag, or by a down that comes too soon after the last accepted press; set again
     * on up.
     */
    private boolean mDoClick = true;
    private static final float MOVEMENT_THRESHOLD = 100f;
    /**
     * Updated only by presses that pass the 500 ms check, so taps at 0, 300 and 600 ms give click,
     * no click, click.
     */
    private long mLastClick = 0;

    public ActiveOnTouchListener()
    {
        mScaleAmount = .03f;
    }

    public ActiveOnTouchListener(float mScaleAmount)
    {
        this.mScaleAmount = mScaleAmount;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                mXOrigin = event.getRawX();
                mYOrigin = event.getRawY();
                mOriginalScaleX = v.getScaleX();
                mOriginalScaleY = v.getScaleY();


                // Example: at scale 1.0 with the default 0.03, the view shrinks to 0.97 on both
                // axes.
                v.setScaleX(mOriginalScaleX - mScaleAmount);
                v.setScaleY(mOriginalScaleY - mScaleAmount);
                v.setPressed(true);

                long now = DateTime.now().getMillis();

                // ignore presses that follow the previous one within 500 ms
                if(now - mLastClick > 500) {
                    mDoClick = true;
                    mLastClick = now;
                }
                else
                    mDoClick = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setScaleX(mOriginalScaleX);
                v.setScaleY(mOriginalScaleY);
                v.setPressed(false);
                break;

            case MotionEvent.ACTION_MOVE:
                float xDiff = Math.abs(event.getRawX() - mXOrigin);
                float yDiff = Math.abs(event.getRawY() - mYOrigin);
                // Measured in raw pixels per axis: a drag from x 200 to x 350 gives 150, which
                // cancels the click even if the finger comes back before release.
                if(xDiff > MOVEMENT_THRESHOLD || yDiff > MOVEMENT_THRESHOLD){
                    v.setScaleX(mOriginalScaleX);
                    v.setScaleY(mOriginalScaleY);
                    v.setPressed(false);
                    mDoClick = false;
                }
                break;

            case MotionEvent.ACTION_UP:

                v.setScaleX(mOriginalScaleX);
                v.setScaleY(mOriginalScaleY);
                v.setPressed(false);

                // run onClick if we're near the origin point
                if(mDoClick)
                    v.performClick();

                mDoClick = true;
                break;
        }
        // Consuming every event keeps the view's own click handling from running, so performClick
        // above is the only click path.
        return true;

    }
}
