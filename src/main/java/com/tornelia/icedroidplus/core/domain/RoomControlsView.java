/*
 * Parses room control views, each with an id, a type id, a name and its list of
 * RoomControlsControl entries. The views are read from a JSON array or a single JSON object.
 * Failures are printed and swallowed, so a partly filled view or a shorter list can come back.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top level view that contains a group of controls.
 */
public class RoomControlsView {
    public static final String TAG = "RoomControlsView";

    public int id;
    public String typeId;
    public String name;
    public List<RoomControlsControl> controls;

    public static List<RoomControlsView> parseJsonList(Context context, String input){
        // Each element's JSON text is parsed again by parseJson. A failure part way returns the
        // views collected so far.
        List<RoomControlsView> views = new ArrayList<>();

        try{
            JSONArray arr = new JSONArray(input);
            for (int i = 0; i < arr.length(); i++){
                views.add(parseJson(context, arr.getString(i)));
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return views;
    }

    public static RoomControlsView parseJson(Context context, String input){
        // Never null. A missing viewID or viewTypeID leaves name and controls unset.
        RoomControlsView view = new RoomControlsView();

        try{
            JSONObject object = new JSONObject(input);
            view.id = object.getInt("viewID");
            view.typeId = object.getString("viewTypeID");
            // viewName may be either an object of per-language strings or a plain string.
            // optJSONObject returns null for the plain case, which sends it to getString. Without
            // the key, name stays null.
            if (object.has("viewName")) {
                if(object.optJSONObject("viewName") != null) {
                    view.name = object.getJSONObject("viewName").optString(PropertyLanguage.getInstance().getLanguageCode(context).toLowerCase());
                }else{
                    view.name = object.getString("viewName");
                }
            }
            // Required; if "controls" is missing the view keeps a null controls list.
            view.controls = RoomControlsControl.parseJsonList(context, object.getString("controls"));
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return view;
    }
}
