/*
 * Lists order entries in a folio layout, each row showing the entry's type, its due date and time
 * formatted for display, and its price as a currency string. The constructor copies the given list
 * into the adapter's own list, and every getter and getView reads that copy by position. Text
 * colour selectors are set once when a row view is inflated, and later binds only replace the
 * three texts.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.OrderInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

import java.util.ArrayList;
import java.util.List;

public class OrderInfoAdapter extends BaseIceAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * The adapter's own copy, filled once by the constructor; adding or removing items in the
     * caller's list afterwards has no effect here.
     */
    private List<OrderInfo> data = new ArrayList<OrderInfo>();

    public OrderInfoAdapter(Context context, List<OrderInfo> objects) {
        this.context = context;
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data.addAll(objects);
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

    private class ItemHolder {
        TextViewPlus item;
        TextViewPlus date;
        TextViewPlus charge;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folio_item_layout, null);
            holder = new ItemHolder();
            holder.item = (TextViewPlus) convertView.findViewById(R.id.folioitemlayout_item);
            holder.date = (TextViewPlus) convertView.findViewById(R.id.folioitemlayout_date);
            holder.charge = (TextViewPlus) convertView.findViewById(R.id.folioitemlayout_charge);

            holder.item.setTextColor(mTheme.listItemActiveTextSelector(context));
            // Date and charge share the inverted selector, while the item type uses the normal
            // one.
            holder.date.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));
            holder.charge.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));
            convertView.setTag(holder);
        }
        else{
            holder = (ItemHolder) convertView.getTag();
        }

        holder.item.setText(data.get(position).type);
        // Joins dueDate and dueTime with a single space into one value and passes it, together
        // with the display pattern "MM.dd.yy h:mm a", to
        // IceCalendarManager.printDateTimeForDisplay.
        holder.date.setText(IceCalendarManager.printDateTimeForDisplay(data.get(position).dueDate + " " + data.get(position).dueTime, "MM.dd.yy h:mm a"));
        // Calls toCurrencyString on the price object, so an entry whose price is null throws here.
        holder.charge.setText(data.get(position).price.toCurrencyString());
        return convertView;
    }

}
