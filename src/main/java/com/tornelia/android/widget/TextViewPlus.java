package com.tornelia.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.HashMap;

/**
 * Text view in the theme's font. Inflated from a layout it takes font_1, or font_1_bold when the
 * layout asks for a bold text style; one built in code keeps the default font until
 * setCustomFont is called. The other Plus widgets load their fonts through the helpers here.
 */
public class TextViewPlus extends TextView {

    /**
     * Fonts already read from the assets, by path, so that each file is loaded once for all
     * views.
     */
    private static final HashMap<String, Typeface> sFonts = new HashMap<String, Typeface>();

    /**
     * Built in code: no theme font is applied here.
     */
    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeFont(this, context);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeFont(this, context);
    }

    /**
     * @param font asset path of the font file, as the font_1 and font_1_bold theme attributes
     *             give it, e.g. "fonts/DejaVuSans.ttf".
     */
    public void setCustomFont(Context context, String font) {
        setCustomFont(this, context, font);
    }

    /**
     * An empty name, which IceThemeUtils.getStyleFont returns for an unresolved attribute, leaves
     * the current typeface.
     */
    static void setCustomFont(TextView view, Context context, String font) {
        if (font == null || font.length() == 0) {
            return;
        }
        Typeface typeface;
        // Entries are never removed, so every distinct path stays loaded for the life of the
        // process; the lock keeps two callers from loading one file twice.
        synchronized (sFonts) {
            typeface = sFonts.get(font);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), font);
                sFonts.put(font, typeface);
            }
        }
        view.setTypeface(typeface);
    }

    /**
     * Bold text (android:textStyle="bold" in the layout) gets font_1_bold, the rest font_1.
     */
    static void applyThemeFont(TextView view, Context context) {
        // Reads the style the super constructor took from the layout; a null typeface counts as
        // not bold.
        boolean bold = view.getTypeface() != null && view.getTypeface().isBold();
        setCustomFont(view, context, new IceThemeUtils().getStyleFont(context,
                bold ? R.attr.font_1_bold : R.attr.font_1));
    }
}
