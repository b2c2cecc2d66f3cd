/*
 * An ImageView whose constructors each install an ActiveOnTouchListener built with 0.03, a smaller
 * default than the button's; setTouchScale swaps in a listener with another value.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tornelia.icedroidplus.core.utility.listeners.ActiveOnTouchListener;

public class ActiveImageView extends ImageView {
	public ActiveImageView(Context context) {
		super(context);
		addTouchListener();
	}

	public ActiveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTouchListener();
	}

	public ActiveImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTouchListener();
	}

	private void addTouchListener() {
		setOnTouchListener(new ActiveOnTouchListener(0.03f));
	}

	/**
	 * Replaces the current touch listener, because a view keeps only one; a later
	 * setOnTouchListener call would drop this one too.
	 */
	public void setTouchScale(float scale) {
		setOnTouchListener(new ActiveOnTouchListener(scale));
	}
}
