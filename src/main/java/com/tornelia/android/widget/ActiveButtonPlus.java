package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tornelia.icedroidplus.core.utility.listeners.ActiveOnTouchListener;

/**
 * Themed-font button that gives the same touch feedback as ActiveImageButton, with the
 * listener's default scale of 0.03.
 */
public class ActiveButtonPlus extends ButtonPlus {
	public ActiveButtonPlus(Context context) {
		super(context);
		addTouchListener();
	}

	public ActiveButtonPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTouchListener();
	}

	public ActiveButtonPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTouchListener();
	}

	/**
	 * The listener is set in every constructor, so rows built in code get the press feedback too;
	 * a later setOnTouchListener call replaces it.
	 */
	private void addTouchListener() {
		setOnTouchListener(new ActiveOnTouchListener());
	}
}
