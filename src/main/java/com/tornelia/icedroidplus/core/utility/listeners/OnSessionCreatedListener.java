package com.tornelia.icedroidplus.core.utility.listeners;

/**
 * Callback for the end of session creation, reporting whether the session data loaded.
 */
public interface OnSessionCreatedListener {
    void onSessionCreated(boolean success);
}
