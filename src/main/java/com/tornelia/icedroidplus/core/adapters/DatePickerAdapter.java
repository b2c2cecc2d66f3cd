/*
 * Fills a calendar grid with day cells for a list of dates. It marks the selected day, dims days
 * from neighboring months, blocks days outside the bookable range and highlights today. The range
 * bounds are public fields that callers may replace before the grid draws. getView normalizes them
 * on every call and stores the current cell and selected day in fields, so rendering state is
 * shared across calls rather than local.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;

import java.util.List;

import org.joda.time.DateTime;

public class DatePickerAdapter extends BaseIceAdapter
{
	public static final String TAG = "DatePickerAdapter";

	private class DateItemViewHolder
	{
		TextViewPlus dateValue;
	}

	private Context context;
	private LayoutInflater inflater;
	private DateTime cellDate = IceCalendarManager.getInstance();
	private DateTime selectedDay = IceCalendarManager.getInstance();
	private DateTime dateTimeToday = IceCalendarManager.getInstance();
	/**
	 * Lower bound of selectable days, trimmed to midnight in getView; any earlier cell is shown
	 * blocked.
	 */
	public DateTime firstAvailableDay = IceCalendarManager.getInstance();
	/**
	 * Upper bound, read from the guest's check-out date when the adapter is created and enforced
	 * only on in-room devices.
	 */
	public DateTime lastAvailableDay = GuestUserInfo.getInstance().checkOutDate; 
	
	private List<DateTime> dates;
	private DateTime selectedDate;
	
	public DatePickerAdapter(Context context, List<DateTime> dates, DateTime selectedDate)
	{
		this.context = context;
		this.dates = dates;
		this.selectedDate = selectedDate;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		return dates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DateItemViewHolder holder;

		if (convertView == null) {
			holder = new DateItemViewHolder();
			convertView = inflater.inflate(R.layout.calendar_date_item, null);
			convertView.setBackgroundDrawable(mTheme.dateItemBgSelector(context));

			holder.dateValue = (TextViewPlus) ButterKnife.findById(convertView, R.id.calendarDateItem_Value);
			holder.dateValue.setTextColor(mTheme.dateItemTextSelector(context));

			convertView.setTag(holder);
		} else {
			// A recycled cell may still carry a blocked background, grey text or activation from
			// its earlier date, so all three are reset before rebinding.
			holder = (DateItemViewHolder) convertView.getTag();
			convertView.setBackgroundDrawable(mTheme.dateItemBgSelector(context));
			holder.dateValue.setTextColor(mTheme.dateItemTextSelector(context));
			convertView.setActivated(false);
		}

		// Joda DateTime is immutable, so withTime returns a new value that must be reassigned.
		// Midnight for today and the lower bound makes isBefore and isEqual work on whole days.
		// 23:59:59 for the upper bound keeps the check-out day itself selectable.
		dateTimeToday = dateTimeToday.withTime(0, 0, 0, 0);
		firstAvailableDay = firstAvailableDay.withTime(0, 0, 0, 0);
		lastAvailableDay = lastAvailableDay.withTime(23, 59, 59, 0);
		
		cellDate = dates.get(position);
		selectedDay = selectedDate;
		
		holder.dateValue.setText(IceNumberManager.formatNumber(cellDate.getDayOfMonth()));
		
		// Selection compares year, month and day fields, so a selected date with any time of day
		// still matches its cell.
		boolean sameYear, sameMonth, sameDay;
		sameYear = cellDate.getYear() == selectedDay.getYear();
		sameMonth = cellDate.getMonthOfYear() == selectedDay.getMonthOfYear();
		sameDay = cellDate.getDayOfMonth() == selectedDay.getDayOfMonth();
		
		// Position and day number detect spill-over cells. A day below 23 past position 27 counts
		// as the next month, and a day above 23 before position 22 as the previous one; e.g.
		// position 30 showing day 3 is greyed. Because of the else-if chain, such a cell is never
		// activated even if it equals the selected date.
		if (position > 27 && cellDate.getDayOfMonth() < 23) {
			//this is a future date showing on our last row, make it difficult to read & interact 
			holder.dateValue.setTextColor(context.getResources().getColor(R.color.black_35_percent));
		} else if(position < 22 && cellDate.getDayOfMonth() > 23) {
			//this is a previous date showing on our first row, make it difficult to read & interact
			holder.dateValue.setTextColor(context.getResources().getColor(R.color.black_35_percent));
		} else if(sameYear && sameMonth && sameDay) {
			// Activation is set only on a match; a recycled view was cleared when it was fetched.
			convertView.setActivated(true);
		} 
		
		// This check runs after the ones above and overrides their colors. Out-of-range days get
		// transparent text and a grey background regardless of selection.
		if(cellDate.isBefore(firstAvailableDay) || (GlobalSettings.getInstance().isInRoomDevice && cellDate.isAfter(lastAvailableDay))){
			holder.dateValue.setTextColor(context.getResources().getColor(R.color.trans));
			convertView.setBackgroundColor(context.getResources().getColor(R.color.black_35_percent));
		} else if(!convertView.isActivated() && cellDate.isEqual(dateTimeToday)) {
			convertView.setBackgroundDrawable(mTheme.dateItemPressedBgSelector(context));
		}

		return convertView;
	}

}
