/*
 * Shows one themed text row per GenericSubSection, using its sectionName. The list passed in is
 * kept by reference, not copied, so later changes the caller makes to it change what getCount and
 * getView report.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericSubSection;

import java.util.List;

public class InfoSectionAdapter extends BaseIceAdapter {
	private Context context;
	private LayoutInflater inflater;

	List<GenericSubSection> data;

	public InfoSectionAdapter(Context context, List<GenericSubSection> items) {
		this.context = context;
		this.data = items;

		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public GenericSubSection getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoItemHolder holder;
		if (convertView == null) {
			holder = new InfoItemHolder();
			convertView = inflater.inflate(R.layout.section_list_item, null);

			holder.sectionTextView = (TextViewPlus) convertView
					.findViewById(R.id.sectionlistitem_item);
			// The text colour and row background come from the theme. They are set once at
			// inflation, because they do not depend on the position.
			holder.sectionTextView.setTextColor(mTheme
					.sectionItemTextSelector(context));

			convertView.setBackgroundDrawable(mTheme
					.infoListBgSelector(context));

			convertView.setTag(holder);
		} else {
			holder = (InfoItemHolder) convertView.getTag();
		}

		// Only this text changes between binds of a recycled row.
		holder.sectionTextView.setText(data.get(position).sectionName);

		return convertView;
	}

	private class InfoItemHolder {
		TextViewPlus sectionTextView;
	}
}
