/*
 * Shows the airports of an AirportList as "CODE - name" rows in a themed checked picker and
 * remembers which row holds the preselected airport. The constructor copies the list and finds the
 * selection once. getView binds rows, reusing recycled ones through a tag holder.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.AirportInfo;
import com.tornelia.icedroidplus.core.domain.AirportList;

import java.util.ArrayList;
import java.util.List;

public class AirportListAdapter extends BaseIceAdapter
{
	public static final String TAG = "AirportListAdapter";

	private class ItemHolder
	{
		CheckedTextViewPlus item;
	}
	
	private Context context;
	private LayoutInflater inflater;
	private List<AirportInfo> data = new ArrayList<AirportInfo>();
	
	/**
	 * Stays -1 when selectedAirport is null or no airport code matches, so callers must handle a
	 * missing selection.
	 */
	private int selectedPosition = -1;

	public AirportListAdapter(Context context, AirportList info, AirportInfo selectedAirport)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// info must be non-null here, since it is dereferenced without a guard.
		data.addAll(info.airportInfoList);
		
		for(int i=0; i<data.size(); i++){
			// Compares by airportCode alone with case-sensitive equals; the break makes the first
			// matching row win.
			if(selectedAirport != null && data.get(i).airportCode.equals(selectedAirport.airportCode)){
				selectedPosition = i;
				break;
			}
		}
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
			convertView = inflater.inflate(R.layout.flight_stat_info_picker_item, null);

			holder.item = (CheckedTextViewPlus) convertView.findViewById(R.id.flightstatinfopicker_item);
			holder.item.setBackgroundDrawable(mTheme.pickerItemCheckedBgSelector(context));
			holder.item.setTextColor(mTheme.pickerItemCheckedTextSelector(context));

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		// The text is rebuilt on every call, so a recycled row never keeps the airport it showed
		// before.
		holder.item.setText(data.get(position).airportCode + " - " + data.get(position).name);

		return convertView;
	}
}
