package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of an SMS provider entity.
 */
public class SMSProvider
{
    /** Logging Tag **/
    public static final String TAG = "SMSProvider";
    public String id;
    public String name;




    /**
     * Takes the input string and parses it as a JSON array to parse a list
     * of SMS providers
     *
     * @param input
     *            Text to parse
     * @return A List of SMSProvider objects or an empty list. Will not return
     *         NULL
     */
    public static List<SMSProvider> parseJsonList(String input)
    {
        List<SMSProvider> list = new ArrayList<SMSProvider>();

        try{
            JSONArray arr = new JSONArray(input);
            for(int i = 0; i < arr.length(); i++){
                // Each array element is reparsed from its string form; an error ends the loop and
                // keeps the providers parsed so far.
                list.add(parseJson(arr.getString(i)));
            }

        }catch(JSONException ex){
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Parses a single SMSProvider object
     *
     * @param input
     *            text to be parsed
     * @return A representation of the object
     */
    public static SMSProvider parseJson(String input)
    {
        // Missing ID or Name still returns an object, with those fields left null.
        SMSProvider info = new SMSProvider();
        try
        {
            JSONObject object = new JSONObject(input);
            info.id = object.getString("ID");
            info.name = object.getString("Name");
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        return info;
    }
}
