package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid view that is as tall as all of its rows, so that it can sit inside a scroll view
 * (which then does the scrolling) instead of scrolling on its own.
 */
public class ExpandedGridView extends GridView {

    public ExpandedGridView(Context context) {
        super(context);
    }

    public ExpandedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a measure spec holds (two bits carry the mode), AT_MOST so that the
        // grid measures every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The width is measured as given. Integer.MAX_VALUE >> 2 is 536,870,911, far taller than
        // any real grid, so the grid ends at its last row.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
