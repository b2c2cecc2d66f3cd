/*
 * Models one purchasable upgrade that is parsed from JSON, passed between Android components
 * through a Parcel, and copied with clone. parseJsonList reads a JSON array and hands each
 * element's string to parseJson. parseJson fills id, name and price, then derives tax from the
 * price and the store-wide rate in StoreIceActivity.STORE_INFO, so that rate must be loaded before
 * any parsing. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.global.domain.Money;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItemUpgrade implements Parcelable {
    @SuppressWarnings("unused")
    public static final String TAG = StoreItemUpgrade.class.getSimpleName();

    public String id;
    public String name;
    public Money price;
    public Money tax;
    /**
     * Not read from JSON. It starts false after parsing and is carried through both the Parcel and
     * clone.
     */
    public boolean selected;

    /**
     * Each array element is read as a string and parsed again. A JSONException stops the loop, so
     * the list returned holds only the upgrades parsed before the bad element, and may be empty;
     * an element with a missing key is left out.
     */
    public static List<StoreItemUpgrade> parseJsonList(String response) {
        List<StoreItemUpgrade> upgrades = new ArrayList<>();

        try {
            JSONArray json = new JSONArray(response);

            for (int i = 0; i < json.length(); i++) {
                StoreItemUpgrade upgrade = StoreItemUpgrade.parseJson(json.getString(i));
                if (upgrade == null) {
                    continue;
                }

                upgrades.add(upgrade);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return upgrades;
    }

    /**
     * If any key is missing, null is returned instead of a partly filled object.
     */
    public static StoreItemUpgrade parseJson(String response) {
        StoreItemUpgrade upgrade = new StoreItemUpgrade();

        try {
            JSONObject json = new JSONObject(response);

            upgrade.id = json.getString("UpgradeId");
            upgrade.name = json.getString("UpgradeName");
            upgrade.price = new Money(json.getString("Price"));
            // Tax is computed here, not read from the response. A price of 10 with STORE_INFO.tax
            // of 0.08 gives a tax equal to their product, 0.8. The rate is read at parse time, so
            // a later change to STORE_INFO does not update upgrades already parsed.
            upgrade.tax = new Money(upgrade.price.multiply(StoreIceActivity.STORE_INFO.tax));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return upgrade;
    }

    public StoreItemUpgrade() {
    }

    /**
     * Reads id, name, price, tax and selected in the same order that writeToParcel wrote them.
     * Price and tax are rebuilt from their exact strings.
     */
    public StoreItemUpgrade(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.price = new Money(in.readString());
        this.tax = new Money(in.readString());
        // Must match the length written in writeToParcel
        boolean[] selected = new boolean[1];
        in.readBooleanArray(selected);
        this.selected = selected[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // The exact string form is written so that the Money(String) constructor in the Parcel
        // constructor can rebuild the same amount. Price and tax must be non-null by this point.
        dest.writeString(price.toExactString());
        dest.writeString(tax.toExactString());
        dest.writeBooleanArray(new boolean[]{selected});
    }

    /**
     * Android uses this to rebuild instances and arrays of them from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public StoreItemUpgrade createFromParcel(Parcel in) {
            return new StoreItemUpgrade(in);
        }

        @Override
        public StoreItemUpgrade[] newArray(int size) {
            return new StoreItemUpgrade[size];
        }
    };

    @Override
    public StoreItemUpgrade clone() {
        StoreItemUpgrade clonedItem = new StoreItemUpgrade();

        clonedItem.id = this.id;
        clonedItem.name = this.name;
        clonedItem.price = new Money(this.price.value);
        clonedItem.tax = new Money(this.tax.value);
        clonedItem.selected = this.selected;

        return clonedItem;
    }
}
