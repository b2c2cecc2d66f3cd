/*
 * Groups a flat menu JSON array into sections. Each element with child menus, except one whose
 * system function is "Daily Events", becomes its own titled section. Every other element goes into
 * a main section with no header, which is placed first.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllMenu {

	public static final String TAG = "AllMenu";
	
	public String header;
	public String systemFunction;
	
	public List<GenericMenu> children;
	
	public AllMenu() {
		children = new ArrayList<GenericMenu>();
	}
	
	public static List<AllMenu> parseJsonList(String json) {
		List<AllMenu> list = new ArrayList<>();
		AllMenu mainMenu = new AllMenu();
		mainMenu.header = "";
		
		try {
			JSONArray jsonArray = new JSONArray(json);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				AllMenu item = new AllMenu();
				
				JSONArray jsonSubArray = jsonObject.getJSONArray("ChildMenus");
				// An empty ChildMenus array or the "Daily Events" function sends the element to
				// the main section, where it is parsed as a single CardMenu.
				if (jsonSubArray.length() > 0 && !jsonObject.getString("SystemFunction").equals("Daily Events")) {
					item.header = jsonObject.getString("MenuTitle");
					item.systemFunction = jsonObject.getString("SystemFunction");
					item.children = CardMenu.parseJsonList(jsonObject.getString("ChildMenus"));

                    //* Since the json doesn't have a field with the parentFunction
                    // the child menus will have it.
                    for (GenericMenu child : item.children) {
                      child.parentFunction = item.systemFunction;
                    }

					list.add(item);
				} else {
					mainMenu.children.add(CardMenu.parseJson(jsonArray.getString(i)));
				}
			}
			
			// Index 0 is the main section, which AllMenusGridRow relies on. A JSONException skips
			// this line, so the list then holds only the titled sections parsed so far.
			list.add(0, mainMenu);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}

}
