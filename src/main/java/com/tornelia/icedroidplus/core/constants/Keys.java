/*
 * String keys shared across the app; each constant's value is the literal key text, which in
 * several places differs from the constant's name, so search by value when tracing where a key is
 * used.
 */
package com.tornelia.icedroidplus.core.constants;

public class Keys {
	public static final String HOTEL_NAME = "hotelName";
	public static final String ICS_URL = "icsUrl";
	public static final String HOTEL_LAT = "hotelLat";
	public static final String HOTEL_LNG = "hotelLng";
	public static final String HOTEL_RAD = "hotelRad";
	public static final String LAST_SESSION_UPDATE_LONG = "lastSessionUpdateLong";
    public static final String LAST_SESSION_UPDATE_SHORT = "lastSessionUpdateShort";
    public static final String CURRENT_INTERNET_USER = "currentInternetUser";
    public static final String CURRENT_USER = "currentUser";
    public static final String IN_ROOM = "inRoom";
    public static final String ROOM_CONTROLS_ROOM = "roomControlsRoom";
    public static final String ROOM_CONTROLS_TYPE_OVERRIDE = "roomControlsTypeOverride";
    public static final String HOTEL_APP_REMINDER = "hotelAppReminder";
    /**
     * RADIO_STATUS and USERS_PREFERRED_WEATHER_UNIT use snake_case values, unlike the camelCase
     * ones around them, so code must use these exact strings.
     */
    public static final String RADIO_STATUS = "radio_status";
    public static final String LAST_NOTIFICATION_DATE_TIME = "lastNotificationDateTime";
    public static final String USERS_PREFERRED_WEATHER_UNIT = "users_preferred_weather_unit";
    public static final String LANGUAGE_KEY = "language";
    
    public static final String PROPERTY_THEME = "propertyTheme"; 
    
    public static final String USER_SID = "userSID";
       
	
    
    public static final String REMOTE_SETTINGS_URL = "remoteSettingsURL";
    public static final String BRAND_REMOTE_SETTINGS_URL = "brandRemoteSettingsURL";
    public static final String WELCOME_VIDEO_ID = "welcomeVideoID";
    /**
     * The value here is brightnessLevel, which does not repeat the constant name.
     */
    public static final String BRIGHTNES_PERCENT_LEVEL = "brightnessLevel";
    public static final String WELCOME_VIDEO_USER = "welcomeVideoUser";
    public static final String LOGGING_ENABLED = "loggingEnabled";
    public static final String DEBUG_ICE_DESCRIPTIONS = "debugICEDescriptions";
    public static final String LOCATION_ENABLED = "locationEnabled";
    /**
     * These boolean-named constants hold shorter values, weatherUnit, time24Hour and distanceUnit,
     * and weatherUnit is a different key from USERS_PREFERRED_WEATHER_UNIT above.
     */
    public static final String WEATHER_UNIT_IS_CELSIUS = "weatherUnit";
    public static final String TIME_IS_24_HOUR = "time24Hour";
    public static final String DISTANCE_IS_KM = "distanceUnit";
}
