/*
 * Copies the given destinations into its own list and binds each to a recycled row, setting theme
 * colors and background once per inflated row and the name and address on every call.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.DirectionItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * List of map destinations, each row showing the destination's name and address. getItem
 * returns the DirectionItemInfo, which the activity's click listener reads back.
 */
public class MapLocationsAdapter extends BaseIceAdapter {

    public static final String TAG = "MapLocationsAdapter";
    private LayoutInflater inflater;
    /**
     * A private copy, so later changes to the caller's list don't reach the adapter; a null list
     * passed in throws in the constructor's addAll.
     */
    private List<DirectionItemInfo> locations = new ArrayList<DirectionItemInfo>();

    public MapLocationsAdapter(Context context, List<DirectionItemInfo> locations) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.locations.addAll(locations);
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public DirectionItemInfo getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the two text views in the row's tag so that reused rows skip the lookups.
     */
    private class ItemHolder {
        TextViewPlus name;
        TextViewPlus address;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = inflater.inflate(R.layout.map_location_item, null);

            holder.name = (TextViewPlus) convertView.findViewById(R.id.maplocationitem_name);
            holder.address = (TextViewPlus) convertView.findViewById(R.id.maplocationitem_address);

            // Theme styling depends only on the row view, so it is applied only when the view is
            // first inflated.
            holder.name.setTextColor(mTheme.listItemActiveTextSelector(context));
            holder.address.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));
            convertView.setBackgroundDrawable(mTheme.infoListBgSelector(context));

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // Text is set on every call because a recycled row still shows the destination it was last
        // bound to.
        holder.name.setText(locations.get(position).directionTo);
        holder.address.setText(locations.get(position).directionLocation);

        return convertView;
    }
}
