/*
 * Callback given to CompleteRegistration, reporting whether mobile key registration completed or
 * failed.
 */
package com.tornelia.icedroidplus.core.utility.mobilekey;

public interface MobileKeyRegistrationListener {
    public void RegistrationCompleted();
    public void RegistrationFailed();
}
