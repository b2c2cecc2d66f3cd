/*
 * Provides a wrap-around list of time values for a picker that can scroll without end. getCount
 * reports Integer.MAX_VALUE, and getItem maps any position back onto the value list by modulo.
 * getView dims values that the caller has removed from validValues.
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

public class EndlessTimePickerAdapter extends BaseIceAdapter
{
	public static final String TAG = "EndlessTimePickerAdapter";

	private class TimeItemHolder
	{
		TextViewPlus timeItem;
	}
	
	private Context context;
	private LayoutInflater inflater;
	private List<String> data = new ArrayList<String>();
	/**
	 * Starts as a copy of all values; callers shrink it to mark entries unavailable, which getView
	 * shows at quarter opacity.
	 */
	public List<String> validValues = new ArrayList<String>();
	private int layoutResourceId;
	private int textViewResourceId;
	private int firstViewToActivate;
	
	private boolean firstRun = true;

	public EndlessTimePickerAdapter(Context context, int layoutResourceId, int textViewResourceId, 
			List<String> objects, int firstViewToActivate)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResourceId = layoutResourceId;
		this.textViewResourceId = textViewResourceId;
		this.firstViewToActivate = firstViewToActivate;
		
		data.addAll(objects);
		
		validValues.addAll(objects);
	}

	@Override public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override public Object getItem(int position) {
		// Example: with 12 values, position 25 gives 25 % 12 = 1, the second value. An empty value
		// list makes this throw ArithmeticException.
		return data.get(position % data.size());
	}

	@Override public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Every row reports itself disabled, so the list does not treat taps on rows as item clicks.
	 */
	@Override public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimeItemHolder holder;

		if (convertView == null) {
			holder = new TimeItemHolder();
			convertView = inflater.inflate(layoutResourceId, null);
			holder.timeItem = (TextViewPlus) convertView.findViewById(textViewResourceId);
			
			// Only this layout gets the themed text color; other layouts keep the colors they
			// declare.
			if(layoutResourceId == R.layout.time_picker_item)
				holder.timeItem.setTextColor(mTheme.pickerItemTextSelector(context));

			convertView.setTag(holder);
		} else {
			holder = (TimeItemHolder) convertView.getTag();
		}

		holder.timeItem.setText((String)getItem(position));
		
		// Alpha is set in both branches because a recycled view may still carry the dimming from
		// its previous value.
		if(!validValues.contains(getItem(position))){
			convertView.setAlpha(0.25f);
		} else {
            convertView.setAlpha(1.0f);
		}

		return convertView;
	}
}
