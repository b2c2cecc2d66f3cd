/*
 * Callback set through setSyncListener, reporting whether a vendor synchronization completed or
 * failed.
 */
package com.tornelia.icedroidplus.core.utility.mobilekey;

public interface MobileKeySyncListener {
	public void SyncCompleted();
	public void SyncFailed();
}
