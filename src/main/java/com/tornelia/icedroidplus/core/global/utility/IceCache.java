package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornelia.icedroidplus.core.R;

/**
 * Static helpers over one private preferences file, named by the general_preferences string
 * resource.
 */
public class IceCache {
	/**
	 * <p>
	 * You can use this method to put string, integer, boolean, float or long variables in the shared preference
	 * </p>
	 *
	 * @param context: Context of the object
	 * @param key: Key of the object
	 * @param data: Object to put
	 */
	// PREFERENCES
	public static void put(Context context, String key, String data) {
		// Each write opens its own editor, so separate put calls are stored as separate commits.
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(key, data);
		
		// apply() commits in memory at once and writes to disk in the background, with no result
		// reported.
		editor.apply();
	}
	
	public static void put(Context context, String key, int data) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(key, data);
		
		editor.apply();
	}
	
	public static void put(Context context, String key, long data) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putLong(key, data);
		
		editor.apply();
	}
	
	public static void put(Context context, String key, boolean data) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(key, data);
		
		editor.apply();
	}
	
	public static void put(Context context, String key, float data) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putFloat(key, data);
		
		editor.apply();
	}
	
	/**
	 * <p>
	 * You can use this method to get a string/integer/long/boolean/float variable from the shared preference with the default value you specified
	 * </p>
	 *
	 * @param context: Context of the object
	 * @param key: Key of the object
	 * @param def: Default object
	 *
	 * @return Object's value
	 */
	public static String get(Context context, String key, String def) {
		// Reading a key stored under another type throws ClassCastException rather than returning
		// the default.
		SharedPreferences preferences = getCache(context);
		
		return preferences.getString(key, def);
	}
	
	public static int get(Context context, String key, int def) {
		SharedPreferences preferences = getCache(context);
		
		return preferences.getInt(key, def);
	}
	
	public static long get(Context context, String key, long def) {
		SharedPreferences preferences = getCache(context);
		
		return preferences.getLong(key, def);
	}
	
	public static boolean get(Context context, String key, boolean def) {
		SharedPreferences preferences = getCache(context);
		
		return preferences.getBoolean(key, def);
	}
	
	public static float get(Context context, String key, float def) {
		SharedPreferences preferences = getCache(context);
		
		return preferences.getFloat(key, def);
	}
	
	/**
	 * <p>
	 * This method remove the shared preference with the input key
	 * </p>
	 *
	 * @param context: Context of the object
	 * @param key: Key of the object to remove
	 */
	public static void remove(Context context, String key) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.remove(key);
		
		editor.apply();
	}
	
	/**
	 * <p>
	 * This method clear the whole shared preference
	 * </p>
	 *
	 * @param context: Context of the object
	 */
	public static void clear(Context context) {
		SharedPreferences.Editor editor = getEditor(context);
		// Removes every key in the file, not only ones this class wrote.
		editor.clear();
		
		editor.apply();
	}
	
	/**
	 * <p>
	 * This method check if the key exist or not
	 * </p>
	 *
	 * @param context: Context of the object
	 * @param key: Key of the object to check
	 *
	 * @return TRUE if key exist, FALSE if not
	 */
	public static boolean contains(Context context, String key) {
		SharedPreferences preferences = getCache(context);
		
		return preferences.contains(key);
	}
	
	
	private static SharedPreferences getCache(Context context) {
		// Callers must pass a Context that can resolve the app's string resources.
		return context.getSharedPreferences(context.getString(R.string.general_preferences), Context.MODE_PRIVATE);
	}
	
	private static SharedPreferences.Editor getEditor(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.general_preferences), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		return editor;
	}
}
