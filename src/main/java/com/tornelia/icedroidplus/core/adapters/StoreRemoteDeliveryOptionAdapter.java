/*
 * Shows remote delivery options as list rows, each with a label, a detail line and an icon chosen
 * from the option's id. Rows are reused through an InfoItemHolder kept in the view's tag.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;

import java.util.List;

public class StoreRemoteDeliveryOptionAdapter extends BaseIceAdapter {
	
	// Resources
	List<StoreRemoteDeliveryOption> data;
	private Context context;
	private LayoutInflater inflater;
	
	public StoreRemoteDeliveryOptionAdapter(Context c, List<StoreRemoteDeliveryOption> StoreRemoteDeliveryOptions) {
		context = c;
		data = StoreRemoteDeliveryOptions;
		inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return data.size();
	}

	public StoreRemoteDeliveryOption getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is read before the row is checked, so an invalid position fails here before any
		// view work is done.
		StoreRemoteDeliveryOption item = data.get(position);
		InfoItemHolder holder;
		
		if (convertView == null) {
			holder = new InfoItemHolder();
			convertView = inflater.inflate(R.layout.store_remote_delivery_list_item, null);
			
			holder.wrapper = (LinearLayout) convertView.findViewById(R.id.store_remote_delivery_list_item_inner_layout);
			holder.icon = (ImageView) convertView.findViewById(R.id.store_remote_delivery_list_image);
			holder.labelTextView = (TextViewPlus) convertView.findViewById(R.id.store_remote_delivery_list_label);
			holder.detailTextView = (TextViewPlus) convertView.findViewById(R.id.store_remote_delivery_list_detail);
			
			convertView.setTag(holder);
		} else {
			holder = (InfoItemHolder) convertView.getTag();
		}
		
		holder.labelTextView.setText(item.label);
		holder.detailTextView.setText(item.detail);
		
		// The id is matched ignoring case, so "Poolside" and "POOLSIDE" both get the poolside
		// icon. item.id must not be null.
		if (item.id.equalsIgnoreCase("poolside")) {
			holder.icon.setImageResource(R.drawable.store_remote_location_poolside);
		} else if (item.id.equalsIgnoreCase("inroom")) {
			holder.icon.setImageResource(R.drawable.store_remote_location_inroom);
		} else {
			// Any other id clears the icon, so a reused row does not keep an image from a previous
			// option.
			holder.icon.setImageDrawable(null);
		}
		
		return convertView;
	}

	private class InfoItemHolder {
		LinearLayout wrapper;
		ImageView icon;
		TextViewPlus labelTextView, detailTextView;
	}
}
