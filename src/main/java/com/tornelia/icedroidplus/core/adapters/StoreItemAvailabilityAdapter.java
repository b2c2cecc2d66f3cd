package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Grid of the available times for a store item. A tap on a time selects it; the adapter keeps
 * the selection itself, as the grid has no item click listener.
 */
public class StoreItemAvailabilityAdapter extends BaseIceAdapter {

	public static final String TAG = "StoreItemAvailabilityAdapter";
	private List<DateTime> times;
	private LayoutInflater inflater;
	/**
	 * Stays -1 until a time is tapped.
	 */
	private int selectedPosition = -1;

	public StoreItemAvailabilityAdapter(Context context, List<DateTime> times) {
		this.context = context;
		// The list is held, not copied; changes to it show after notifyDataSetChanged.
		this.times = times;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return times.size();
	}

	@Override
	public Object getItem(int position) {
		return times.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The tapped time, or null when none has been tapped.
	 */
	public DateTime getSelectedValue() {
		return selectedPosition == -1 ? null : times.get(selectedPosition);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder;

		if (convertView == null) {
			holder = new ItemHolder();
			convertView = inflater.inflate(R.layout.flight_stat_info_picker_item, null);

			holder.item = (CheckedTextViewPlus) convertView.findViewById(R.id.flightstatinfopicker_item);
			holder.item.setBackgroundDrawable(mTheme.pickerItemCheckedBgSelector(context));
			holder.item.setTextColor(mTheme.pickerItemCheckedTextSelector(context));

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		holder.item.setText(IceCalendarManager.printTimeWithLocale(times.get(position)));
		// Set on every bind, so a recycled cell cannot keep another time's check mark.
		holder.item.setChecked(position == selectedPosition);
		// A new listener on every bind, so a recycled cell selects the position it now shows, not
		// the one it was inflated for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedPosition = position;
				// Redraws every visible cell, which unchecks the old selection and checks the new
				// one.
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	private class ItemHolder {
		CheckedTextViewPlus item;
	}
}
