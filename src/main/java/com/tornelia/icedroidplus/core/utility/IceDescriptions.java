package com.tornelia.icedroidplus.core.utility;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for the loading and retrieval of IceDescription values.
 */
public class IceDescriptions {

    public static final String TAG = "IceDescriptions";

    // region Private global variables

    // Holds all ICE descriptions retrieved from the server.
    private static Map<String, String> iceDescriptionMap = new HashMap<String, String>();

    // Holds whether or not the different descriptions are loaded yet.
    private static boolean iceDescriptionsLoaded;

    // Listeners to notify when the different descriptions are loaded.
    private static List<OnIceDescriptionsLoadedListener> loadedListeners =
            new CopyOnWriteArrayList<OnIceDescriptionsLoadedListener>();

    //endregion

    /**
     * Loads ICE descriptions from the ICS in whatever language ID was passed to the method.
     *
     * @param languageId The property language ID to use when getting ICE descriptions.
     */
    public static void loadICEDescriptions(Context context, String languageId) {
        // Marked unloaded first, so lookups that miss return "..." while the request is in
        // progress.
        IceDescriptions.iceDescriptionsLoaded = false;

        JSONBuilder builder = new JSONBuilder();
        builder.addField("languageId", languageId);

        // Pull ICE descriptions from the server.
        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl +
                "WSSystemFunction.asmx/GetIceDescriptions", builder.toString());

        // If the request was successful...
        if (response.success()) {
            // Then parse the JSON object containing all the IceDescriptions out.
            JSONObject json = null;

            try {
                // The map is not cleared, so keys from an earlier load, such as another language,
                // stay until they are overwritten.
                json = new JSONObject(response.mResponse);
                json = json.getJSONObject("locals");

                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    // Store them in the memory map.
                    iceDescriptionMap.put(key, json.getString(key));

                    // Also store them in the cache.
                    IceCache.put(context, key, json.getString(key));
                    // Removes each key from the parsed JSON object as it is copied. The cache
                    // keeps its own copy.
                    keys.remove();
                }

                // Notify that all ICE descriptions are loaded.
                iceDescriptionsLoaded = true;
                // Listeners are notified only when the request and parsing succeed. After a
                // failure iceDescriptionsLoaded stays false and misses keep returning "...".
                notifyICEDescriptionsUpdated();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieves an ICE description from memory, using the IDs supplied.
     *
     * @param screenId The screen ID of the description to be retrieved from the Map.
     * @param subId    The subscreen ID of the description to be retrieved from the Map.
     * @return The ICE description from the Map if it exists.  If not, an empty String (or "..." while
     * the descriptions are not loaded yet) is returned.
     */
    public static String get(String screenId, String subId) {
        return get(null, screenId, subId, null);
    }

    /**
     * Retrieves an ICE description from the retrieved locals map or the cache.
     *
     * @param context  The context with which we will retrieve the value.
     * @param screenId The screen ID of the description to be retrieved from the map or cache.
     * @param subId    The subscreen ID of the description to be retrieved from the map or cache.
     * @return The ICE description from the Map or cache if it exists.  If not, an empty String (or "..."
     * while the descriptions are not loaded yet) is returned.
     */
    public static String get(Context context, String screenId, String subId) {
        return get(context, screenId, subId, null);
    }

    /**
     * Retrieves an ICE description from the retrieved locals map.
     *
     * @param screenId    The screen ID of the description to be retrieved from the Map.
     * @param subId       The subscreen ID of the description to be retrieved from the Map.
     * @param description The description ID of the description to be retrieved from the Map.
     * @return The ICE description from the Map if it exists.  If not, an empty String (or "..." while
     * the descriptions are not loaded yet) is returned.
     */
    public static String get(String screenId, String subId, String description) {
        return get(null, screenId, subId, description);
    }

    /**
     * Retrieves an ICE description from the retrieved locals map or the cache.
     *
     * @param context     The context with which we will retrieve the value.
     * @param screenId    The screen ID of the description to be retrieved from the Map.
     * @param subId       The subscreen ID of the description to be retrieved from the Map.
     * @param description The description ID of the description to be retrieved from the Map.
     * @return The ICE description from the Map or cache if it exists.  If not, an empty String (or "..."
     * while the descriptions are not loaded yet) is returned.
     */
    public static String get(Context context, String screenId, String subId, String description) {
        String result = "";

        // If we're debugging descriptions (which means just return the keys for the descriptions)...
        if (GlobalSettings.getInstance().debugICEDescriptions()) {
            // In debug mode the key itself is shown. For example, get("home", "title") gives
            // "{home.title}".
            result += "{";
            result += screenId;
            result += ".";
            result += subId;
            // And we also have a description to work with...
            if (description != null) {
                // Then just append that description to the far end of the string.
                result += ".";
                result += description;
            }
            result += "}";
        } else {
            // Assemble the key as normal.
            String key = "";
            // Builds a key such as "home.title" or "home.title.desc". A null screenId or subId
            // becomes the text "null".
            key += screenId;
            key += ".";
            key += subId;
            // And we also have a description to work with...
            if (description != null) {
                // Then just append that description to the far end of the string.
                key += ".";
                key += description;
            }

            // Retrieve the actual description from the map.
            result = IceDescriptions.iceDescriptionMap.get(key);

            // If we could not retrieve a description from the list of locals...
            if (result == null) {
                if (context != null) {
                    // Attempt to retrieve it via cache (maybe it had been loaded previously).
                    result = IceCache.get(context, key, iceDescriptionsLoaded ? "" : "...");
                } else {
                    // Otherwise put back an empty String, or "..." while still loading.
                    result = iceDescriptionsLoaded ? "" : "...";
                }
            }
        }

        // Convert any escaped HTML to plain text.
        result = IceHtmlRenderer.fromHtml(result).toString();
        return result;
    }

    /**
     * Loops through the list of IceDescriptionsUpdatedListeners in the listeners list and calls
     * the onIceDescriptionsLoaded callback method on each.
     */
    public static void notifyICEDescriptionsUpdated() {
        for (OnIceDescriptionsLoadedListener listener : loadedListeners) {
            listener.onIceDescriptionsLoaded();
        }
    }

    /**
     * Adds a class to the list of OnIceDescriptionsLoadedListener classes that should be notified
     * when the ICE descriptions are loaded.
     *
     * @param l An instantiated class that implements the OnIceDescriptionsLoadedListener interface.
     */
    public static void addOnIceDescriptionLoadedListener(OnIceDescriptionsLoadedListener l) {
        loadedListeners.add(l);
    }

    /**
     * Removes a class from the list of OnIceDescriptionsLoadedListener classes that should be notified
     * when the ICE descriptions are loaded.
     *
     * @param l An instantiated class that implements the OnIceDescriptionsLoadedListener interface.
     */
    public static void removeOnIceDescriptionLoadedListener(OnIceDescriptionsLoadedListener l) {
        loadedListeners.remove(l);
    }

    public interface OnIceDescriptionsLoadedListener {
        public void onIceDescriptionsLoaded();
    }
}
