package com.tornelia.icedroidplus.core.config;

import com.tornelia.icedroidplus.core.global.utility.Utility;

/**
 * Mobile key configuration values.
 */
public class IceConfiguration {

	/**
	 * Mobile key type.
	 */
	public static final int MOBILE_KEY_TYPE = 0;
	
	
	
	/**
	 * The Mobile Key Provisioning Server
	 */
	public static final String MOBILE_KEY_SERVER_URL = "https://api.legicconnect.com/connect";
	
	
	
	/**
	 * Application description for the mobile keys service.
	 */
	public static final String MOBILE_KEY_APPLICATION_DESCRIPTION = "ASSA ABLOY Mobile Keys Example Implementation";
	
	
	
	/**
	 * ICS token for the mobile keys service
	 */
	public static String getIcsToken() {
		return "YOUR_ICS_TOKEN";
	}
	
	
	
	/**
	 * MDM backup is enabled only when an MDM URL is set.
	 */
	public static boolean isMdmEnabled() {
		// Any non-empty MDM URL turns MDM backup on; null or empty leaves it off.
		return !Utility.isStringNullOrEmpty(getMdmUrl());
	}
	
	
    /**
     * Currently returns an empty string, so isMdmEnabled always returns false.
     */
    public static String getMdmUrl() {
    	// optional MDM backup URL; empty when not used
    	return "";
    }
    
    public static String getPasscode() {
    	return "YOUR_PASSCODE";
    }
	
	
}
