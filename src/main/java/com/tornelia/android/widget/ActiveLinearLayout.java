package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.tornelia.icedroidplus.core.utility.listeners.ActiveOnTouchListener;

/**
 * Linear layout used as a button (the +/- quantity controls), with the same touch feedback as
 * ActiveImageButton and the listener's default scale of 0.03.
 */
public class ActiveLinearLayout extends LinearLayout {
	public ActiveLinearLayout(Context context) {
		super(context);
		addTouchListener();
	}

	public ActiveLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTouchListener();
	}

	public ActiveLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTouchListener();
	}

	/**
	 * Set from every constructor, so layouts inflated from XML and those built in code both get
	 * the feedback; another setOnTouchListener call replaces it.
	 */
	private void addTouchListener() {
		setOnTouchListener(new ActiveOnTouchListener());
	}
}
