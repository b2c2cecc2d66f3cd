package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.CheckedTextViewPlus;
import com.tornelia.icedroidplus.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a single-choice picker over plain strings, rendering each option as a checked text row
 * with the theme's picker background and text selectors. The constructor copies the options and
 * records the index of the first one equal to selectedOption, which callers read through
 * getSelectedPosition. getView only sets each row's text.
 */
public class OptionsListAdapter extends BaseIceAdapter {

    public static final String TAG = OptionsListAdapter.class.getSimpleName();
    private List<String> data = new ArrayList<String>();
    /**
     * -1 means nothing is selected: either selectedOption was null or no option matched it.
     */
    private int selectedPosition = -1;
    private LayoutInflater inflater;
    private Context context;

    public OptionsListAdapter(Context context, List<String> objects,String selectedOption) {
        this.context = context;
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data.addAll(objects);

        // The match uses equals, so it is exact and case-sensitive; for options ["A", "B", "A"]
        // and selectedOption "A", the loop stops at the first match and selectedPosition becomes
        // 0.
        if(selectedOption != null){
            for(int i=0;i<data.size();i++){
                if(data.get(i).equals(selectedOption)){
                    selectedPosition = i;
                    break;
                }
            }
        }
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

    /**
     * Reflects only the constructor's match; nothing in this class changes selectedPosition
     * afterwards.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    private class ItemHolder {
        CheckedTextViewPlus item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = inflater.inflate(R.layout.options_picker_item, null);
            holder.item = (CheckedTextViewPlus) convertView.findViewById(R.id.optionspicker_item);
            // Background and text selectors are set once when the row is inflated, and recycled
            // rows keep them.
            holder.item.setBackgroundDrawable(mTheme.pickerItemCheckedBgSelector(context));
            holder.item.setTextColor(mTheme.pickerItemCheckedTextSelector(context));
            convertView.setTag(holder);
        }
        else{
            holder = (ItemHolder) convertView.getTag();
        }

        holder.item.setText(data.get(position));

        return convertView;
    }

}
