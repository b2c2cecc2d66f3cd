/*
 * Robolectric tests of two widget behaviours. The first loads font files from the assets into
 * TextViewPlus and ButtonPlus, both directly and through the theme attributes that IceThemeUtils
 * resolves. The second sends a down and then an up to ActiveButtonPlus and ActiveLinearLayout,
 * checking the scale, the pressed state and the click after each event.
 */
package com.tornelia.android.widget;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The themed font of the Plus widgets and the press feedback of the Active widgets. A plain
 * Application, so that IceApplication's start-up does not run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {

    @Test
    public void setCustomFontLoadsTheThemeFontFromTheAssets() {
        Context context = RuntimeEnvironment.getApplication();
        TextViewPlus label = new TextViewPlus(context);
        // The font before any setCustomFont call; the later checks compare against it.
        Typeface standard = label.getTypeface();

        // A missing asset throws here; a file that does not load gives Typeface.DEFAULT.
        label.setCustomFont(context, "fonts/DejaVuSans.ttf");
        Typeface regular = label.getTypeface();
        assertNotNull(regular);
        // These checks compare objects rather than values, so they pass only because each loaded
        // font is a new Typeface.
        assertNotSame(standard, regular);
        assertNotSame(Typeface.DEFAULT, regular);

        ButtonPlus button = new ButtonPlus(context);
        button.setCustomFont(context, "fonts/DejaVuSans-Bold.ttf");
        // The bold file yields a separate Typeface from the regular one.
        assertNotSame(regular, button.getTypeface());
        assertNotSame(Typeface.DEFAULT, button.getTypeface());

        // An unresolved theme attribute gives "", which keeps the current font.
        label.setCustomFont(context, "");
        // The same object must remain; a fresh load of the regular file would fail this check.
        assertSame(regular, label.getTypeface());

        // The app theme names the fonts, and a widget inflated with it takes font_1.
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        assertEquals("fonts/DejaVuSans.ttf", new IceThemeUtils().getStyleFont(themed, R.attr.font_1));
        assertEquals("fonts/DejaVuSans-Bold.ttf", new IceThemeUtils().getStyleFont(themed, R.attr.font_1_bold));
        // An empty attribute set leaves the theme as the only source of the font.
        TextViewPlus inflated = new TextViewPlus(themed, Robolectric.buildAttributeSet().build());
        assertNotSame(standard, inflated.getTypeface());
        assertNotSame(Typeface.DEFAULT, inflated.getTypeface());
    }

    @Test
    public void activeWidgetsShrinkWhilePressedAndClickOnRelease() {
        Context context = RuntimeEnvironment.getApplication();
        assertPressFeedback(new ActiveButtonPlus(context));
        assertPressFeedback(new ActiveLinearLayout(context));
    }

    private void assertPressFeedback(View view) {
        // A one-element array, because the anonymous listener can only capture final locals but
        // still needs to set the flag.
        final boolean[] clicked = new boolean[1];
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });

        // ActiveOnTouchListener's default shrink: 1.0 is drawn at 0.97 while pressed.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        assertEquals(0.97f, view.getScaleX(), 0.001f);
        assertEquals(0.97f, view.getScaleY(), 0.001f);
        assertTrue(view.isPressed());
        // A click must not fire on the down alone.
        assertFalse(clicked[0]);

        // The up comes 50 ms after the down, at the same point, so it counts as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0));
        assertEquals(1f, view.getScaleX(), 0.001f);
        assertEquals(1f, view.getScaleY(), 0.001f);
        assertFalse(view.isPressed());
        // The click fires on release, once the scale is back to 1.
        assertTrue(clicked[0]);
    }
}
