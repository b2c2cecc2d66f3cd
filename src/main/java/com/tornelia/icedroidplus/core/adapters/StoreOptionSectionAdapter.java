/*
 * Shows the modifiers of one option set as checkbox rows and enforces the set's weight limit by
 * disabling rows that no longer fit. The constructor totals the weight of the already selected
 * modifiers once. getView uses that total to enable or dim each unchecked row. A checkbox change
 * writes the new state into the modifier and reports it to the listener with level plus one.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.fragments.StoreOptionSelectionDialogFragment;

import java.math.BigDecimal;
import java.util.List;

public class StoreOptionSectionAdapter extends BaseIceAdapter {

	private Context context;
	private List<OptionSetModifier> data;
	private LayoutInflater inflater;
	private OptionSet parentOptionSet;
	private StoreOptionSelectionDialogFragment.OnModifierCheckedChangedListener modifierCheckedListener;
	private int level;
	
	private boolean atModifierCapacity;
	private int selectedWeightCount = 0;
	private int remainingAvailableWeight = 0;
	
	public StoreOptionSectionAdapter(Context context, OptionSet optionSet, StoreOptionSelectionDialogFragment.OnModifierCheckedChangedListener listener, int level) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.parentOptionSet = optionSet;
		this.data = optionSet.modifiers;
		this.level = level;
		this.modifierCheckedListener = listener;
		
		// A maximumModifiers of zero or less means no limit: the loop is skipped and
		// remainingAvailableWeight becomes Integer.MAX_VALUE.
		if (optionSet.maximumModifiers > 0)
		{
			for (OptionSetModifier mod : optionSet.modifiers)
			{
				if (mod.selected)
					selectedWeightCount += mod.weight;
				
				// Capacity is flagged only when the running total equals the maximum exactly. For
				// example, with a maximum of 3 and selected weights 1 and 2, the total reaches 3
				// on the second modifier and the loop stops.
				if (selectedWeightCount == optionSet.maximumModifiers)
				{
					atModifierCapacity = true;
					break;
				}
			}
		}
		
		// For example, a maximum of 3 with a selected weight of 1 leaves 2. These values are
		// computed only here, so checking a box later does not change them within this adapter.
		remainingAvailableWeight = (optionSet.maximumModifiers > 0) ? (optionSet.maximumModifiers - selectedWeightCount) : Integer.MAX_VALUE;
		
	}

	private class ItemHolder {

		private CheckBox check;
		private TextViewPlus name;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			
			ItemHolder holder;
			if(convertView == null){
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.store_selection_item_layout, null);
				holder.check = (CheckBox) convertView.findViewById(R.id.storeselectionitem_check);
				holder.check.setBackgroundDrawable(mTheme.checkboxBgCheckedSelector(context));
				
				holder.name = (TextViewPlus) convertView.findViewById(R.id.storeselectionitem_name);
				
				convertView.setTag(holder);
			}else{
				holder = (ItemHolder) convertView.getTag();
			}
			
			if (data.get(position).price.value.compareTo(new BigDecimal(0)) == 1)
				holder.name.setText(data.get(position).name + " - " + data.get(position).price.toCurrencyString());
			else
				holder.name.setText(data.get(position).name);
			
			// drop the recycled row's listener so it does not fire for another position
			holder.check.setOnCheckedChangeListener(null);
			// The state is set while no listener is attached, so binding does not report a change
			// the user did not make.
			holder.check.setChecked(data.get(position).selected);
			
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					data.get(position).selected = isChecked;
					if(modifierCheckedListener != null){
						modifierCheckedListener.onModifierCheckedChanged(parentOptionSet, data.get(position), isChecked, level + 1);
					}
				}
			});
			
			// An unchecked row is disabled and dimmed to half opacity when capacity is reached or
			// its weight exceeds what remains, for example weight 3 with 2 remaining. Checked rows
			// stay enabled so they can be cleared. Both branches set enabled and alpha so recycled
			// rows are fully reset.
			if ((atModifierCapacity || data.get(position).weight > remainingAvailableWeight) && !holder.check.isChecked())
			{
				holder.check.setEnabled(false);
				convertView.setAlpha(.5f);
			}
			else
			{
				holder.check.setEnabled(true);
				convertView.setAlpha(1f);
			}
							
		return convertView;
	}


}
