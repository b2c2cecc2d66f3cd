package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * Checked text view (a single-choice list row) in the theme's font, set the same way as
 * TextViewPlus.
 */
public class CheckedTextViewPlus extends CheckedTextView {

    /**
     * Built in code, it keeps the default font until setCustomFont is called; only the inflating
     * constructors apply the theme font.
     */
    public CheckedTextViewPlus(Context context) {
        super(context);
    }

    public CheckedTextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewPlus.applyThemeFont(this, context);
    }

    public CheckedTextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextViewPlus.applyThemeFont(this, context);
    }

    /**
     * font is an asset path; null or empty leaves the current typeface.
     */
    public void setCustomFont(Context context, String font) {
        TextViewPlus.setCustomFont(this, context, font);
    }
}
