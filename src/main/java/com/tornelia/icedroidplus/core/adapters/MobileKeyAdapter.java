/*
 * Presents mobile key items as rows that show only each item's RoomNumber, inside a wrapper with
 * the theme's rounded active background. The item list is kept by reference, so the count tracks
 * the caller's list as it is at the moment the list widget asks. The background is set once per
 * inflated view, and the holder stored in the tag lets recycled views skip the findViewById
 * lookups.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyItem;

import java.util.List;

public class MobileKeyAdapter extends BaseIceAdapter{

    /**
     * Package-private and shared with the caller rather than copied, so changes made elsewhere
     * show up on the next getCount or getView.
     */
    List<MobileKeyItem> data;
    private Context context;
    private LayoutInflater inflater;

    public MobileKeyAdapter(Context context, List<MobileKeyItem> items) {
        this.context = context;
        this.data = items;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public MobileKeyItem getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class InfoItemHolder {
        RelativeLayout wrapper;
        TextViewPlus sectionTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoItemHolder holder;
        if (convertView == null) {
            holder = new InfoItemHolder();
            convertView = this.inflater.inflate(R.layout.mobile_key_list_item, null);
            holder.wrapper = (RelativeLayout) convertView.findViewById(R.id.mobile_key_list_item_inner_layout);
            // Applied only at inflation; recycled views keep the background they were given then.
            holder.wrapper.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
            holder.sectionTextView = ((TextViewPlus) convertView.findViewById(R.id.mobile_key_list_item));
            convertView.setTag(holder);
        } else {
            holder = (InfoItemHolder) convertView.getTag();
        }

        // Only the room number is rebound, so it is the only per-item value a row shows.
        holder.sectionTextView.setText(this.data.get(position).RoomNumber);
        return convertView;
    }



}
