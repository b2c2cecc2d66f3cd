package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.PrinterOnInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists printers, each row showing its organisation name, model and address. The constructor
 * copies the given printers into the adapter's own list, and getCount, getItem and getView read
 * that copy by position. Each new row is inflated with LayoutInflater.from and given theme colour
 * selectors once, and recycled rows reuse the holder stored in the tag.
 */
public class PrinterAdapter extends BaseIceAdapter {

    public static final String TAG = PrinterAdapter.class.getSimpleName();
    private Context context;
    /**
     * Filled once from the constructor's argument; a null argument makes addAll throw, while an
     * empty one gives zero rows.
     */
    private List<PrinterOnInfo> printers = new ArrayList<PrinterOnInfo>();

    public PrinterAdapter(Context context, List<PrinterOnInfo> printers) {
        this.context = context;
        this.printers.addAll(printers);
    }

    @Override
    public int getCount() {
        return this.printers.size();
    }

    @Override
    public PrinterOnInfo getItem(int position) {
        return this.printers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Declared static, unlike the other holders here, so a holder keeps no hidden reference to its
     * adapter.
     */
    static class PrinterItemHolder {
        TextViewPlus orgName;
        TextViewPlus model;
        TextViewPlus address;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrinterItemHolder itemHolder;
        if (convertView == null) {
            itemHolder = new PrinterItemHolder();
            // Inflating with a null root means the layout_* attributes on the row's root element
            // get no parent to apply them against.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.printer_item_layout, null);

            itemHolder.orgName = (TextViewPlus) convertView.findViewById(R.id.printeritemlayout_orgname);
            itemHolder.model = (TextViewPlus) convertView.findViewById(R.id.printeritemlayout_model);
            itemHolder.address = (TextViewPlus) convertView.findViewById(R.id.printeritemlayout_address);

            itemHolder.orgName.setTextColor(mTheme.listItemActiveTextSelector(context));
            // Only the model uses the inverted selector; name and address share the normal one.
            itemHolder.model.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));
            itemHolder.address.setTextColor(mTheme.listItemActiveTextSelector(context));
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (PrinterItemHolder) convertView.getTag();
        }

        // All three fields are rebound on every call because recycled rows still show the previous
        // printer's text.
        itemHolder.orgName.setText(this.printers.get(position).organizationName);
        itemHolder.model.setText(this.printers.get(position).printerModel);
        itemHolder.address.setText(this.printers.get(position).address);

        return convertView;
    }
}
