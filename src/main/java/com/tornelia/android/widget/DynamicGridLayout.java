/*
 * Places themed controls on a fixed grid inside a RelativeLayout: landscape uses 20 columns by 16
 * rows, portrait 16 columns by 20 rows, and a cell is the layout's pixel size divided by those
 * counts. Each add method first calls measureLayout to fill the shared cell size and margin
 * fields. It then wraps a new control in a FrameLayout inset by the margin and adds that wrapper
 * with a size and offset given in whole cells. Every add raises itemCount until removeAllViews
 * clears it. Items should be added only after the layout has been laid out, since the grid comes
 * from getLeft, getTop, getRight and getBottom.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RoomControlsConfiguration;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

public class DynamicGridLayout extends RelativeLayout {
    public static final String TAG = "DynamicGridLayout";

    /**
     * Cells across and down for each orientation; landscape and portrait swap the two counts.
     */
    private static final int GRID_COLUMN_COUNT_LAND = 20;
    private static final int GRID_COLUMN_COUNT_PORT = 16;

    private static final int GRID_ROW_COUNT_LAND = 16;
    private static final int GRID_ROW_COUNT_PORT = 20;

    /**
     * Gap around each control in dp; measureLayout converts it to pixels, so at a density scale of
     * 1.5 it becomes 15 px.
     */
    private static final int CONTROL_MARGIN = 10;

    private IceThemeUtils mTheme = new IceThemeUtils();

    /**
     * Cell width, cell height and margin in pixels, written by measureLayout and read by every add
     * method.
     */
    int columnSize;
    int rowSize;
    int margin;

    /**
     * Layout bounds in parent coordinates from the last measurement; a zero startX or startY makes
     * the next add measure again.
     */
    int startX;
    int startY;
    int endX;
    int endY;

    /**
     * Counts add calls rather than child views; only the removeAllViews override below resets it.
     */
    private int itemCount;

    public DynamicGridLayout(Context context) {
        super(context);
    }

    public DynamicGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    private void measureLayout() {
        // Measures once and reuses the cached values afterwards. The test is on startX and startY,
        // so a layout whose left or top edge sits at 0 is measured again on every add. An add made
        // before the first layout pass reads zero bounds and gets zero-size cells, and the next
        // add measures again.
        if(startX == 0 || startY == 0) {
            // Get the positions of the layout bounds
            startX = getLeft();
            startY = getTop();
            endX = getRight();
            endY = getBottom();

            // Calculate the size of column boxes in pixels
            columnSize = (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) ?
                            (endX - startX) / GRID_COLUMN_COUNT_LAND : (endX - startX) / GRID_COLUMN_COUNT_PORT;
                    // Integer division drops the remainder: a landscape layout 1010 px wide and
                    // 800 px tall gives columnSize 1010 / 20 = 50 and rowSize 800 / 16 = 50,
                    // leaving 10 px unused at the right. Orientation is read only while measuring,
                    // so cached sizes stay as they are until a new measurement runs.
                    rowSize = (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) ?
                                    (endY - startY) / GRID_ROW_COUNT_LAND : (endY - startY) / GRID_ROW_COUNT_PORT;

                    // Calculate the view margins in pixels
                    margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CONTROL_MARGIN, getResources().getDisplayMetrics());
        }
    }

    public void addLabel(int column, int row, int width, int height, String label) {
        // Update the grid measurements
        measureLayout();
        itemCount++;

        // Define the container
        FrameLayout container = new FrameLayout(getContext());
        // The label is inset only on the left and right, unlike the other controls, so with bottom
        // gravity its text sits on the wrapper's bottom edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = margin;
        params.rightMargin = margin;

        // Define the themed label
        TextViewPlus container_label = new TextViewPlus(getContext());
        container_label.setTextColor(this.getResources().getColor(R.color.white));
        container_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_xsmall));
        container_label.setCustomFont(getContext(), mTheme.getStyleFont(getContext(), R.attr.font_1));
        container_label.setGravity(Gravity.BOTTOM);
        container_label.setText(label);
        container.addView(container_label, params);

        // Add the view
        LayoutParams gridParams = new LayoutParams(columnSize * width, rowSize * height);
        // Size and offset are whole cells from the grid's top-left corner: with 50 px cells,
        // column 2, row 3, width 4 and height 1 give a 200 x 50 px box at 100, 150 px. Values past
        // the grid are placed as given, beyond its edge.
        gridParams.leftMargin = columnSize * column;
        gridParams.topMargin = rowSize * row;
        addView(container, gridParams);
    }

    /**
     * Returns the button so the caller can attach click handling; its wrapper is inset by the
     * margin on all four sides.
     */
    public ButtonPlus addButton(int column, int row, int width, int height, String title) {
        // Update the grid measurements
        measureLayout();
        itemCount++;

        // Define the container
        FrameLayout container = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;

        // Define the themed button
        ButtonPlus container_button = new ButtonPlus(getContext());
        container_button.setBackgroundDrawable(mTheme.roomControlsButtonBgSelector(getContext()));
        container_button.setTextColor(this.getResources().getColor(R.color.white));
        container_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_room_control));
        IceLogger.d(TAG, "Font size is: " + getResources().getDimension(R.dimen.text_room_control));
        container_button.setCustomFont(getContext(), mTheme.getStyleFont(getContext(), R.attr.font_1_bold));
        container_button.setGravity(Gravity.CENTER);
        container_button.setText(title);
        container.addView(container_button, params);

        // Add the view
        LayoutParams gridParams = new LayoutParams(columnSize * width, rowSize * height);
        gridParams.leftMargin = columnSize * column;
        gridParams.topMargin = rowSize * row;
        addView(container, gridParams);
        return container_button;
    }

    /**
     * Builds the same themed box as addButton, but as a RadioButtonPlus whose parent is its own
     * FrameLayout rather than any RadioGroup.
     */
    public RadioButtonPlus addRadioButton(int column, int row, int width, int height, String title) {
        // Update the grid measurements
        measureLayout();
        itemCount++;

        // Define the container
        FrameLayout container = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;

        // Define the themed button
        RadioButtonPlus container_button = new RadioButtonPlus(getContext());
        container_button.setBackgroundDrawable(mTheme.roomControlsButtonBgSelector(getContext()));
        // Puts the trans color resource in place of the radio indicator, so the control's look
        // comes from the selector background.
        container_button.setButtonDrawable(R.color.trans);
        container_button.setTextColor(this.getResources().getColor(R.color.white));
        container_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_room_control));
        container_button.setCustomFont(getContext(), mTheme.getStyleFont(getContext(), R.attr.font_1_bold));
        container_button.setGravity(Gravity.CENTER);
        container_button.setText(title);
        container.addView(container_button, params);

        // Add the view
        LayoutParams gridParams = new LayoutParams(columnSize * width, rowSize * height);
        gridParams.leftMargin = columnSize * column;
        gridParams.topMargin = rowSize * row;
        addView(container, gridParams);
        return container_button;
    }

    /**
     * Returns an empty segmented control; the caller adds its segments afterwards.
     */
    public DynamicSegmentedControl addSegmentedControl(int column, int row, int width, int height) {
        // Update the grid measurements
        measureLayout();
        itemCount++;

        // Define the container
        FrameLayout container = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;

        // Define the segmented control
        DynamicSegmentedControl container_button = new DynamicSegmentedControl(getContext());
        container_button.setOrientation(LinearLayout.HORIZONTAL);
        // The caps equal the wrapper's inner area after margins on both sides: 4 columns of 50 px
        // with a 15 px margin give 200 - 30 = 170 px. They are set before any segment exists,
        // because the control sizes each segment as it is added.
        container_button.setMaxWidth(columnSize * width - margin * 2);
        container_button.setMaxHeight(rowSize * height - margin * 2);
        container.addView(container_button, params);

        // Add the view
        LayoutParams gridParams = new LayoutParams(columnSize * width, rowSize * height);
        gridParams.leftMargin = columnSize * column;
        gridParams.topMargin = rowSize * row;
        addView(container, gridParams);
        return container_button;
    }

    /**
     * Same box as the segmented control; the configuration and listIndex are handed to the
     * thermostat before it is sized and added.
     */
    public ThermostatControl addThermostat(int column, int row, int width, int height, RoomControlsConfiguration roomControlsConfiguration, int listIndex) {
        // Update the grid measurements
        measureLayout();
        itemCount++;

        // Define the container
        FrameLayout container = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;

        // Define the themed thermostat
        ThermostatControl container_button = new ThermostatControl(getContext());
        container_button.setConfiguration(roomControlsConfiguration);
        container_button.setViewIndex(listIndex);
        container_button.setOrientation(LinearLayout.HORIZONTAL);
        container_button.setMaxWidth(columnSize * width - margin * 2);
        container_button.setMaxHeight(rowSize * height - margin * 2);
        container.addView(container_button, params);

        // Add the view
        LayoutParams gridParams = new LayoutParams(columnSize * width, rowSize * height);
        gridParams.leftMargin = columnSize * column;
        gridParams.topMargin = rowSize * row;
        addView(container, gridParams);
        return container_button;
    }

    @Override
    public void removeAllViews() {
        // Clears the add counter together with the children, so getViewCount starts again from 0.
        itemCount = 0;
        super.removeAllViews();
    }

    /**
     * Reports add calls since the last removeAllViews, which can differ from getChildCount when
     * children are added or removed by other means.
     */
    public int getViewCount() {
        return itemCount;
    }
}
