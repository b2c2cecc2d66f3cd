package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Category entry of a store menu, built from JSON; id, name and title come from the category
 * fields, the rest from the shared menu attributes.
 */
public class StoreCategory extends GenericMenu
{
    public static final String TAG = "StoreCategory";
    
    /***
     * Function to parse a list of json objects into a list of StoreCategory
     * @return A list of StoreCategory objects
     */
    public static List<GenericMenu> parseJsonList(String dataJsonList)
    {
        // A malformed array or element stops the loop, so the caller gets the categories parsed
        // before the failure, possibly none.
        List<GenericMenu> storeCategories = new ArrayList<GenericMenu>();
        
        try {
            JSONArray storeArray = new JSONArray(dataJsonList);
            
            for(int i = 0; i < storeArray.length(); ++i)
            {
                // Each element is read back as text and parsed on its own, so every entry must
                // itself be a JSON object.
                GenericMenu data = parseJson(storeArray.getString(i));
                storeCategories.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return storeCategories;
    }
    
    /***
     * Function to parse a single json object into a StoreCategory
     * @return A StoreCategory class object
     */
    public static GenericMenu parseJson(String dataJson)
    {
        StoreCategory data = new StoreCategory();
        
        try {
            JSONObject storeObject = new JSONObject(dataJson);
            data.id = storeObject.getString("CategoryId");
            data.name = storeObject.getString("CategoryName");
            // Title is filled from the same key as name.
            data.title = storeObject.getString("CategoryName");

            // Runs only if the three required keys were present; a missing key skips the common
            // attributes and returns a partly filled category.
            data = (StoreCategory)GenericMenu.parseCommonAttributes(storeObject, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return data;
    }
}
