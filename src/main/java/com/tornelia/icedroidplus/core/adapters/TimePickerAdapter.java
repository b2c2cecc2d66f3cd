/*
 * Lists time strings for a picker. It inflates the caller's layout and finds the caller's text
 * view id in each row. Values that are not in validValues are drawn at quarter opacity. Every
 * position reports as disabled, so rows cannot be selected through the list.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;

import java.util.ArrayList;
import java.util.List;

public class TimePickerAdapter extends BaseIceAdapter {

	// Global tag for log messages
	public static final String TAG = "TimePickerAdapter";

	private List<String> data = new ArrayList<String>();
	/**
	 * This list is public and starts as a copy of the constructor values. Callers can shrink it to
	 * dim values, while data, and so the row count, stays the same.
	 */
	public List<String> validValues = new ArrayList<String>();

	private Context context;
	private int layoutResourceId;
	private int textViewResourceId;
	private int firstViewToActivate;
	private LayoutInflater inflater;

	private boolean firstRun = true;

	public TimePickerAdapter(Context context, int resource, int textViewResourceId, List<String> objects, int firstViewToActivate) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.layoutResourceId = resource;
		this.textViewResourceId = textViewResourceId;
		this.firstViewToActivate = firstViewToActivate;

		this.data.addAll(objects);
		validValues.addAll(objects);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * False for every position, so the list treats no row as clickable or selectable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final TimeItemHolder holder;

		if (convertView == null) {
			// Build the holder object
			holder = new TimeItemHolder();

			// Inflate the view
			convertView = inflater.inflate(layoutResourceId, null);

			// Access UI elements
			holder.timeItem = (TextViewPlus) convertView.findViewById(textViewResourceId);

			// Colorize UI elements
			if (layoutResourceId == R.layout.time_picker_item) {
				// The theme's picker text colour is applied only when the layout is
				// time_picker_item, and other layouts keep their own colours.
				holder.timeItem.setTextColor(mTheme.pickerItemTextSelector(context));
			}

			convertView.setTag(holder);
		} else {
			// Get our holder
			holder = (TimeItemHolder) convertView.getTag();
		}

		// getItem returns Object, so the value is cast back to the String stored in data.
		holder.timeItem.setText((String) getItem(position));

		// Dim values that are not valid
		if (!validValues.contains(getItem(position))) {
			// contains compares strings with equals. Alpha is set in both branches, so a reused
			// row does not keep the dimming of an earlier value.
			convertView.setAlpha(0.25f);
		} else {
			convertView.setAlpha(1.0f);
		}

		return convertView;
	}

	private class TimeItemHolder {
		TextViewPlus timeItem;
	}
}
