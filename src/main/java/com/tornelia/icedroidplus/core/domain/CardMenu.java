/*
 * Parses menu entries from JSON into CardMenu objects. parseJsonList maps a flat array through
 * parseJson. parseJsonForPremium walks an array and every nested ChildMenus array depth first,
 * keeping only the entries flagged premium.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardMenu extends GenericMenu {

    public static final String TAG = "CardMenu";
    
    public static List<GenericMenu> parseJsonList(String json) {
    	List<GenericMenu> items = new ArrayList<GenericMenu>();
    	
    	try {
        	JSONArray jsonArray = new JSONArray(json);
        	
        	for (int i = 0; i < jsonArray.length(); i++) {
        		JSONObject jsonObject = jsonArray.getJSONObject(i);
        		// parseJson catches its own JSON errors, so a bad element still adds a partly
        		// filled item to the list; only an element that is not an object ends the loop.
        		CardMenu item = (CardMenu) parseJson(jsonObject.toString());
        		items.add(item);
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return items;
    }

	/**
	 * On a missing key the item is returned, not null, with only the fields read before that key
	 * set.
	 */
	public static GenericMenu parseJson(String json) {
		CardMenu item = new CardMenu();
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			
			item.type = jsonObject.getString("__type");
			item.title = jsonObject.getString("MenuTitle");
			item.name = jsonObject.getString("MenuName");
			item.id = jsonObject.getString("MenuId");
			item.systemFunction = jsonObject.getString("SystemFunction");
			item.link = jsonObject.getString("Link");

            item = (CardMenu) parseCommonAttributes(jsonObject, item);

            // "Video" wins when present; otherwise "VideoId" is required, and its absence ends
            // parsing at this point.
            if (jsonObject.has("Video")) {
                item.video = jsonObject.getString("Video");
            } else {
                item.video = jsonObject.getString("VideoId");
            }
			
			// LinksMenuId is optional and stays null when absent.
			if (jsonObject.has("LinksMenuId"))
				item.linksMenuId = jsonObject.getString("LinksMenuId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return item;
	}

    /**
     * Method that retrieves only the premium json objects and discards any other ones.
     */
    public static List<GenericMenu> parseJsonForPremium(String json) {
        List<GenericMenu> items = new ArrayList<>();

        try {
            IceLogger.d(TAG, "parsing json: " + json);
            JSONArray jsonArray = new JSONArray(json);

            //* This for loop traverses every menu on this level of the json.
            for(int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CardMenu item = new CardMenu();

                item.type = jsonObject.getString("__type");
                item.title = jsonObject.getString("MenuTitle");
                item.name = jsonObject.getString("MenuName");
                item.id = jsonObject.getString("MenuId");
                item.systemFunction = jsonObject.getString("SystemFunction");
                item.link = jsonObject.getString("Link");

                item = (CardMenu) parseCommonAttributes(jsonObject, item);

                if (jsonObject.has("Video")) {
                    item.video = jsonObject.getString("Video");
                } else {
                    item.video = jsonObject.getString("VideoId");
                }

                //* If is premium, then add it.
                if (item.isPremium) {
                    items.add(item);
                }

                //* Add any premium object that may have child menus and be inside the json.
                items.addAll(parseJsonForPremium(jsonObject.getString("ChildMenus")));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }
    
}
