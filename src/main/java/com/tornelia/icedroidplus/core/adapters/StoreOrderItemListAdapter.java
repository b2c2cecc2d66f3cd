/*
 * Displays the store order's items as list rows, each with a name and quantity, special
 * instructions, a modifier summary, a price, a time and an optional remove button. getView builds
 * or reuses a row through an ItemHolder and fills every part on each bind. generateModifierString
 * turns each item's option sets into an HTML fragment, which is rendered into the modifiers text.
 * When the adapter is clickable, tapping a row opens StoreItemDetailDialogFragment to edit the
 * item, and the remove button takes the item out of StoreIceActivity.CART. Both actions refresh
 * this list afterwards.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.math.BigDecimal;
import java.util.List;

public class StoreOrderItemListAdapter extends BaseIceAdapter {

	// Global tag for log messages
	public static final String TAG = "StoreOrderItemListAdapter";

	/**
	 * The list is kept by reference, not copied, and every bind reads the row's item from it
	 * again.
	 */
	private List<StoreItem> data;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * showItemRemoval only shows or hides the remove button. allowClick chooses between wiring the
	 * edit and remove listeners and swallowing every touch on the row content.
	 */
	private boolean showItemRemoval, allowClick;

	public StoreOrderItemListAdapter(Context c, List<StoreItem> StoreItems, boolean removable, boolean clickable) {
		context = c;
		inflater = LayoutInflater.from(context);
		data = StoreItems;
		showItemRemoval = removable;
		allowClick = clickable;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * position is final because the anonymous listeners below capture it. They are set again on
	 * every bind, so a reused row never acts on the item it showed before.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		ItemHolder holder;

		// Inflating, finding views and applying theme colours happen only for a new row. A reused
		// row gets its holder back from the tag and keeps the colours it already has.
		if (convertView == null) {
			// build the view holder
			holder = new ItemHolder();

			// inflate the view
			convertView = inflater.inflate(R.layout.store_order_item_layout, null);

			// Access UI elements
			holder.remove = (ImageButton) convertView.findViewById(R.id.storeorderitem_remove);
			holder.name = (TextViewPlus) convertView.findViewById(R.id.storeorderitem_name);
			holder.specialInstructions = (TextViewPlus) convertView.findViewById(R.id.storeorderitem_specialinstructions);
			holder.modifiers = (TextViewPlus) convertView.findViewById(R.id.storeorderitem_modifiers);
			holder.price = (TextViewPlus) convertView.findViewById(R.id.storeorderitem_price);
			holder.content = (LinearLayout) convertView.findViewById(R.id.storeorderitem_content);
			holder.time = (TextViewPlus) convertView.findViewById(R.id.storeorderitem_time);


			// Colorize UI elements
			convertView.findViewById(R.id.storeorderitem_contentbg).setBackgroundDrawable(mTheme.listItemActiveBgSelector(context));
			holder.remove.setImageDrawable(mTheme.iconStoreOrderRemove(context));
			holder.name.setTextColor(mTheme.listItemActiveTextSelector(context));
			holder.specialInstructions.setTextColor(mTheme.listItemActiveTextSelector(context));
			holder.modifiers.setTextColor(mTheme.listItemActiveTextSelector(context));
			holder.price.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));
			holder.time.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));

			convertView.setTag(holder);
		} else {
			// recycle the view holder
			holder = (ItemHolder) convertView.getTag();
		}

		// Name and quantity
		if (data.get(position).quantity > 1) {
			// Only quantities above 1 get a prefix, so an item with quantity 3 shows as the
			// formatted number in parentheses before its name, and quantity 1 shows the name
			// alone.
			holder.name.setText("(" + IceNumberManager.formatNumber(data.get(position).quantity) + ") " + data.get(position).name);
		} else {
			holder.name.setText(data.get(position).name);
		}

		// Special instructions
		if (!Utility.isStringNullOrEmpty(data.get(position).specialInstructions)) {
			// Each branch sets visibility explicitly, because a reused row may still show the
			// previous item's instructions.
			holder.specialInstructions.setText(data.get(position).specialInstructions);
			holder.specialInstructions.setVisibility(TextView.VISIBLE);
		} else {
			holder.specialInstructions.setVisibility(TextView.GONE);
		}

		// Modifiers
		String optionSetString = generateModifierString(data.get(position).optionSets, 0);
		if (optionSetString.isEmpty()) {
			holder.modifiers.setVisibility(TextView.GONE);
		} else {
			holder.modifiers.setText(IceHtmlRenderer.fromHtml(optionSetString));
			holder.modifiers.setVisibility(TextView.VISIBLE);
		}
		
		// When allowClick is false, no click listeners are attached here at all.
		if (allowClick) {
			// Setup click listener
			holder.content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("edit", true);
					// The dialog receives the item itself plus an edit flag under the keys "edit"
					// and "item".
					bundle.putParcelable("item", data.get(position));
					StoreItemDetailDialogFragment newFragment = new StoreItemDetailDialogFragment();
					newFragment.setArguments(bundle);
					newFragment.setOnStoreItemUpdatedListener(new StoreItemDetailDialogFragment.OnStoreItemUpdatedListener() {
						
						@Override
						public void onItemUpdated() {
							// After an edit, the list is redrawn and the cart is told that this
							// item changed.
							notifyDataSetChanged();
							StoreIceActivity.CART.notifyItemsChanged(data.get(position), false, false);
						}
					});
					
					newFragment.show(((Activity)context).getFragmentManager(), "StoreItemDetailDialogFragment");
				}
			});
			
			// Remove button
			holder.remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The item is removed from the shared cart, then the list is redrawn from
					// data.
					StoreIceActivity.CART.removeItem(data.get(position));
					notifyDataSetChanged();
				}
			});
		} else {
			// Returning true consumes every touch on the content, so a read-only row never reacts
			// to presses.
			holder.content.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		// Price
		if (data.get(position).getItemTotalPrice().value.compareTo(new BigDecimal(0)) == 1) {
			holder.price.setText(data.get(position).getItemTotalPrice().toCurrencyString());
		} else {
			holder.price.setText(IceDescriptions.get("currency", "complimentaryItemLabel"));
		}

		// Time
		if (data.get(position).itemDateTime != null) {
			holder.time.setText(IceCalendarManager.printTimeWithLocale(data.get(position).itemDateTime));
			holder.time.setVisibility(TextView.VISIBLE);
		} else {
			holder.time.setVisibility(TextView.GONE);
		}

		// Show or hide remove button
		if (showItemRemoval) {
			holder.remove.setVisibility(ImageButton.VISIBLE);
		} else {
			holder.remove.setVisibility(ImageButton.GONE);
		}

		return convertView;

	}

	/**
	 * Builds HTML recursively, one line per option set name followed by one "- name" line per
	 * selected modifier, with nested option sets after their modifier. Example: a set "Size" with
	 * "Large" selected gives "<br>Size<br>- Large<br>", and depth 0 trims this to "<br>Size<br>-
	 * Large". An empty list returns "".
	 */
	private String generateModifierString(List<OptionSet> optionSets, int depth) {
		String modifierString = "";

		for (OptionSet optionSet: optionSets) {
			// This snapshot lets an option set with no selected modifier be removed again after
			// its name and break have already been appended.
			String oldModifierString = modifierString;
			modifierString += "<br>";
			modifierString += optionSet.name;

			if (optionSet.modifiers.size() > 0) {
				modifierString += "<br>";
			}

			boolean anyModifierSelected = false;
			for (int a = 0; a < optionSet.modifiers.size(); a++) {
				OptionSetModifier modifier = optionSet.modifiers.get(a);

				if (modifier.selected) {
					anyModifierSelected = true;
					modifierString += "- ";
					modifierString += modifier.name;
					modifierString += "<br>";
					// The nested call passes depth + 1, so its trailing break is kept and the next
					// line stays separate.
					modifierString += generateModifierString(modifier.modifierOptionSets, depth + 1);
				}
			}

			// Option sets without a selected modifier are left out
			if (!anyModifierSelected) {
				modifierString = oldModifierString;
			}
		}

		// Only the outermost call removes the final "<br>" (4 characters), so the rendered text
		// does not end with a blank line.
		if (depth == 0) {
			if (modifierString.endsWith("<br>")) {
				modifierString = modifierString.substring(0, modifierString.length() - 4);
			}
		}

		return modifierString;
	}

	private class ItemHolder {
		public TextViewPlus name, price, specialInstructions, modifiers, time;
		public LinearLayout content;
		public ImageButton remove;
	}
}
