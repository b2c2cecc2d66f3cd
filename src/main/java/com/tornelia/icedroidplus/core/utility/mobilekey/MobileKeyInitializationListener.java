/*
 * Callback passed to MobileKeyInterface.Initialize, told whether initialization completed or
 * failed.
 */
package com.tornelia.icedroidplus.core.utility.mobilekey;

public interface MobileKeyInitializationListener {
    public void InitializationCompleted();
    public void InitializationCompletedFailed();
}
