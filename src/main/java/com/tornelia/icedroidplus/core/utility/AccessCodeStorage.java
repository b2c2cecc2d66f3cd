package com.tornelia.icedroidplus.core.utility;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import org.json.JSONObject;

/**
 * The AccessCodeStorage class is used to check the status of the Access code with the ICS.
 */
public class AccessCodeStorage {

	public static final String TAG = "AccessCodeStorage";
	/**
	 * Holds the result of the last check for the whole process, shared by every caller until it is
	 * checked again or cleared.
	 */
	private static boolean valid = false;
	
	/**
	 * Checks to see whether the access code is valid.
	 * 
	 * @param AccessCode
	 *            The AccessCode to check.
	 * @param context The Application context.
	 * @return True if the access code is valid or false if not.
	 */
	public static boolean checkAccessCode(String AccessCode, Context context) {
		
		try {
			ServiceResponse response;
			String Status = "";
			
			// JSONObject.quote wraps the code in quotes and escapes it. The call waits for the
			// server on the calling thread.
			response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getAccess",
					 "{\"AccessCode\":" + JSONObject.quote(AccessCode) + "}");
					JSONObject json;
					json = new JSONObject(response.mResponse);
					Status = json.getString("Result");
					IceLogger.d("Access Code from Server:", Status);
					// Only the exact string "true" counts as valid. "True" or "1" make the code
					// invalid.
					if(Status.equals("true"))
						valid = true;
					else
						valid = false;
					
			
		} catch (Exception ex) {
			// Any failure, whether network, unparseable response or missing "Result", marks the
			// code invalid.
			IceLogger.e(TAG, "AccessCode" + ex.getLocalizedMessage());
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Returns the validity of the Access Code
	 */
	 public static boolean isAccessCodeValid() {
         // Returns the cached result without contacting the server.
         return valid;
	 } 
	 
	 
	/**
	 * Clears the Access Code. 
	 */
	 public static void ClearAccessCode() { 
		 valid = false;
	 }
}
