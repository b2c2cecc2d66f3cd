/*
 * Forwards each scroll position change of the ScrollView to one optional listener, passing itself
 * along so that a listener shared by several views can tell them apart; setting a new listener
 * replaces the previous one.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view that reports every scroll change to a listener (the phone header parallax).
 */
public class IceScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(IceScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener;

    public IceScrollView(Context context) {
        super(context);
    }

    public IceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IceScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Until setScrollViewListener is called, or after it is given null, scroll changes are
        // simply not reported.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
