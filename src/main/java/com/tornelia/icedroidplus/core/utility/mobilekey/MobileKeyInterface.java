package com.tornelia.icedroidplus.core.utility.mobilekey;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * Common contract for each door-lock key vendor; the vendor is chosen with the MOBILE_KEY_TYPE
 * values.
 */
public interface MobileKeyInterface {
    public final static String TAG = "MobileKeyInterface";
	
	/**
     * Cache constants for mobile key
     */
	final String MOBILE_KEY_DEVICE_ID = "MobileKeyDeviceID";
	/**
	 * These strings are cache keys, so changing one loses values that are already stored.
	 */
	final String MOBILE_KEY_MKS_DEVICE_ID = "MobileKeyMKSDeviceID";
	final String MOBILE_KEY_CONFIG = "MobileKeyConfig";
	final String MOBILE_KEY_SDK_REGISTERED = "MobileKeySDKRegistered";
	final String MOBILE_KEY_STATUS = "MobileKeyStatus";
	final String MOBILE_KEY_BACKGROUND_SYNC_RETRY_COUNT = "MobileKeyBackgroundSyncRetryCount";
	
	/**
	 * The value is in milliseconds, so a key stays active for 10 seconds.
	 */
	final static int MOBILE_KEY_ACTIVE_TIME_MS = 10000; //How long a mobile key remains active
	
	/**
     * Mobile key status values
     */
	final static int MOBILE_KEY_STATUS_ERROR = 99;
	/**
	 * ERROR and UNKNOWN share 99, so a stored status cannot tell them apart.
	 */
	final static int MOBILE_KEY_STATUS_UNKNOWN = 99;
	final static int MOBILE_KEY_STATUS_NONE = 0;
	final static int MOBILE_KEY_STATUS_WALLET_REGISTRATION_PENDING = 1;
	final static int MOBILE_KEY_STATUS_WALLET_REGISTRATION_COMPLETE = 2;
	final static int MOBILE_KEY_STATUS_GUEST_REGISTRATION_CONFIRMED = 3;
	final static int MOBILE_KEY_STATUS_GUEST_REGISTRATION_REJECTED = 4;
	
	/**
     * Mobile key vendor types
     */
	final static int MOBILE_KEY_TYPE_NONE = 0;
	final static int MOBILE_KEY_TYPE_KABA = 1;
	final static int MOBILE_KEY_TYPE_SEOS = 2;
	
	/**
     * Initialize the interface
     * @param a the current activity
     */
	public void Initialize(Activity a, MobileKeyInitializationListener InitListener);
	/**
     * Complete the mobile key registration
     * @param RegistrationToken - The received registration string
     * @param l - MobileKeyRegistrationListener
     */
	public void CompleteRegistration(String RegistrationToken, MobileKeyRegistrationListener l);
	/**
     * Set the Mobile Key Unlock Listener
     * @param l the unlock listener
     */
	public void setKeyListener(MobileKeyListener l);
	/**
     * Set the Mobile Key Sync Listener
     * @param l the sync listener
     */
	public void setSyncListener(MobileKeySyncListener l);
	/**
	 * Gets the color value of the overlay associated with the key vendor
	 * @param isChecked the state of the icon.  Set to true to show highlight with standard ICE icon and key icon and false for standard ICE icon
	 * @return the color code to use as an overlay on an image
	 */
	public int getVendorOverlay(Boolean isChecked);
	/**
	 * Gets a string to use as identifier based on the key vendor (for analytics)
	 * @return the identifier string
	 */
	public String getVendorIdentifier(Context c);
	/**
	 * Completes a synchronization process with the vendor sync server
	 */
	public void Synchronize();
	/**
	 * Retrieve all valid keys
	 */
	public List<MobileKeyItem> GetAllValidKeys();
	/**
	 * Gets the number of all valid keys
	 */
	public int GetAllKeyCount();
	/**
	 * Activate a mobile key, which will try to open the door
	 * @param KeyToUse the key to activate
	 */
	public boolean ActivateKey(MobileKeyItem KeyToUse) throws MobileKeyExpiredException;
	/**
	 * Close the interface
	 */
	public void CloseInterface();	
	/**
	 * Get the version of the SDK
	 */
	public String getVersion();
	/**
	 * Deactivates the key after accessing a door
	 */
	public void DeactivateKey();
	
	/**
	 * Gets whether or not a key is activated
	 * @return true if the key is active, false if not
	 */
	boolean isKeyActive();
}
