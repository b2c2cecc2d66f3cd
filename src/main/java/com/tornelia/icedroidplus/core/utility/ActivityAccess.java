/*
 * Records one guest's use of a named function by posting it to the ICS on a separate thread, so
 * the caller returns before the request is sent.
 */
package com.tornelia.icedroidplus.core.utility;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import org.json.JSONObject;

public class ActivityAccess {
	public static final String TAG = "ActivityAccess";
	public static final String URL = "QA.asmx/ActivityAccess";
	
	public static boolean recordActivity(final String ICS, final String functionName,
			final String functionID, final String GuestId) {
		
		IceLogger.d(TAG, "Activity Access: " + functionName + "\nFunction Id: " + functionID);		

		Runnable SendActivityAccess = new Runnable() {
			
			@Override
			public void run() {
				// String.valueOf turns a null functionName into the text null before
				// JSONObject.quote wraps and escapes it; GuestId and functionID are placed between
				// quotes unchanged.
				Utility.post(ICS + URL,
						"{\"functionName\":" + JSONObject.quote(String.valueOf(functionName)) + ",\"userId\":\"" + GuestId  + "\",\"functionId\":\"" + functionID + "\"}");
				
			}
		}; 
		
		Thread thread = new Thread(null, SendActivityAccess, "BackgroundSendActivityAccess"); 
		thread.start();
		// Always returns true, because the post runs later on the new thread and its outcome is
		// never read here.
		return true;
	}
	

}
