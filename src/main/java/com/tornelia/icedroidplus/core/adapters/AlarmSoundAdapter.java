/*
 * Lists alarm sound names as themed radio rows. The constructor copies the given names into its
 * own list, which getCount and getItem read. getView inflates a radio row only when no recycled
 * view is offered, keeps its text view in a tag holder and only swaps the text on reuse.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmSoundAdapter extends BaseIceAdapter
{
	/*************************************************************** Inner Classes *************************************************/
	private class RadioItemHolder
	{
		CheckedTextViewPlus text;
	}
	
	/*************************************************************** Variables *****************************************************/ 
	private Context context;
	private LayoutInflater inflater;
	private List<String> data = new ArrayList<String>();
	
	/************************************************************ Constructors *****************************************************/
	public AlarmSoundAdapter(Context context, List<String> sounds) {
		this.context = context;
		// addAll copies the elements, so later changes to the caller's list don't reach the
		// adapter. sounds must not be null.
		data.addAll(sounds);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/************************************************************* Adapter Methods *************************************************/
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
	public View getView(int position, View convertView, ViewGroup parent) {
		RadioItemHolder holder;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.radio_item, null);
			holder = new RadioItemHolder();
			
			holder.text = (CheckedTextViewPlus)convertView.findViewById(R.id.radioItem_item);
			// The color selector is set once at inflation; rows reused through the tag keep it.
			holder.text.setTextColor(mTheme.radioItemTextSelector(context));

			convertView.setTag(holder);
		} else {
			holder = (RadioItemHolder)convertView.getTag();
		}

		// Only the text depends on the position, so this is the whole rebinding step for recycled
		// rows.
		holder.text.setText(data.get(position));
		
		return convertView;
	}
}
