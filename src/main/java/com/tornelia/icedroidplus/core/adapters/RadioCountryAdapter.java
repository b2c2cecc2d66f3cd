package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RadioCountry;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists radio countries as checked text rows, each showing its country field in a colour taken
 * from the theme's radio item selector. The constructor copies the countries into the adapter's
 * own list, which all getters and getView read by position. getView sets no checked state, only
 * the text.
 */
public class RadioCountryAdapter extends BaseIceAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * The adapter's own copy; the caller's list can change afterwards without affecting the rows.
     */
    private List<RadioCountry> data = new ArrayList<RadioCountry>();

    public RadioCountryAdapter(Context context, List<RadioCountry> countries) {
        this.context = context;
        data.addAll(countries);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

    private class RadioItemHolder {
        CheckedTextViewPlus text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.radio_item, null);
            holder = new RadioItemHolder();
            holder.text = (CheckedTextViewPlus) convertView.findViewById(R.id.radioItem_item);
            // The text colour selector is attached once per inflated row and survives recycling.
            holder.text.setTextColor(mTheme.radioItemTextSelector(context));
            convertView.setTag(holder);
        }
        else{
            holder = (RadioItemHolder) convertView.getTag();
        }

        // Only the country text is rebound for each position.
        holder.text.setText(data.get(position).country);
        return convertView;
    }

}
