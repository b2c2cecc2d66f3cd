/*
 * Parses a JSON array into a list of GenericMenu entries, one per array element, each holding only
 * that element's SystemFunction string. Any parse failure, such as a non-array input or an element
 * missing SystemFunction, is logged, and the method then returns null instead of a partial list.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransportationInfo {
	
	public static final String TAG = "TransportationInfo";
    
    public List<GenericMenu> transportationSections;
    
    public static TransportationInfo parseJson(String strJson) {
    	TransportationInfo response = new TransportationInfo();
    	
    	response.transportationSections = new ArrayList<GenericMenu>();
        try {
        	JSONArray arr = new JSONArray(strJson);
        	
        	for(int i = 0; i < arr.length(); i++) {
	        	JSONObject request = arr.getJSONObject(i);
	        	
	        	GenericMenu section = new GenericMenu();
	        	section.systemFunction = request.getString("SystemFunction");
	        	
	        	response.transportationSections.add(section);
        	}
        	
        }catch(Exception e) {
        	IceLogger.e(TAG, e.getMessage());
            // Drops any entries already added, so callers get either every element or nothing.
            response = null;
        }
        
		return response;
    }
}
