/*
 * Callback set through setKeyListener, told whether a mobile key unlock succeeded or failed.
 */
package com.tornelia.icedroidplus.core.utility.mobilekey;

public interface MobileKeyListener {
	public void UnlockSuccessful();
	public void UnlockFailed();
}
