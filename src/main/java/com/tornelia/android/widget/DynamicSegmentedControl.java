/*
 * Builds a horizontal row of segment buttons as children of a RadioGroup. Each addButton call
 * creates a themed RadioButtonPlus and inserts it; normalizeSiblings then restyles every child by
 * its position and splits maxWidth evenly among them. setMaxWidth and setMaxHeight should be
 * called before the first segment is added, since existing segments pick up new values only at the
 * next add.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

public class DynamicSegmentedControl extends RadioGroup {
    public static final String TAG = "DynamicSegmentedControl";

    private IceThemeUtils mTheme = new IceThemeUtils();

    /**
     * Total row width and segment height in pixels; left at 0, segments get width 0 and match the
     * parent's height.
     */
    private int maxWidth;
    private int maxHeight;

    public DynamicSegmentedControl(Context context) {
        super(context);
    }

    public DynamicSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidth(int width) {
        this.maxWidth = width;
    }

    public void setMaxHeight(int height) {
        this.maxHeight = height;
    }

    public RadioButtonPlus addButton(String title) {
        return addButton(getChildCount(), title);
    }

    public RadioButtonPlus addButton(int position, String title) {
        // Define and add a new control
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, maxHeight > 0 ? maxHeight : LayoutParams.MATCH_PARENT);
        RadioButtonPlus container_button = new RadioButtonPlus(getContext());
        container_button.setButtonDrawable(R.color.trans);
        container_button.setTextColor(this.getResources().getColor(R.color.white));
        container_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_room_control));
        container_button.setCustomFont(this.getContext(), mTheme.getStyleFont(getContext(), R.attr.font_1_bold));
        container_button.setGravity(Gravity.CENTER);
        container_button.setText(title);
        // Positions are clamped: below 0 inserts first, at or past the child count appends, so
        // addButton(-3, t) and addButton(99, t) both succeed.
        if(position < 0) {
            addView(container_button, 0, params);
        } else if(position >= getChildCount()) {
            addView(container_button, params);
        } else {
            addView(container_button, position, params);
        }

        // Update the children dimensions & backgrounds
        normalizeSiblings();
        return container_button;
    }

    private void normalizeSiblings() {
        // Runs over all children each time, because an add changes which child is first and last
        // and the shared width. A lone segment gets only the left background. Width is maxWidth /
        // count by integer division: 170 px over 3 segments gives 56 px each, with 2 px left over.
        for(int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if(i == 0) {
                    // Apply leftmost background
                    child.setBackgroundDrawable(mTheme.roomControlsLeftButtonBgSelector(getContext()));
                } else if(i == getChildCount() - 1) {
                    // Apply rightmost background
                    child.setBackgroundDrawable(mTheme.roomControlsRightButtonBgSelector(getContext()));
                } else {
                    // Apply straight background
                    child.setBackgroundDrawable(mTheme.roomControlsStraightButtonBgSelector(getContext()));
                }
                ViewGroup.LayoutParams params = child.getLayoutParams();
                params.width = maxWidth / getChildCount();
                child.setLayoutParams(params);
        }
    }
}
