/*
 * Action strings for geofence update, enter and exit broadcasts and for received push messages,
 * used to match broadcast intents by action.
 */
package com.tornelia.icedroidplus.core.global.constants;

public class IceIntentFilters {
    public static String GEOFENCE_UPDATE = "com.tornelia.icedroidplus.GEOFENCE_UPDATE";
    public static String GEOFENCE_ENTER_FILTER = "com.tornelia.icedroidplus.GEOFENCE_ENTER";
    public static String GEOFENCE_EXIT_FILTER = "com.tornelia.icedroidplus.GEOFENCE_EXIT";

    public static String PUSH_RECEIVED = "com.tornelia.icedroidplus.PUSH_RECEIVED";
}
