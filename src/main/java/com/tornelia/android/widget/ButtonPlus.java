/*
 * Button whose font comes from the theme when it is inflated from a layout; the font loading and
 * its shared cache are done by the static helpers in TextViewPlus.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in the theme's font, set the same way as TextViewPlus.
 */
public class ButtonPlus extends Button {

    public ButtonPlus(Context context) {
        // Built in code, it keeps the default typeface until setCustomFont is called.
        super(context);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewPlus.applyThemeFont(this, context);
    }

    public ButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextViewPlus.applyThemeFont(this, context);
    }

    public void setCustomFont(Context context, String font) {
        TextViewPlus.setCustomFont(this, context, font);
    }
}
