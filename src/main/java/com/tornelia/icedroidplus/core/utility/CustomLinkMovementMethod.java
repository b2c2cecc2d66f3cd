/*
 * Each tap is routed by hand so that web links stay in the app. On ACTION_UP the touch point is
 * turned into a character offset and any URLSpan there goes to openLink; every other event, and an
 * up with no link under it, goes to LinkMovementMethod. getInstance returns a new object each
 * time, bound to the activity that openLink needs in order to start intents.
 */
package com.tornelia.icedroidplus.core.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.global.utility.Utility;

/**
 * Makes the links in rendered HTML text clickable. Web links open in the in-app browser activity;
 * any other link (tel:, mailto:, ...) goes to the system through ACTION_VIEW.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    private Activity activity;

    /**
     * Not a shared singleton like the framework's getInstance, because each instance keeps its own
     * activity.
     */
    public static CustomLinkMovementMethod getInstance(Activity activity) {
        CustomLinkMovementMethod method = new CustomLinkMovementMethod();
        method.activity = activity;
        return method;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Turns view coordinates into layout coordinates: with a touch at x = 120, a left
            // padding of 20 and no scroll, x is 100.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

            // A zero-length range returns the spans covering that offset; when links nest, the
            // first one returned wins.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                openLink(links[0].getURL());
                // Consuming the up stops super from also running the span's own onClick, which
                // would open the link a second time.
                return true;
            }
        }

        // Down and move events still reach the framework, so the link can be highlighted and the
        // text scrolled.
        return super.onTouchEvent(widget, buffer, event);
    }

    private void openLink(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        Intent intent;
        // A link with no scheme gives a null scheme, which fails both checks and goes to
        // ACTION_VIEW.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            intent = new Intent(activity, BrowserIceActivity.class);
            intent.putExtra("url", url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        Utility.startActivityIfHandled(activity, intent);
    }
}
