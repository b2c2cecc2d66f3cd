/*
 * Shows SectionItemDetail entries as themed list rows that display only each item's name. A row is
 * inflated and coloured once, and the holder kept in its tag is reused on later binds.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.SectionItemDetail;

import java.util.ArrayList;

public class SubSectionAdapter extends BaseIceAdapter {

	ArrayList<SectionItemDetail> items;

	private Context context;
	private LayoutInflater inflater;

	public SubSectionAdapter(Context c, ArrayList<SectionItemDetail> SectionItems) {
		context = c;
		items = SectionItems;

		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return items.size();
	}

	public SectionItemDetail getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoItemHolder holder;

		// The text colour selector and the background are applied only for a new row, and a reused
		// row keeps them.
		if (convertView == null) {
			holder = new InfoItemHolder();

			convertView = inflater.inflate(R.layout.section_list_item, null);

			holder.sectionTextView = (TextViewPlus) convertView.findViewById(R.id.sectionlistitem_item);
			holder.sectionTextView.setTextColor(mTheme.sectionItemTextSelector(context));

			convertView.setBackgroundDrawable(mTheme.infoListBgSelector(context));

			convertView.setTag(holder);
		} else {
			holder = (InfoItemHolder) convertView.getTag();
		}

		// Only the text changes per bind, so a reused row shows the new item's name with the same
		// theme.
		holder.sectionTextView.setText(items.get(position).itemName);

		return convertView;
	}

	private class InfoItemHolder {
		TextViewPlus sectionTextView;
	}
}
