/*
 * Turns events into a flat list of company header rows and event rows for a sectioned list. The
 * constructor keeps only events whose company appears in the given companies and sorts them by
 * company. It then walks them in groups: each new company adds a header, and each finished group
 * is sorted by start time and appended as rows. Every row object builds its own view, so getView
 * only delegates by position.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.icedroidplus.core.domain.CompanyInfo;
import com.tornelia.icedroidplus.core.domain.EventInfo;
import com.tornelia.icedroidplus.core.domain.EventInfoHeaderRow;
import com.tornelia.icedroidplus.core.domain.EventInfoRow;
import com.tornelia.icedroidplus.core.global.domain.Row;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class EventInfoAdapter extends BaseIceAdapter
{
	public static final String TAG = "EventInfoAdapter";

	private Context context;
	private LayoutInflater inflater;
	private List<Row> data = new ArrayList<Row>();
	
	public EventInfoAdapter(Context context, List<EventInfo> events, List<CompanyInfo> companies)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		
		filterSortEvents(events, companies);
	}
	
	/**
	 * The nested loop costs events times companies comparisons; the break adds an event only once
	 * even when its company is listed twice.
	 */
	private void filterSortEvents(List<EventInfo> events, List<CompanyInfo> companies)
	{
		List<EventInfo> filteredEvents = new ArrayList<EventInfo>();
		//keep only events whose company is in the given company list
		for(EventInfo event : events) {
			for(CompanyInfo company : companies) {
				if(event.company.equals(company.companyName)) {
					filteredEvents.add(event);
					break;
				}
			}
		}
		sortEvents(filteredEvents);
	}
	
	private void sortEvents(List<EventInfo> events)
	{
		if(events!=null){
			Collections.sort(events, new Comparator<EventInfo>(){
				@Override public int compare(EventInfo lhs, EventInfo rhs)
				{
					// Company order is case-sensitive String order, and equal companies end up
					// adjacent, which the grouping loop below relies on.
					return lhs.company.compareTo(rhs.company);
				}
			});
			
			// Order matters here. On a company change, the previous group's rows are appended
			// before the new header, giving header A, rows A, header B, rows B. On the first event
			// tempCompany is null, so the call sorts an empty list and adds nothing.
			String tempCompany = null;
			List<EventInfo> tempSublist = new ArrayList<EventInfo>();
			for(EventInfo event : events) {
				if(event.company.equals(tempCompany)) {
					tempSublist.add(event);
				} else {
					sortEventsByTime(tempSublist);
					// Clearing is safe because sortEventsByTime has already turned the group's
					// events into rows in data.
					tempSublist.clear();
					tempSublist.add(event);
					data.add(new EventInfoHeaderRow(context, inflater, event.company));
					tempCompany = event.company;
				}
			}
			
			//get the last values
			sortEventsByTime(tempSublist);
		}
	}
	
	/**
	 * Sorts one company's events and appends them to data as rows, so it must be called group by
	 * group in company order.
	 */
	private void sortEventsByTime(List<EventInfo> events)
	{
		final DateTimeFormatter format = IceCalendarManager.getDateTimeFormat("h:m a");
		
		Collections.sort(events, new Comparator<EventInfo>(){
			@Override public int compare(EventInfo lhs, EventInfo rhs)
			{
				// Start times are rebuilt as text such as "7:5 PM" and parsed with the pattern
				// "h:m a". Ties fall back to the function name, then the location, both
				// lower-cased.
				DateTime lDate = format.parseDateTime(lhs.startHour + ":" + lhs.startMinute + " " + lhs.startAMPM);
				DateTime rDate = format.parseDateTime(rhs.startHour + ":" + rhs.startMinute + " " + rhs.startAMPM);
				int timeValue = lDate.compareTo(rDate);
				if(timeValue == 0) {
					timeValue = lhs.eventFunction.toLowerCase().compareTo(rhs.eventFunction.toLowerCase());
					if(timeValue == 0) {
						timeValue = lhs.eventLocation.toLowerCase().compareTo(rhs.eventLocation.toLowerCase());
					}
				}
				return timeValue;
			}
		});

		for(EventInfo event: events) {
			data.add(new EventInfoRow(context, inflater, event));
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
		return position;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2; //Header & Row
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Headers are type 0 and event rows type 1, matching the two types declared above, so
		// recycled views are handed only to rows of the same kind.
		return data.get(position) instanceof EventInfoHeaderRow ? 0 : 1;
	}
	
	@Override public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return data.get(position).getView(position, convertView, parent);
	}
}
