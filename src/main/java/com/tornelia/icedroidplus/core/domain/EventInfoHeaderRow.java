/*
 * Row that shows one company name, inflating the header layout once and keeping its text view in a
 * Holder tag, so later calls with a recycled view only reset the text.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Row;

/**
 * The company-name header above each company's events in the daily events list.
 */
public class EventInfoHeaderRow extends Row<String> {
    public static final String TAG = "EventInfoHeaderRow";

    public EventInfoHeaderRow(Context context, LayoutInflater inflater, String company) {
        super(context, inflater, company);
    }

    private class Holder {
        public TextViewPlus company;
    }

    @Override
    public View getView(int position, View viewGroup, ViewGroup parent) {

        View view;
        Holder holder;

        if (viewGroup == null) {
            holder = new Holder();

            view = mInflater.inflate(R.layout.daily_events_header_item, null);
            holder.company = (TextViewPlus)view.findViewById(R.id.dailyeventsheaderitem_company);

            view.setTag(holder);
        } else {
            // The passed view must have been made by this class, since its tag is cast to Holder;
            // the list's view types have to keep other row kinds from reaching here.
            view = viewGroup;
            holder = (Holder) viewGroup.getTag();
        }

        holder.company.setText(mItem);

        return view;
    }

}
