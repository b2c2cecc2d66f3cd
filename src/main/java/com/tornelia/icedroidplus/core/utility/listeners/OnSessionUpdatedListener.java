/*
 * Callback contract reporting success of session, user, message and menu refreshes, the
 * new-message count, and guest-user unavailability.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

public interface OnSessionUpdatedListener {
    void onSessionUpdated(boolean success);
    void onUserUpdated(boolean success);
    void onMessagesUpdated(boolean success, int newMessages);
    void onMenusUpdated(boolean success);
    void onGuestUserUnavailable();
}
