/*
 * Shows one EventInfo as a daily-events list row with the event function, a start to end time
 * range and the location. getView inflates the row once and keeps the three text views in a Holder
 * tag. Recycled views reuse those text views.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Row;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

public class EventInfoRow extends Row<EventInfo> {
    public static final String TAG = "EventInfoRow";

    public EventInfoRow(Context context, LayoutInflater inflater, EventInfo event) {
        super(context, inflater, event);
    }

    private class Holder {
        public TextViewPlus event;
        public TextViewPlus time;
        public TextViewPlus location;
    }

    @Override
    public View getView(int position, View viewGroup, ViewGroup parent) {

        View view;
        Holder holder;

        // The parameter viewGroup is the recycled row view, not a parent; when it is null, a new
        // row is inflated.
        if (viewGroup == null) {
            holder = new Holder();

            view = mInflater.inflate(R.layout.daily_events_item, null);
            holder.event = (TextViewPlus)view.findViewById(R.id.dailyeventsitem_event);
            holder.time = (TextViewPlus)view.findViewById(R.id.dailyeventsitem_time);
            holder.location = (TextViewPlus)view.findViewById(R.id.dailyeventsitem_location);

            view.setTag(holder);
        } else {
            view = viewGroup;
            holder = (Holder) viewGroup.getTag();
        }

        holder.event.setText(mItem.eventFunction);
        // Example: startHour "9", startMinute "05" and startAMPM "PM" give "9:05 PM". Both ends
        // are passed to printDateTimeForDisplay with the pattern "h:mm a" and joined with " - ".
        String start = mItem.startHour + ":" + mItem.startMinute + " " + mItem.startAMPM;
        String end = mItem.endHour + ":" + mItem.endMinute + " " + mItem.endAMPM;
        holder.time.setText(IceCalendarManager.printDateTimeForDisplay(start, "h:mm a") + " - " + IceCalendarManager.printDateTimeForDisplay(end, "h:mm a"));
        holder.location.setText(mItem.eventLocation);

        return view;
    }

}
