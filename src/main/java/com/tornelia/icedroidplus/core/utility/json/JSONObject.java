package com.tornelia.icedroidplus.core.utility.json;

/**
 ** An unordered collection of name/value pairs, read from JSON text or built by
 ** <code>XML.toJSONObject</code>. The parsing and the storage are Android's org.json; this class
 ** gives it the unchecked <code>JSONException</code> of this package. Nested objects come back
 ** from <code>optString</code> as their JSON text.
 */
public class JSONObject {
    private final org.json.JSONObject map;

    /**
     ** Wraps an org.json object that XML has built.
     ** @param map The object holding the values.
     */
    JSONObject(org.json.JSONObject map)
    {
        // Package-private, so only XML wraps a tree this way; the given map is used as it is, not
        // copied.
        this.map = map;
    }

    /**
     ** Construct a JSONObject from a JSON text.
     ** @param source A string beginning with <code>{</code> and ending with <code>}</code>.
     ** @throws JSONException If the text is not a JSON object.
     */
    public JSONObject(String source)
    {
        try {
            this.map = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            // The checked org.json error becomes this package's unchecked one, with the same
            // message.
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     ** Get the string associated with a key.
     ** @param key A key string.
     ** @return The value as a string (nested objects as their JSON text).
     ** @throws JSONException If there is no value for the key.
     */
    public String getString(String key)
    {
        try {
            return this.map.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     ** Get the string associated with a key, or "" if there is no such key.
     ** @param key A key string.
     ** @return The value as a string (nested objects as their JSON text), or "".
     */
    public String optString(String key)
    {
        // Never throws, unlike getString.
        return this.map.optString(key);
    }

    /**
     ** Make a JSON text of this JSONObject.
     ** @return A JSON object text.
     */
    public String toString()
    {
        return this.map.toString();
    }
}
