/*
 * Models a group of selectable modifiers, with minimum, maximum and free counts, built from
 * store-specific JSON and carried between Android components as a Parcelable. It prices the
 * current selection. Modifiers can own nested option sets, so pricing, tax and unselecting recurse
 * through that tree. clone builds a new object, while copy writes a source's values into an
 * existing tree of the same shape.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.Money;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionSet implements Parcelable {
	public String id;
	public String name;
	public int minimumModifiers;
	public int maximumModifiers;
	public int numFreeModifiers;
	public List<OptionSetModifier> modifiers;

	public int getIdHash() {
		return Math.abs(this.id.hashCode());
	}

	/**
	 * Each array element is passed to parseJson as a string. If the array fails to parse, the
	 * error is printed and the list is returned empty, or holding only the sets parsed before the
	 * failing element.
	 */
	public static List<OptionSet> parseJsonList(String data, StoreType storeType) {
		List<OptionSet> list = new ArrayList<>();

		try {
			// Parse array of option sets
			JSONArray json = new JSONArray(data);

			for (int i = 0; i < json.length(); i++) {
				OptionSet optionSet = parseJson(json.getString(i), storeType);
				list.add(optionSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * DINING reads explicit ids, limits and free counts. CUSTOM, SPA and LAUNDRY_VALET use the set
	 * name as both id and name, and fix the rules to exactly one choice with none free. Any other
	 * store type leaves default fields, and a failure partway through returns the partly filled
	 * set.
	 */
	public static OptionSet parseJson(String data, StoreType storeType) {
		OptionSet optionSet = new OptionSet();

		try {
			// Parse option set
			JSONObject json = new JSONObject(data);

			switch (storeType) {
				case DINING:
					optionSet.id = json.getString("ModGrpId");
					optionSet.name = json.getString("Title");
					optionSet.minimumModifiers = json.getInt("Min");
					optionSet.maximumModifiers = json.getInt("Max");
					optionSet.numFreeModifiers = json.getInt("Free");
					optionSet.modifiers = OptionSetModifier.parseJsonList(json.getString("Modifiers"), storeType);
					break;
				case CUSTOM:
				case SPA:
				case LAUNDRY_VALET:
					optionSet.id = json.getString("OptionSetName");
					optionSet.name = json.getString("OptionSetName");
					optionSet.minimumModifiers = 1;
					optionSet.maximumModifiers = 1;
					optionSet.numFreeModifiers = 0;
					optionSet.modifiers = OptionSetModifier.parseJsonList(json.getString("OptionSetOptions"), storeType);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return optionSet;
	}

	public OptionSet() {
	}

	/**
	 * Nested option sets of every selected modifier are added first. Then the cheapest
	 * numFreeModifiers selected modifiers are dropped and the rest are summed. Example: with one
	 * free modifier and selected prices 3, 5 and 2, sorting gives 2, 3, 5; the 2 is dropped and
	 * the total is 8. If no more modifiers are selected than are free, only the nested totals
	 * count.
	 */
	public Money getModifierTotalPrice() {
		Money total = new Money();
		List<OptionSetModifier> modifiers = new ArrayList<OptionSetModifier>();

		// Foreach selected modifier, add modifier to list
		for (OptionSetModifier modifier : this.modifiers) {
			if (modifier.selected) {
				modifiers.add(modifier);

				// Get modifier prices of modifier's option sets (recursively)
				for (OptionSet optionSet : modifier.modifierOptionSets) {
					total.value = total.add(optionSet.getModifierTotalPrice());
				}
			}
		}

		// Calculate price for this option set
		if (modifiers.size() > this.numFreeModifiers) {
			// Sort modifiers from least to greatest price
			Collections.sort(modifiers, new Comparator<OptionSetModifier>() {
				@Override
				public int compare(final OptionSetModifier lhs,
						final OptionSetModifier rhs) {
					return lhs.price.value.compareTo(rhs.price.value);
				}
			});

			// Set price, skip free modifiers
			for (int i = 0; i < this.numFreeModifiers; i++) {
				// Removing from the front of the price-sorted list drops the cheapest entries,
				// which is what makes the free choices the lowest-priced ones.
				modifiers.remove(0);
			}

			// Get modifier price totals
			for (OptionSetModifier modifier : modifiers) {
				total.value = total.add(modifier.price);
			}
		}

		return total;
	}

	/**
	 * Mirrors getModifierTotalPrice but sums tax. The free modifiers are still chosen by lowest
	 * price, not lowest tax. Example: with one free modifier and two selected, priced 2 and 5 and
	 * taxed 1 and 0.5, the tax of the price-2 modifier is dropped and 0.5 remains.
	 */
	public Money getModifierTotalTax() {
		Money total = new Money();
		List<OptionSetModifier> modifiers = new ArrayList<OptionSetModifier>();

		// Foreach selected modifier, add modifier to list
		for (OptionSetModifier modifier : this.modifiers) {
			if (modifier.selected) {
				modifiers.add(modifier);

				// Get modifier tax of modifier's option sets (recursively)
				for (OptionSet optionSet : modifier.modifierOptionSets) {
					total.value = total.add(optionSet.getModifierTotalTax());
				}
			}
		}

		// Calculate tax for this option set
		// If list of modifiers is larger than free modifiers, calculate tax
		if (modifiers.size() > this.numFreeModifiers) {
			// Sort modifiers from least to greatest price
			Collections.sort(modifiers, new Comparator<OptionSetModifier>() {
				@Override
				public int compare(final OptionSetModifier lhs,
								   final OptionSetModifier rhs) {
					return lhs.price.value.compareTo(rhs.price.value);
				}
			});

			// Set tax, skip free modifiers
			for (int i = 0; i < this.numFreeModifiers; i++) {
				modifiers.remove(0);
			}

			// Get modifier tax totals
			for (OptionSetModifier modifier : modifiers) {
				total.value = total.add(modifier.tax);
			}
		}

		return total;
	}

	// Parcelable Code
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeInt(this.minimumModifiers);
		dest.writeInt(this.maximumModifiers);
		dest.writeInt(this.numFreeModifiers);
		dest.writeTypedList(this.modifiers);
	}

	public static final Creator CREATOR = new Creator() {

		@Override
		public OptionSet createFromParcel(Parcel source) {
			return new OptionSet(source);
		}

		@Override
		public OptionSet[] newArray(int size) {
			return new OptionSet[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing the order on
	 * either side shifts every later value.
	 */
	public OptionSet(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.minimumModifiers = in.readInt();
		this.maximumModifiers = in.readInt();
		this.numFreeModifiers = in.readInt();
		// The list filled by readTypedList must stay in the same order as in writeToParcel.
		this.modifiers = new ArrayList<OptionSetModifier>();
		in.readTypedList(this.modifiers, OptionSetModifier.CREATOR);
	}

	/**
	 * With idOnly true, the result keeps only the scalar fields and its modifiers stay null.
	 * Otherwise a new list is filled with each modifier's clone(false) result.
	 */
	public OptionSet clone(boolean idOnly) {
		OptionSet optionSet = new OptionSet();
		optionSet.id = this.id;
		optionSet.name = this.name;
		optionSet.minimumModifiers = this.minimumModifiers;
		optionSet.maximumModifiers = this.maximumModifiers;
		optionSet.numFreeModifiers = this.numFreeModifiers;

		if (!idOnly) {
			// Copy modifiers
			optionSet.modifiers = new ArrayList<OptionSetModifier>();
			for (OptionSetModifier modifier : this.modifiers) {
				optionSet.modifiers.add(modifier.clone(false));
			}
		}

		return optionSet;
	}

	/**
	 * Overwrites values in place rather than replacing the list. this.modifiers must be non-null
	 * and hold at least as many entries as source.modifiers, matched by index; a shorter list
	 * throws IndexOutOfBoundsException.
	 */
	public void copy(OptionSet source) {
		this.id = source.id;
		this.name = source.name;
		this.minimumModifiers = source.minimumModifiers;
		this.maximumModifiers = source.maximumModifiers;
		this.numFreeModifiers = source.numFreeModifiers;

		// Copy modifiers
		for (int i = 0; i < source.modifiers.size(); i++) {
			this.modifiers.get(i).copy(source.modifiers.get(i));
		}
	}

	/**
	 * Clears selected on every modifier in this set and, depth first, on every modifier in each
	 * nested option set below it.
	 */
	public void unselectAllChildren() {
		for (OptionSetModifier modifier : this.modifiers) {
			// Unselect this modifier and its children
			modifier.selected = false;

			for (OptionSet optionSet : modifier.modifierOptionSets) {
				optionSet.unselectAllChildren();
			}
		}
	}
}
