/*
 * Shows a themed list of string options and reports the tapped one to a listener. The constructors
 * inflate the layout and wire the ListView in build, so an adapter and listener may be set at any
 * later time. The click handler checks the listener field only when a tap happens. The adapter's
 * items must be Strings, since the tapped item is cast to String before it is passed on.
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

public class OptionsPicker extends RelativeLayout {
    public static final String TAG = "OptionsPicker";

    private IceThemeUtils mTheme = new IceThemeUtils();

    private Context context;

    // Custom event to communicate with the parent activity
    public interface OnOptionSelectedListener {
        public void onOptionSelected(String results);
    }
    private OnOptionSelectedListener listener;

    private ListView optionsList;
    // ListView#setSelector() highlights the checked list item; ListView#setItemChecked() marks it.

    private View view;

    public OptionsPicker(Context context) {
        super(context);
        this.context = context;
        build();
    }

    public OptionsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        build();
    }

    public void setListAdapter(BaseAdapter adapter, int selectedPosition) {
        optionsList.setAdapter(adapter);
        // A negative position, such as -1, leaves nothing checked and does not scroll; otherwise
        // that row is checked and smoothly scrolled into view.
        if(selectedPosition > -1) {
            optionsList.setItemChecked(selectedPosition, true);
            optionsList.smoothScrollToPosition(selectedPosition);
        }
    }

    private void build() {
        // Inflate the picker layout and the ListView that will hold list entries
        view = View.inflate(context, R.layout.options_picker_layout, null);
        view.setBackgroundDrawable(mTheme.popupWindowBg(context));
        optionsList = (ListView) view.findViewById(R.id.optionspicker_items);
        optionsList.setSelector(mTheme.colorActiveBgGradient(context));

        // Taps with no listener set are dropped; a non-null item of any type other than String
        // makes the cast throw ClassCastException.
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Emit the selected option upon the OnOptionSelected event
                if (listener != null)
                    listener.onOptionSelected((String) parent.getItemAtPosition(position));
            }
        });
        addView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the parent's offered width and height as they are, whatever the measure mode, so
        // the picker fills its given space.
        int parent_width = MeasureSpec.getSize(widthMeasureSpec);
        int parent_height = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parent_width, parent_height);
    }

    public void setOnOptionSelectedListenerListener(OnOptionSelectedListener l) {
        this.listener = l;
    }
}
