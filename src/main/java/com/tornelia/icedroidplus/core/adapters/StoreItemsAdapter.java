/*
 * Lists store items as rows with name, price, optional description and optional image, and makes
 * each row add its item when clicked. Rows are inflated and themed once, then reused through an
 * ItemHolder in the tag. Every bind resets the text, the visibility and the click listener for the
 * current position. The isUpSell flag given at construction is passed unchanged to every click
 * listener.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.StoreItemAddListener;

import java.math.BigDecimal;
import java.util.List;

public class StoreItemsAdapter extends BaseIceAdapter {

	public static final String TAG = "StoreItemsAdapter";

	private List<StoreItem> data;

	private Context context;
	private LayoutInflater inflater;
	private boolean isUpSell;


	public StoreItemsAdapter(Context context, List<StoreItem> data, boolean isUpSell) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Keeps the caller's list itself, not a copy.
		this.data = data;
		this.isUpSell = isUpSell;
	}

	private class ItemHolder {

		private ImageView image;
		private TextViewPlus name;
		private TextViewPlus description;
		private TextViewPlus price;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if(convertView == null) {
			holder = new ItemHolder();
			convertView = inflater.inflate(R.layout.store_item_layout, null);
			holder.image = (ImageView) convertView.findViewById(R.id.diningitem_image);
			holder.name = (TextViewPlus) convertView.findViewById(R.id.diningitem_name);
			holder.description = (TextViewPlus) convertView.findViewById(R.id.diningitem_description);
			holder.price = (TextViewPlus) convertView.findViewById(R.id.diningitem_price);
			
			holder.name.setTextColor(mTheme.listItemActiveTextSelector(context));
			holder.description.setTextColor(mTheme.listItemActiveTextSelector(context));
			holder.price.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));
			
			convertView.findViewById(R.id.diningitem_main).setBackgroundDrawable(mTheme.listItemActiveBgSelector(context));
			
			convertView.setTag(holder);
		}else{
			holder = (ItemHolder) convertView.getTag();
		}
		
		holder.name.setText(data.get(position).name.trim());
		
		// BigDecimal.compareTo returns 1 only when the price is greater than zero. A price of 2.50
		// therefore shows as currency text, while 0 or a negative value shows the complimentary
		// label from IceDescriptions.
		if (data.get(position).price.value.compareTo(new BigDecimal(0)) == 1)
			holder.price.setText(data.get(position).price.toCurrencyString());
		else
			holder.price.setText(IceDescriptions.get("currency", "complimentaryItemLabel"));
		
		
		// A description made only of spaces passes this check and becomes empty after trim, which
		// leaves the view visible with empty text.
		if((data.get(position).description != null && !data.get(position).description.isEmpty())){
			holder.description.setText(data.get(position).description.trim());
			holder.description.setVisibility(View.VISIBLE);
		}else{
			// Hiding without clearing is enough, because the next bind that shows this view also
			// sets its text.
			holder.description.setVisibility(View.GONE);
		}
		
		if(!Utility.isStringNullOrEmpty(data.get(position).imageMedium)){
			IceImageManager.getInstance().loadImage(context, data.get(position).imageMedium, holder.image);
			holder.image.setVisibility(View.VISIBLE);
		}else{
			holder.image.setVisibility(View.GONE);
		}
		
		// A new listener is attached on every bind, so a recycled row adds the item now at this
		// position.
		convertView.setOnClickListener(new StoreItemAddListener(context, data.get(position), isUpSell));
		
		return convertView;
	}

}
