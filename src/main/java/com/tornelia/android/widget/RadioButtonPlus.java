/*
 * Radio button whose font comes from the theme when inflated from a layout, with bold text styles
 * getting the bold theme font; TextViewPlus does the loading and caching.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Radio button in the theme's font, set the same way as TextViewPlus.
 */
public class RadioButtonPlus extends RadioButton {

    public RadioButtonPlus(Context context) {
        // Built in code, it keeps the default typeface until setCustomFont is called.
        super(context);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewPlus.applyThemeFont(this, context);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextViewPlus.applyThemeFont(this, context);
    }

    public void setCustomFont(Context context, String font) {
        TextViewPlus.setCustomFont(this, context, font);
    }
}
