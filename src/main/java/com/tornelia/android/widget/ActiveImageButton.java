/*
 * An ImageButton whose constructors each install an ActiveOnTouchListener built with 0.25;
 * setTouchScale swaps in a new listener with another value.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.tornelia.icedroidplus.core.utility.listeners.ActiveOnTouchListener;

public class ActiveImageButton extends ImageButton {
	public ActiveImageButton(Context context) {
		super(context);
		addTouchListener();
	}

	public ActiveImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTouchListener();
	}

	public ActiveImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTouchListener();
	}

	private void addTouchListener() {
		setOnTouchListener(new ActiveOnTouchListener(0.25f));
	}

	/**
	 * Replaces the listener set at construction, because a view keeps only one touch listener; any
	 * later setOnTouchListener call drops this one too.
	 */
	public void setTouchScale(float scale) {
		setOnTouchListener(new ActiveOnTouchListener(scale));
	}
}
