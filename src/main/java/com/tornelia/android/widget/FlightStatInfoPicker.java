/*
 * Shows a themed popup-style list and reports the tapped entry to a listener. The constructors
 * inflate the layout and wire the ListView in build, so setListAdapter and the listener setter can
 * be called any time after construction. The click handler reads the listener field only when a
 * tap happens, and passes on the adapter's raw item object.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

public class FlightStatInfoPicker extends RelativeLayout {
    public static final String TAG = "FlightStatInfoPicker";

    private IceThemeUtils mTheme = new IceThemeUtils();

    private Context context;

    // Custom event to communicate with the parent activity
    public interface OnFlightStatInfoChangedListener {
        /**
         * Receives the adapter item at the tapped position, of whatever type the adapter returns.
         */
        public void onFlightStatInfoChanged(Object result);
    }
    private OnFlightStatInfoChangedListener listener;

    private ListView flightStatInfoList;
    // ListView#setSelector() highlights the checked list item; ListView#setItemChecked() marks it.

    private View view;

    public FlightStatInfoPicker(Context context) {
        super(context);
        this.context = context;
        build();
    }

    public FlightStatInfoPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        build();
    }

    public void setListAdapter(BaseAdapter adapter, int selectedPosition) {
        flightStatInfoList.setAdapter(adapter);
        // A negative position, such as -1, leaves nothing checked and does not scroll; otherwise
        // that row is checked and scrolled into view.
        if(selectedPosition > -1) {
            flightStatInfoList.setItemChecked(selectedPosition, true);
            flightStatInfoList.smoothScrollToPosition(selectedPosition);
        }
    }

    private void build() {
        // Inflate the picker layout and the ListView that will hold list entries
        view = View.inflate(context, R.layout.flight_stat_info_picker_layout, null);
        view.setBackgroundDrawable(mTheme.popupWindowBg(context));
        flightStatInfoList = (ListView) view.findViewById(R.id.flightstatinfopicker_items);
        flightStatInfoList.setSelector(mTheme.colorActiveBgGradient(context));

        // Taps are dropped while no listener is set.
        flightStatInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Emit the selected item upon the OnFlightStatInfoChanged event
                if (listener != null)
                    listener.onFlightStatInfoChanged(flightStatInfoList.getItemAtPosition(position));
            }
        });
        addView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports exactly the sizes offered by the parent whatever the measure mode, so the picker
        // fills the space it is given; under an unspecified spec that size can be 0.
        int parent_width = MeasureSpec.getSize(widthMeasureSpec);
        int parent_height = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parent_width, parent_height);
    }

    public void setOnFlightStatInfoChangedListener(OnFlightStatInfoChangedListener l) {
        this.listener = l;
    }
}
