/*
 * Holds one selectable modifier of a store item and builds it from store-specific JSON, keeping
 * price, tax, weight, a selected flag and nested option sets. parseJsonList hands each array
 * element to parseJson, which picks keys and the tax rule by StoreType and recurses through
 * OptionSet.parseJsonList for nested groups. writeToParcel and the Parcel constructor must stay in
 * the same field order. clone makes a new instance, while copy overwrites this one in place and
 * walks the nested option sets by index.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionSetModifier implements Parcelable {

	public String id;
	public String name;
	public int weight = 1;
	public Money price;
	public Money tax;
	public boolean selected = false;
	
	public List<OptionSet> modifierOptionSets;

	/**
	 * Derived from the String hash of id, so equal ids give equal values; id must be non-null.
	 */
	public int getIdHash() {
		return Math.abs(id.hashCode());
	}
	
	/**
	 * parseJson catches its own errors, so each element it reaches yields an item, which may be
	 * only partly filled. A failure while reading the outer array ends the loop and keeps the
	 * items added so far.
	 */
	public static List<OptionSetModifier> parseJsonList(String json, StoreType storeType) {
		final List<OptionSetModifier> items = new ArrayList<OptionSetModifier>();

		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				OptionSetModifier item = parseJson(array.getString(i), storeType);
				items.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * Fields are filled one by one, so an exception keeps whatever was set before it. A store type
	 * not in the switch returns an item with null fields and weight 1.
	 */
	public static OptionSetModifier parseJson(String json, StoreType storeType) {
		final OptionSetModifier item = new OptionSetModifier();

		try {
			JSONObject object = new JSONObject(json);

			switch (storeType) {
			case DINING:
				item.id = object.getString("ItemId");
				item.name = object.getString("ItemName");
				item.price = new Money(object.getString("Price"));
				item.tax = new Money(object.getString("Tax"));
				
				item.modifierOptionSets = OptionSet.parseJsonList(object.getString("ArrayOfModifierGroupInfo"), storeType);
				
				// getString throws when "Weight" is absent, and the catch then leaves weight at
				// its default of 1. An empty value also keeps 1, while "3" sets weight to 3.
				if (!Utility.isStringNullOrEmpty(object.getString("Weight")))
					item.weight = Integer.parseInt(object.getString("Weight"));
				break;
			case LAUNDRY_VALET:
			case SPA:
			case CUSTOM:
				// These store types have no separate id, so the option name serves as both id and
				// name.
				item.id = object.getString("OptionName");
				item.name = object.getString("OptionName");
				item.price = new Money(object.getString("Price"));
				item.tax = new Money();
				// Tax is computed here from the price and the store-wide rate in
				// StoreIceActivity.STORE_INFO, which must already be set when this runs.
				item.tax.value = item.price.multiply(StoreIceActivity.STORE_INFO.tax);
				item.modifierOptionSets = new ArrayList<OptionSet>();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * price and tax must be non-null here. The field order must match OptionSetModifier(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(weight);
		dest.writeString(price.toExactString());
		dest.writeString(tax.toExactString());
		// selected goes out as a one-element boolean array, and the Parcel constructor reads it
		// back into a buffer of the same length.
		dest.writeBooleanArray(new boolean[]{ selected });
		dest.writeTypedList(modifierOptionSets);
		
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public OptionSetModifier createFromParcel(Parcel in) {
			return new OptionSetModifier(in);
		}

		public OptionSetModifier[] newArray(int size) {
			return new OptionSetModifier[size];
		}
	};

	public OptionSetModifier() {
	}

	public OptionSetModifier(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.weight = in.readInt();
		this.price = new Money(in.readString());
		this.tax = new Money(in.readString());
		boolean[] buffer = new boolean[1];
		in.readBooleanArray(buffer);
		this.selected = buffer[0];
		this.modifierOptionSets = new ArrayList<OptionSet>();
		// The option set creator is passed when reading the typed list.
		in.readTypedList(modifierOptionSets, OptionSet.CREATOR);
	}

	/**
	 * price and tax references are shared with the source in both modes. A shallow clone leaves
	 * modifierOptionSets null, while a deep one clones each option set with clone(false).
	 */
	public OptionSetModifier clone(boolean shallow) {
		OptionSetModifier item = new OptionSetModifier();
		
		item.id = this.id;
		item.name = this.name;
		item.weight = this.weight;
		item.price = this.price;
		item.tax = this.tax;
		item.selected = this.selected;
		
		if (!shallow) {
			item.modifierOptionSets = new ArrayList<OptionSet>();
			for (OptionSet optionSet : modifierOptionSets)
				item.modifierOptionSets.add(optionSet.clone(false));
		}
		
		return item;
	}

	/**
	 * Copies into this existing instance and keeps its own list object. This list must hold at
	 * least as many entries as the source's, or get(i) throws; any extra entries here are left
	 * untouched.
	 */
	public void copy(OptionSetModifier itemModifierInfo) {
		this.id = itemModifierInfo.id;
		this.name = itemModifierInfo.name;
		this.weight = itemModifierInfo.weight;
		this.price = itemModifierInfo.price;
		this.tax = itemModifierInfo.tax;
		this.selected = itemModifierInfo.selected;

		for (int i = 0; i < itemModifierInfo.modifierOptionSets.size(); i++)
			this.modifierOptionSets.get(i).copy(itemModifierInfo.modifierOptionSets.get(i));
	}
}
