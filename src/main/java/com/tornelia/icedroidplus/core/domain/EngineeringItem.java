package com.tornelia.icedroidplus.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One engineering request item offered as an option in the request dialog.
 */
public class EngineeringItem {

    public static final String ITEM_ID = "ItemId";
    public static final String ITEM_NAME = "ItemName";

    public String ItemId;
    public String ItemName;

    /**
     * Throws JSONException when either key is missing.
     */
    public static EngineeringItem parseJson(JSONObject json) throws JSONException {
        EngineeringItem item = new EngineeringItem();

        // Android's getString turns a non-string value, such as a number, into its text instead of
        // failing.
        item.ItemId = json.getString(ITEM_ID);
        item.ItemName = json.getString(ITEM_NAME);

        return item;
    }
}
