/*
 * A ListView without dividers that works as one scroll wheel of the time picker. When scrolling
 * stops, it clears the selected state of each visible row's first child, smooth-scrolls the row
 * after the first visible one to a third of the height from the top, and calls the listener.
 * getCurrentValue reads that same row. setInitialTime selects the row before a position so that
 * the position becomes the current one.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class TimePickerListView extends ListView
{
	public static final String TAG = "TimePickerListView";
    private Integer directionValue = null;
    private boolean scrollingToTop = true;
    private OnTimePickerChangedListener listener;
    private Context context;

    public interface OnTimePickerChangedListener
    {
        public void onTimeChanged();
    }

    public TimePickerListView(Context context)
    {
        super(context);
        this.context = context;
        initialize();
    }

    public TimePickerListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    /**
     * Initialize the list view
     */
    private void initialize()
    {
        setListeners();
        setDivider(null);
    }

    /**
     * Set listeners
     */
    private void setListeners()
    {
        setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (view != null)
                {
                    if (view.getChildCount() > 0)
                    {
                        for (int i = 0; i < view.getChildCount(); ++i)
                        {
                             // Each row must be a LinearLayout whose first child is the item view,
                             // or this cast fails.
                             LinearLayout ll = (LinearLayout) view.getChildAt(i);
                             ll.getChildAt(0).setSelected(false);
                        }
                    }
                }
                // The middle row is snapped into place at a third of the list height from the top,
                // then the listener is notified.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
                {
                    int currentLineToSelect = view.getFirstVisiblePosition() + 1;

                    // The offset is a third of the layout-params height, so it is a real pixel
                    // third only when that height is set in pixels.
                    view.smoothScrollToPositionFromTop(currentLineToSelect, getLayoutParams().height / 3);

                    if (listener != null)
                    {
                        // Called right after the smooth scroll starts, so getCurrentValue reads
                        // the row after the first visible one at this moment.
                        listener.onTimeChanged();
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){}
        });
    }

    public String getCurrentValue()
    {
        return (String) getAdapter().getItem(getFirstVisiblePosition() + 1);
    }
    
    public void setInitialTime(int value)
    {
        // For example, setInitialTime(1) for AM selects the blank row 0, which leaves AM as the
        // second visible row.
        setSelection(value - 1);
    }

    public void setOnTimePickerChangedListener(OnTimePickerChangedListener changedListener)
    {
        listener = changedListener;
    }

}
