/*
 * Feeds a list of radio stations into a list view, one checkable text row per station showing its
 * name. The constructor copies the given stations into its own list, and getView reuses recycled
 * rows through a holder kept in each row's tag.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RadioStation;

import java.util.ArrayList;
import java.util.List;

public class RadioStationAdapter extends BaseIceAdapter {

	private Context context;
	private List<RadioStation> data = new ArrayList<RadioStation>();
	private LayoutInflater inflater;

	public RadioStationAdapter(Context context, List<RadioStation> data) {
		super();
		this.context = context;
		// Copies the elements, so later changes to the caller's list are not seen by this adapter.
		this.data.addAll(data);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RadioItemHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.radio_item, null);
			holder = new RadioItemHolder();
			holder.text = (CheckedTextViewPlus) convertView.findViewById(R.id.radioItem_item);
			// Text colour is themed only when a row is first inflated; recycled rows keep it.
			holder.text.setTextColor(mTheme.radioItemTextSelector(context));
			convertView.setTag(holder);
		}else{
			holder = (RadioItemHolder) convertView.getTag();
		}
		holder.text.setText(data.get(position).name);
		
		return convertView;
	}
	
	
	private class RadioItemHolder{
		CheckedTextViewPlus text;
	}

}
