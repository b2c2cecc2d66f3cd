/*
 * Checked exception that MobileKeyInterface.ActivateKey declares it may throw.
 */
package com.tornelia.icedroidplus.core.utility.mobilekey;

public class MobileKeyExpiredException extends Exception {
}
