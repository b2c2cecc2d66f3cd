/*
 * String keys that let senders and receivers of Intent extras name destinations, back navigation,
 * exit, messages, property settings and guest reservations the same way.
 */
package com.tornelia.icedroidplus.core.global.constants;

public class IceIntentExtraKeys {
    public static final String DESTINATIONS = "destinations";

    public static final String DESTINATION = "destination";

    public static final String BACK_NAVIGATION = "enableActivityBackNavigation";

    public static final String EXIT_ICE = "EXIT";

    public static final String NAVIGATE_TO_MESSAGES = "navigateToMessages";

    public static final String PROPERTY_REMOTE_SETTINGS = "propertyRemoteSettings";

    public static final String PROPERTY_THEME = "propertyTheme";

    public static final String GUEST_RESERVATION = "guestReservation";
}
