/*
 * Gives press feedback to a list item view and turns an unmoved tap into an item click. It works
 * like ActiveOnTouchListener but has no time limit between presses. On release it routes the click
 * either to the AbsListView through performItemClick or to the RecyclerView holder's item view,
 * depending on which constructor built it. The position is fixed when the listener is created.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public class ListActiveOnTouchListener implements View.OnTouchListener {

    public static final String TAG = "ActiveOnTouchListener";

    private float xOrigin = 0f, yOrigin = 0f;
    private float originalScaleX, originalScaleY;
    private float scaleAmount;
    private boolean doClick = true;
    private static final float MOVEMENT_THRESHOLD = 100f;

    // passed in views
    private AbsListView listParent;
    /**
     * Fixed at construction and also passed as the item id to performItemClick, so a moved item
     * reports its old position unless a new listener is set.
     */
    private int position;
    private RecyclerView.ViewHolder viewHolder;

    /**
     * Each constructor sets exactly one of listParent and viewHolder and leaves the other null,
     * which selects the click route on release.
     */
    public ListActiveOnTouchListener(AbsListView listParent, int position, float mScaleAmount)
    {
        scaleAmount = mScaleAmount;
        this.listParent = listParent;
        viewHolder = null;
        this.position = position;
    }

    public ListActiveOnTouchListener(RecyclerView.ViewHolder viewHolder, int position, float mScaleAmount)
    {
        scaleAmount = mScaleAmount;
        this.viewHolder = viewHolder;
        listParent = null;
        this.position = position;
    }

    /**
     * Uses the same default shrink of 0.03 as ActiveOnTouchListener.
     */
    public ListActiveOnTouchListener(AbsListView listParent, int position)
    {
        this(listParent, position, .03f);
    }

    public ListActiveOnTouchListener(RecyclerView.ViewHolder viewHolder, int position)
    {
        this(viewHolder, position, .03f);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                xOrigin = event.getRawX();
                yOrigin = event.getRawY();
                originalScaleX = v.getScaleX();
                originalScaleY = v.getScaleY();

                v.setScaleX(originalScaleX - scaleAmount);
                v.setScaleY(originalScaleY - scaleAmount);
                v.setPressed(true);


                    // Every new press re-arms the click; only a drag within the same gesture
                    // clears it.
                    doClick = true;

                break;
            case MotionEvent.ACTION_CANCEL:
                v.setScaleX(originalScaleX);
                v.setScaleY(originalScaleY);
                v.setPressed(false);
                break;

            case MotionEvent.ACTION_MOVE:
                float xDiff = Math.abs(event.getRawX() - xOrigin);
                float yDiff = Math.abs(event.getRawY() - yOrigin);
                // Same 100-pixel rule per axis: a vertical drag of 120 pixels restores the view
                // and cancels the click.
                if(xDiff > MOVEMENT_THRESHOLD || yDiff > MOVEMENT_THRESHOLD){
                    v.setScaleX(originalScaleX);
                    v.setScaleY(originalScaleY);
                    v.setPressed(false);
                    doClick = false;
                }
                break;

            case MotionEvent.ACTION_UP:

                v.setScaleX(originalScaleX);
                v.setScaleY(originalScaleY);
                v.setPressed(false);

                if(doClick) {
                    if(listParent != null) {
                        // The position serves as both the item position and its id.
                        listParent.performItemClick(v, position, position);
                    }
                    if(viewHolder != null) {
                        // performClick runs whatever click listener the holder's item view has
                        // set.
                        viewHolder.itemView.performClick();
                    }
                }
                break;
        }
        // Consumes every event, so the calls above are the only way this view produces a click.
        return true;

    }
}
