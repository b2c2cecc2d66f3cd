/*
 * Models a purchasable store item built from server JSON, with pricing, tax, scheduling, upgrades
 * and option sets, and carries it between Android components as a Parcelable. parseJson reads the
 * common fields and the price first. A switch on the store type then picks the category key, time
 * window and tax handling, and the image URLs come last. getItemTotalPrice and getItemTotalTax
 * combine the base price or a selected upgrade with option-set modifiers and scale by quantity;
 * getItemTotalTax also calls getItemTotalPrice to test the minimum. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.Money;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem implements Parcelable {
    public String id;
    public String name;
    public String category;
    public String description;
    public String imageOriginal;
    public String imageXLarge;
    public String imageLarge;
    public String imageMedium;
    public String imageSmall;
    public String startTime;
    public String endTime;
    /**
     * price, taxes and minimum start at zero, so items whose JSON leaves them empty, or whose
     * store type never sets them, still produce totals.
     */
    public Money price = new Money(0);
    public Money taxes = new Money(0);
    /**
     * Only the DINING branch sets a minimum; getItemTotalTax charges no tax when the unit price is
     * at or below it.
     */
    public Money minimum = new Money(0);
    public String calories;
    public String fat;
    public String carbs;
    public int leadTime;
    public int serviceLength;
    public String chargeCode;
    public DateTime itemDateTime;
    public String selectedSpaGender;
    public List<StoreItemUpgrade> upgrades;
    public boolean taxable;
    public boolean allDay;
    public boolean nutritional;
    /**
     * Defaults to true, and only the SPA branch changes it, from the "ifItem" flag.
     */
    public boolean isItem = true;
    /**
     * Starts at 1 and multiplies both the price total and the tax total.
     */
    public int quantity = 1;
    public String specialInstructions;
    public String topMenuId = "";
    public String topMenuName = "";
    public String subMenuId = "";
    public String subMenuName = "";
    public List<OptionSet> optionSets = new ArrayList<OptionSet>();
    public List<StoreMenuTime> itemAvailability = new ArrayList<StoreMenuTime>();
    public String reservationId;
    public boolean upsell;

    public StoreItem() {
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; adding or reordering a field on one
     * side only shifts every later read.
     */
    public StoreItem(Parcel p) {
        id = p.readString();
        name = p.readString();
        category = p.readString();
        description = p.readString();
        imageOriginal = p.readString();
        imageXLarge = p.readString();
        imageLarge = p.readString();
        imageMedium = p.readString();
        imageSmall = p.readString();
        startTime = p.readString();
        endTime = p.readString();
        // Money values travel as exact strings and are rebuilt here from them.
        price = new Money(p.readString());
        taxes = new Money(p.readString());
        minimum = new Money(p.readString());
        calories = p.readString();
        fat = p.readString();
        carbs = p.readString();
        chargeCode = p.readString();
        // The DateTime travels as a Serializable and comes back null if it was written as null.
        itemDateTime = (DateTime) p.readSerializable();
        selectedSpaGender = p.readString();
        leadTime = p.readInt();
        serviceLength = p.readInt();
        // Recreates the upgrades list; a list written as null is read back as null.
        upgrades = p.createTypedArrayList(StoreItemUpgrade.CREATOR);
        // The array size must match the five booleans written, in the same order: taxable, allDay,
        // nutritional, isItem, upsell.
        boolean[] booleanArray = new boolean[5];
        p.readBooleanArray(booleanArray);
        taxable = booleanArray[0];
        allDay = booleanArray[1];
        nutritional = booleanArray[2];
        isItem = booleanArray[3];
        upsell = booleanArray[4];
        quantity = p.readInt();
        specialInstructions = p.readString();
        topMenuId = p.readString();
        subMenuId = p.readString();
        subMenuName = p.readString();
        reservationId = p.readString();
        // readTypedList appends to the list already created by the field initializer.
        p.readTypedList(optionSets, OptionSet.CREATOR);
        p.readTypedList(itemAvailability, StoreMenuTime.CREATOR);
    }

    /**
     * Function to parse a list of json objects into and array of StoreItem
     * 
     * @return An array of StoreItem objects
     */
    public static List<StoreItem> parseJsonList(String dataJsonList, final StoreType storeType) {
        // Each element goes through parseJson, which catches its own JSON errors, so a bad element
        // yields a partly filled item rather than stopping the loop; an array string that fails to
        // parse yields an empty list.
        List<StoreItem> categoryItems = new ArrayList<StoreItem>();

        try {
            JSONArray storeArray = new JSONArray(dataJsonList);

            for (int i = 0; i < storeArray.length(); ++i) {
                StoreItem data = parseJson(storeArray.getString(i), storeType);
                categoryItems.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return categoryItems;
    }

    /**
     * Function to parse a single json object into a StoreItem
     * 
     * @return A StoreItem class object
     */
    public static StoreItem parseJson(String dataJson, StoreType storeType) {
        StoreItem data = new StoreItem();

        try {
            // Any JSONException from here to the image lookups is caught at the end, returning the
            // item with whatever fields were set before the failing key.
            JSONObject itemObject = new JSONObject(dataJson);
            data.id = itemObject.getString("ItemId");
            data.name = itemObject.getString("ItemName");
            data.description = itemObject.getString("ItemDescription");

            // Price is read before the switch because the custom-tax branches multiply by it.
            String price = itemObject.getString("Price");
            String leadTime = itemObject.getString("LeadTime");

            // An empty price leaves price at its default of zero.
            if (price != null && !price.isEmpty()) {
                data.price = new Money(price);
            }

            if (leadTime != null && !leadTime.isEmpty()) {
                // A LeadTime that is not a whole number throws NumberFormatException, which the
                // JSONException handler below does not catch.
                data.leadTime = Integer.parseInt(leadTime);
            }

            // Each store type reads its category from its own key; a type without a case keeps
            // only the common fields and images.
            switch (storeType) {
                case LAUNDRY_VALET:
                    data.category = itemObject.getString("LaundreValetCategory");
                    data.taxable = itemObject.getInt("IfTaxable") == 1;
                    data.allDay = itemObject.getInt("IfAllDay") == 1;
                    data.upgrades = StoreItemUpgrade.parseJsonList(itemObject.getString("Upgrades"));
                    // Timed items get their window from the Start and End fields; all-day items
                    // get a fixed window covering the whole day.
                    if (!data.allDay) {
                        data.startTime = getStartTime(itemObject);
                        data.endTime = getEndTime(itemObject);
                    } else {
                        data.startTime = "12:00 AM";
                        data.endTime = "11:59 PM";
                    }
                    // CustomTax is a percentage. It becomes a fraction and is then multiplied by
                    // the price, so taxes holds an amount: "8" on a price of 12.50 gives 0.08 ×
                    // 12.50 = 1.00.
                    String tax = itemObject.getString("CustomTax");
                    if (tax != null && !tax.isEmpty()) {
                        data.taxes = new Money(tax);
                        data.taxes.value = data.taxes.value.movePointRight(-2);
                        data.taxes.value = data.taxes.multiply(data.price);
                    }
                    break;

                case SPA:
                    data.category = itemObject.getString("SpaCategory");
                    data.taxable = itemObject.getInt("IfTaxable") == 1;
                    data.allDay = itemObject.getInt("IfAllDay") == 1;
                    data.serviceLength = itemObject.getInt("ServiceLength");
                    data.chargeCode = itemObject.getString("ChargeCode");
                    // Only an exact "Y" marks the entry as an item; any other value sets isItem to
                    // false.
                    data.isItem = itemObject.getString("ifItem").equals("Y");
                    data.upgrades = StoreItemUpgrade.parseJsonList(itemObject.getString("Upgrades"));
                    if (!data.allDay) {
                        data.startTime = getStartTime(itemObject);
                        data.endTime = getEndTime(itemObject);
                    } else {
                        data.startTime = "12:00 AM";
                        data.endTime = "11:59 PM";
                    }
                    String taxSpa = itemObject.getString("CustomTax");
                    if (taxSpa != null && !taxSpa.isEmpty()) {
                        data.taxes = new Money(taxSpa);
                        data.taxes.value = data.taxes.value.movePointRight(-2);
                        data.taxes.value = data.taxes.multiply(data.price);
                    }
                    break;

                case REQUEST_ITEM:
                    data.category = itemObject.getString("RequestCategory");
                    data.taxable = itemObject.getInt("IfTaxable") == 1;
                    data.allDay = itemObject.getInt("IfAllDay") == 1;
                    data.upgrades = StoreItemUpgrade.parseJsonList(itemObject.getString("Upgrades"));
                    if (!data.allDay) {
                        data.startTime = getStartTime(itemObject);
                        data.endTime = getEndTime(itemObject);
                    } else {
                        data.startTime = "12:00 AM";
                        data.endTime = "11:59 PM";
                    }
                    String taxRequest = itemObject.getString("CustomTax");
                    if (taxRequest != null && !taxRequest.isEmpty()) {
                        data.taxes = new Money(taxRequest);
                        data.taxes.value = data.taxes.value.movePointRight(-2);
                        data.taxes.value = data.taxes.multiply(data.price);
                    }
                    // The nested catch keeps a missing or odd nutrition flag from aborting the
                    // rest of the parse, leaving nutritional false.
                    try {
                        String isNutritional = itemObject.getString("IfNurtrional");
                        data.nutritional = isNutritional != null && isNutritional.equalsIgnoreCase("1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    data.calories = itemObject.getString("Calories");
                    data.fat = itemObject.getString("Fat");
                    data.carbs = itemObject.getString("Carbs");
                    break;

                case DINING:
                    data.category = itemObject.getString("DiningCategory");
                    // Dining taxes are taken as a ready amount, with no percent conversion and no
                    // multiplication by price.
                    String taxes = itemObject.getString("Taxes");
                    String minimum = itemObject.getString("Minimum");
                    if (taxes != null && !taxes.isEmpty()) {
                        data.taxes = new Money(taxes);
                    }
                    if (minimum != null && !minimum.isEmpty()) {
                        data.minimum = new Money(minimum);
                    }
                    try {
                        // Here the flag is read as an int, so a non-numeric value is caught and
                        // leaves nutritional false.
                        data.nutritional = itemObject.getInt("IfNurtrional") == 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    data.calories = itemObject.getString("Calories");
                    data.fat = itemObject.getString("Fat");
                    data.carbs = itemObject.getString("Carbs");
                    break;

                case CUSTOM:
                    data.category = itemObject.getString("StoreCategory");
                    data.taxable = itemObject.getInt("IfTaxable") == 1;
                    data.allDay = itemObject.getInt("IfAllDay") == 1;
                    data.upgrades = StoreItemUpgrade.parseJsonList(itemObject.getString("Upgrades"));
                    if (!data.allDay) {
                        data.startTime = getStartTime(itemObject);
                        data.endTime = getEndTime(itemObject);
                    } else {
                        data.startTime = "12:00 AM";
                        data.endTime = "11:59 PM";
                    }
                    String taxCustom = itemObject.getString("CustomTax");
                    if (taxCustom != null && !taxCustom.isEmpty()) {
                        data.taxes = new Money(taxCustom);
                        data.taxes.value = data.taxes.value.movePointRight(-2);
                        data.taxes.value = data.taxes.multiply(data.price);
                    }
                    break;

                default:
                    break;
            }

            // Image URLs are read last, so a JSON error in the type-specific fields leaves every
            // image field null.
            data.imageOriginal = itemObject.getJSONObject("Images").getString("original");
            data.imageXLarge = itemObject.getJSONObject("Images").getString("x_large");
            data.imageLarge = itemObject.getJSONObject("Images").getString("large");
            data.imageMedium = itemObject.getJSONObject("Images").getString("medium");
            data.imageSmall = itemObject.getJSONObject("Images").getString("small");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Builds "h:mm AM/PM" text from three fields, mapping an hour of "00" to "12". For example,
     * "00", "30" and "AM" give "12:30 AM"; other hours pass through unchanged.
     */
    private static String getStartTime(JSONObject itemObject) throws JSONException {
        return (itemObject.getString("StartHour").equals("00") ? "12" : itemObject.getString("StartHour"))
                + ":" + itemObject.getString("StartMinute") + " " + itemObject.getString("StartAMPM");
    }

    /**
     * Builds the same text as getStartTime, from the End fields.
     */
    private static String getEndTime(JSONObject itemObject) throws JSONException {
        return (itemObject.getString("EndHour").equals("00") ? "12" : itemObject.getString("EndHour"))
                + ":" + itemObject.getString("EndMinute") + " " + itemObject.getString("EndAMPM");
    }

    /**
     * The unit price is the item price, or the first selected upgrade's price in its place, plus
     * every option set's modifier total; the sum is then multiplied by quantity. Price 10, no
     * upgrade selected, modifiers 2 and quantity 3 give (10 + 2) × 3 = 36; with an upgrade priced
     * 15 selected the result is (15 + 2) × 3 = 51.
     */
    public Money getItemTotalPrice() {

        // The standard price is the price assigned to the item
        Money standardPrice = new Money();
        standardPrice.value = standardPrice.add(this.price.value);

        if (upgrades != null) {
            for (StoreItemUpgrade upgrade : upgrades) {
                if (upgrade.selected) {
                    // A selected upgrade replaces the base price rather than adding to it, and the
                    // break ignores any later selected upgrades.
                    standardPrice = new Money();
                    standardPrice.value = standardPrice.add(upgrade.price);
                    break;
                }
            }
        }

        if (optionSets != null) {
            for (OptionSet set : optionSets) {
                standardPrice.value = standardPrice.add(set.getModifierTotalPrice().value);
            }
        }

        Money itemTotalPrice = new Money(standardPrice.multiply(new Money(quantity)));

        return itemTotalPrice;
    }

    /**
     * Mirrors getItemTotalPrice for tax: the item taxes, or the first selected upgrade's tax, plus
     * option-set modifier taxes, times quantity, but zero when the unit price does not exceed
     * minimum. Taxes 1.00, quantity 2, unit price 10 and minimum 0 give 2.00; with a minimum of
     * 15, the unit price of 10 falls under it and the result is 0.
     */
    public Money getItemTotalTax() {

        Money totalItemPrice = new Money();
        totalItemPrice.value = totalItemPrice.add(this.taxes);

        if (upgrades != null) {
            for (StoreItemUpgrade upgrade : upgrades) {
                if (upgrade.selected) {
                    totalItemPrice = new Money();
                    totalItemPrice.value = totalItemPrice.add(upgrade.tax);
                    break; // Just for the selected upgrade.
                }
            }
        }

        // Get all the tax for the sets
        if (optionSets != null) {
            for (OptionSet set : optionSets) {
                totalItemPrice.value = totalItemPrice.add(set.getModifierTotalTax());
            }
        }

        // Dividing the total price by quantity recovers the unit price, including upgrade and
        // modifiers, which is what the minimum is compared against.
        Money itemSubTotal = new Money(this.getItemTotalPrice().divide(new Money(quantity)));

        // No tax when the unit price does not exceed the minimum
        if (itemSubTotal.value.compareTo(minimum.value) <= 0) {
            totalItemPrice = new Money(0);
        }

        totalItemPrice = new Money(totalItemPrice.multiply(new Money(quantity)));

        return totalItemPrice;
    }

    /**
     * Returns the id of the first selected upgrade, or an empty string when none is selected.
     */
    public String getSelectedUpgradeId() {
        for (StoreItemUpgrade upgrade : upgrades) {
            if (upgrade.selected) {
                return upgrade.id;
            }
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeString(description);
        dest.writeString(imageOriginal);
        dest.writeString(imageXLarge);
        dest.writeString(imageLarge);
        dest.writeString(imageMedium);
        dest.writeString(imageSmall);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(price.toExactString());
        dest.writeString(taxes.toExactString());
        dest.writeString(minimum.toExactString());
        dest.writeString(calories);
        dest.writeString(fat);
        dest.writeString(carbs);
        dest.writeString(chargeCode);
        dest.writeSerializable(itemDateTime);
        dest.writeString(selectedSpaGender);
        dest.writeInt(leadTime);
        dest.writeInt(serviceLength);
        dest.writeTypedList(upgrades);
        // The boolean order here must match the indices read back in the Parcel constructor.
        dest.writeBooleanArray(new boolean[] {
                taxable, allDay, nutritional, isItem, upsell
        });
        dest.writeInt(quantity);
        dest.writeString(specialInstructions);
        dest.writeString(topMenuId);
        dest.writeString(subMenuId);
        dest.writeString(subMenuName);
        dest.writeString(reservationId);

        dest.writeTypedList(optionSets);
        dest.writeTypedList(itemAvailability);
    }

    /**
     * Lets Android rebuild StoreItem instances and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public StoreItem createFromParcel(Parcel source) {
            return new StoreItem(source);
        }

        @Override
        public StoreItem[] newArray(int size) {
            return new StoreItem[size];
        }
    };

    /**
     * Money values are rebuilt as new objects, and each option set, availability entry and upgrade
     * is cloned into a new list. Strings and the immutable DateTime are shared with the original.
     */
    @Override
    public StoreItem clone() {
        StoreItem cloneItem = new StoreItem();
        cloneItem.id = this.id;
        cloneItem.name = this.name;
        cloneItem.category = this.category;
        cloneItem.description = this.description;
        cloneItem.imageOriginal = this.imageOriginal;
        cloneItem.imageXLarge = this.imageXLarge;
        cloneItem.imageLarge = this.imageLarge;
        cloneItem.imageMedium = this.imageMedium;
        cloneItem.imageSmall = this.imageSmall;
        cloneItem.startTime = this.startTime;
        cloneItem.endTime = this.endTime;
        cloneItem.price = new Money(this.price.value);
        cloneItem.taxes = new Money(this.taxes.value);
        cloneItem.minimum = new Money(this.minimum.value);
        cloneItem.calories = this.calories;
        cloneItem.fat = this.fat;
        cloneItem.carbs = this.carbs;
        cloneItem.leadTime = this.leadTime;
        cloneItem.serviceLength = this.serviceLength;
        cloneItem.chargeCode = this.chargeCode;
        cloneItem.itemDateTime = this.itemDateTime;
        cloneItem.selectedSpaGender = this.selectedSpaGender;
        cloneItem.taxable = this.taxable;
        cloneItem.allDay = this.allDay;
        cloneItem.nutritional = this.nutritional;
        cloneItem.isItem = this.isItem;
        cloneItem.quantity = this.quantity;
        cloneItem.specialInstructions = this.specialInstructions;
        cloneItem.topMenuId = this.topMenuId;
        cloneItem.subMenuId = this.subMenuId;
        cloneItem.subMenuName = this.subMenuName;
        cloneItem.reservationId = this.reservationId;
        cloneItem.upsell = this.upsell;

        // A null list on the original leaves the copy with its default empty list rather than
        // null.
        if (this.optionSets != null) {
            cloneItem.optionSets = new ArrayList<OptionSet>();
            for (OptionSet op : optionSets) {
                cloneItem.optionSets.add(op.clone(false));
            }
        }
        if (this.itemAvailability != null) {
            cloneItem.itemAvailability = new ArrayList<StoreMenuTime>();
            for (StoreMenuTime st : itemAvailability) {
                cloneItem.itemAvailability.add(st.clone(false));
            }
        }
        if (this.upgrades != null) {
            cloneItem.upgrades = new ArrayList<StoreItemUpgrade>();
            for (StoreItemUpgrade up : upgrades) {
                cloneItem.upgrades.add(up.clone());
            }
        }

        return cloneItem;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof StoreItem)) {
            return false;
        }

        StoreItem t = (StoreItem) o;

        // Equality depends only on id, so two items with the same id but different quantity,
        // options or upgrades compare equal, for example in List.contains or remove.
        return this.id.equals(t.id);
    }

}
