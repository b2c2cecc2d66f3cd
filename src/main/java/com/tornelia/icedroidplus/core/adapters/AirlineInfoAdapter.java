/*
 * Builds the list of airline names for a checked picker. It merges a given name list with the
 * airline names from flight history, sorts them case-insensitively and puts an "all" label first.
 * The constructor does all the preparation and records which row matches the preselected airline.
 * getView then only binds each name into a themed checked row, reusing recycled rows through a tag
 * holder.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.FlightHistoryInfo;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AirlineInfoAdapter extends BaseIceAdapter
{
	public static final String TAG = "AirlineInfoAdapter";

	private class ItemHolder
	{
		CheckedTextViewPlus item;
	}
	
	private Context context;
	private LayoutInflater inflater;
	private List<String> data = new ArrayList<String>();
	
	/**
	 * Index of the row shown as chosen. It stays 0, the leading "all" label, when no airline
	 * matches or when no history is given.
	 */
	private int selectedPosition = 0;

	public AirlineInfoAdapter(Context context, List<String> existingAirlines
			, List<FlightHistoryInfo> info, String selectedAirline)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(existingAirlines != null)
			data.addAll(existingAirlines);
		
		if(info != null) {
			for(FlightHistoryInfo fhi: info) {
				// contains is case-sensitive, so "Delta" and "DELTA" would both be kept as
				// separate rows.
				if(!data.contains(fhi.airlineinfo.name)){
					data.add(fhi.airlineinfo.name);
				} 
			}

			Collections.sort(data, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareToIgnoreCase(rhs);
				}
			});

			// The match is searched only after sorting, and i + 1 allows for the label inserted at
			// index 0 below. Example: sorted ["alaska", "Delta"] with selectedAirline "delta"
			// gives i = 1 and selectedPosition 2, which is "Delta" once the label sits at 0.
			for(int i=0; i<data.size(); i++){
				if(selectedAirline != null && data.get(i).equalsIgnoreCase(selectedAirline)){
					selectedPosition = i + 1;
					break;
				}
			}
		}

		// The label is inserted last, so it takes no part in sorting and doesn't shift the index
		// computed above.
		data.add(0,IceDescriptions.get("flightstats","allLabel"));
	}

	@Override public int getCount() {
		return data.size();
	}

	@Override public Object getItem(int position) {
		return data.get(position);
	}

	@Override public long getItemId(int position) {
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
			// Theme selectors are applied only when a row is first inflated; recycled rows keep
			// them and only their text changes.
			convertView = inflater.inflate(R.layout.flight_stat_info_picker_item, null);

			holder.item = (CheckedTextViewPlus) convertView.findViewById(R.id.flightstatinfopicker_item);
			holder.item.setBackgroundDrawable(mTheme.pickerItemCheckedBgSelector(context));
			holder.item.setTextColor(mTheme.pickerItemCheckedTextSelector(context));

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		holder.item.setText(data.get(position));

		return convertView;
	}
}
