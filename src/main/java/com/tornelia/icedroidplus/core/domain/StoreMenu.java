/*
 * Builds a tree of menus from JSON. parseJson reads id, name and title, and passes the same JSON
 * object to GenericMenu.parseCommonAttributes for the shared fields. It then recurses into
 * ChildMenus, tagging each child with this menu's id and name, and parses MenuTimes through
 * StoreMenuTime.parseJson. On a JSONException the menu filled so far is still returned, so callers
 * can receive menus with null fields.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreMenu extends GenericMenu {
    @SuppressWarnings("unused")
    public static final String TAG = StoreMenu.class.getSimpleName();

    /**
     * Stays null when ChildMenus is absent or holds an empty string; otherwise it holds one entry
     * per array element.
     */
    public List<GenericMenu> children;
    public String parentId;
    public String parentName;
    public List<StoreMenuTime> menuTimes;

    public static List<GenericMenu> parseJsonList(String response) {
        List<GenericMenu> menus = new ArrayList<>();

        try {
            JSONArray json = new JSONArray(response);

            for (int i = 0; i < json.length(); i++) {
                // parseJson always returns the StoreMenu it built, so this cast holds. A bad array
                // element ends the loop, keeping the menus already added.
                StoreMenu menu = (StoreMenu) StoreMenu.parseJson(json.getString(i));

                menus.add(menu);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return menus;
    }

    public static GenericMenu parseJson(String response) {
        StoreMenu menu = new StoreMenu();

        try {
            JSONObject json = new JSONObject(response);

            menu.id = json.getString("MenuId");
            menu.name = json.getString("MenuName");
            menu.title = json.getString("MenuTitle");

            // The returned object replaces menu, and the cast requires parseCommonAttributes to
            // hand back a StoreMenu.
            menu = (StoreMenu) GenericMenu.parseCommonAttributes(json, menu);

            if (json.has("ChildMenus")) {
                String childMenuString = json.getString("ChildMenus");
                // The value is checked as a string first, so a ChildMenus holding an empty string
                // leaves children null instead of failing in getJSONArray.
                if (!Utility.isStringNullOrEmpty(childMenuString)) {
                    JSONArray childMenus = json.getJSONArray("ChildMenus");

                    menu.children = new ArrayList<>();

                    for (int i = 0; i < childMenus.length(); i++) {
                        // Recurses, so each child parses its own ChildMenus and MenuTimes, and the
                        // tree depth follows the JSON nesting.
                        GenericMenu childMenu = StoreMenu.parseJson(childMenus.getString(i));

                        // The loop below rewrites parentId and parentName on every child added so
                        // far, on each pass. The net effect is that every child carries this
                        // menu's id and name.
                        menu.children.add(childMenu);

                        // Set parent id
                        for (GenericMenu menuItem : menu.children) {
                            ((StoreMenu) menuItem).parentId = menu.id;
                            ((StoreMenu) menuItem).parentName = menu.name;
                        }
                    }
                }
            }

            if (json.has("MenuTimes")) {
                String menuTimesString = json.getString("MenuTimes");
                // As with ChildMenus, an empty string leaves menuTimes null.
                if (!Utility.isStringNullOrEmpty(menuTimesString)) {
                    JSONArray menuTimes = json.getJSONArray("MenuTimes");

                    menu.menuTimes = new ArrayList<>();

                    for (int i = 0; i < menuTimes.length(); i++) {
                        // StoreMenuTime.parseJson never returns null, so even an element that
                        // fails to parse adds an object.
                        menu.menuTimes.add(StoreMenuTime.parseJson(menuTimes.getString(i)));
                    }
                }
            }
        } catch (JSONException e) {
            // A missing MenuId, MenuName or MenuTitle stops filling here, but the menu is still
            // returned below.
            e.printStackTrace();
        }

        return menu;
    }
}
