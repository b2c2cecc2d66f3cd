/*
 * Offers six fixed four-hour time windows covering a day as list rows, and records which one
 * matches a label passed in. The constructor builds every label once through getTimeRange and then
 * finds the selected index by comparing text. getView only binds those labels into recycled rows
 * styled from the inherited mTheme.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class TimeRangeAdapter extends BaseIceAdapter {

	public static final String TAG = "DateRangeAdapter";
	private List<String> data = new ArrayList<String>();
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Stays -1 when the given label is null or equals none of the built labels.
	 */
	private int selectedPosition = -1;
	
	public TimeRangeAdapter(Context context, String selectedDateRange) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// add each time range
		data.add(getTimeRange(0));
		// Start hours step by 4, so the six windows run from midnight back to midnight; the last
		// one, from 20, formats as "8:00 PM - 12:00 AM".
		data.add(getTimeRange(4));
		data.add(getTimeRange(8));
		data.add(getTimeRange(12));
		data.add(getTimeRange(16));
		data.add(getTimeRange(20));
		
		// for the selected date range, set the position
		for(int i=0; i<data.size(); i++) {
			// Matching is exact, case-sensitive text equality, and the first equal label wins.
			if(selectedDateRange != null && data.get(i).equals(selectedDateRange)) {
				selectedPosition = i;
				break;
			}
		}
	}
	
	@Override 
	public int getCount() {
		return data.size();
	}
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position serves as the id because the list is fixed once the constructor finishes.
		return position;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = inflater.inflate(R.layout.flight_stat_info_picker_item, null);
			
			holder.item = (CheckedTextViewPlus) convertView.findViewById(R.id.flightstatinfopicker_item);
			// Background and text-color selectors are applied only when a row is first inflated;
			// recycled rows keep them, so only the text needs rebinding below.
			holder.item.setBackgroundDrawable(mTheme.pickerItemCheckedBgSelector(context));
			holder.item.setTextColor(mTheme.pickerItemCheckedTextSelector(context));
			
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		holder.item.setText(data.get(position));
		
		return convertView;
	}
	
	
	private String getTimeRange(int hourOfDay) {
        // get the current date
        DateTime startDate = IceCalendarManager.getInstance();
        // Hour, minute and second are replaced while the date part is kept, so each label shows
        // only times of day and the end is always four hours after the start.
        startDate = startDate.withHourOfDay(hourOfDay);
        startDate = startDate.withMinuteOfHour(0);
        startDate = startDate.withSecondOfMinute(0);
        
        // add 4 hours to get the end date
        DateTime endDate = startDate.plusHours(4);
        
        // format the date range
        SimpleDateFormat mFormat = IceCalendarManager.getSimpleDateFormat("h:mm a");
        String timeRange = mFormat.format(startDate.toDate()) + " - " + mFormat.format(endDate.toDate());
        
        return timeRange;
	}
	
	
	private class ItemHolder {
		CheckedTextViewPlus item;
	}
}
