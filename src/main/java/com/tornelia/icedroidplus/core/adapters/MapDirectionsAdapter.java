/*
 * Feeds a list widget with route steps, one row per step showing its 1-based number, its
 * instruction text and its distance and duration joined by " - ". The constructor copies the given
 * steps into the adapter's own list, so adding or removing items in the caller's list later does
 * not change the rows. getCount, getItem and getView all read that copy by position. Rows are
 * recycled through a holder kept in each view's tag, and isEnabled returns false for every
 * position, so no row can be selected or clicked.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirectionsRouteStep;

import java.util.ArrayList;
import java.util.List;

public class MapDirectionsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * The adapter's own list of steps; nothing in this class adds to it after construction, so the
     * row count is fixed once the constructor returns.
     */
    private List<GoogleDirectionsRouteStep> data = new ArrayList<GoogleDirectionsRouteStep>();

    public MapDirectionsAdapter(Context context, List<GoogleDirectionsRouteStep> objects) {
        this.context = context;
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // addAll throws if objects is null, so callers must pass a list, even an empty one, which
        // yields zero rows.
        data.addAll(objects);
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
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
        // The id is the position itself, so it only stays tied to a step while the list is
        // unchanged.
        return position;
    }

    private class ItemHolder {
        TextViewPlus step;
        TextViewPlus direction;
        TextViewPlus distanceduration;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        // A new row is inflated only when no recycled view is offered; otherwise the holder saved
        // in the tag avoids repeating the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.direction_list_item, null);
            holder = new ItemHolder();
            holder.step = (TextViewPlus) convertView.findViewById(R.id.directionitem_step);
            holder.direction = (TextViewPlus) convertView.findViewById(R.id.directionitem_direction);
            holder.distanceduration = (TextViewPlus) convertView.findViewById(R.id.directionitem_distanceduration);
            convertView.setTag(holder);
        }
        else{
            holder = (ItemHolder) convertView.getTag();
        }
        // Positions start at 0 but the step label starts at 1, so the first step shows "1".
        holder.step.setText(Integer.toString(position+1));
        holder.direction.setText(data.get(position).instructions);
        // Builds the text by string concatenation; for example, a distance of "2 km" and a
        // duration of "5 mins" display as "2 km - 5 mins".
        holder.distanceduration.setText(data.get(position).distance + " - " + data.get(position).duration);
        return convertView;
    }

}
