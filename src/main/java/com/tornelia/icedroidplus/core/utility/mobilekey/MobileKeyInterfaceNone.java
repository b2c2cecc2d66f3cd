/*
 * No-vendor implementation of MobileKeyInterface. Every action does nothing, and every query
 * returns an empty value: zero, false, an empty string, or null from GetAllValidKeys. Initialize
 * reports failure to its listener at once, so callers see initialization as failed and must
 * null-check the key list.
 */
package com.tornelia.icedroidplus.core.utility.mobilekey;

import android.app.Activity;
import android.content.Context;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.List;

public class MobileKeyInterfaceNone implements MobileKeyInterface {
	public final static String TAG = "MobileKeyInterfaceNone";
	
	public MobileKeyInterfaceNone()
	{
		
	}
	/**
	 * There is no vendor to initialize, so the listener is told at once that initialization failed.
	 */
	public void Initialize(Activity a, final MobileKeyInitializationListener InitListener) {
		IceLogger.d(TAG, "Initializing the blank Mobile Key Interface");
		// Runs synchronously, before Initialize returns; a null listener throws
		// NullPointerException.
		InitListener.InitializationCompletedFailed();
	}
	
	@Override
	public void CompleteRegistration(String RegistrationToken, MobileKeyRegistrationListener l)
	{		
	}
	@Override
	public void setKeyListener(MobileKeyListener l) 
	{ 
	}
	@Override
	public void setSyncListener(MobileKeySyncListener l) 
	{ 
	}
	public int getVendorOverlay(Boolean isChecked) 	{ 
		return 0;
	}
	public void Synchronize() {	
	}
	@Override
	public List<MobileKeyItem> GetAllValidKeys() {
		return null;
	}
	@Override
	public int GetAllKeyCount() {	
		return 0;
	}
	@Override
	public boolean ActivateKey(MobileKeyItem KeyToUse) {
		// Never throws MobileKeyExpiredException; the override declares no exception and reports
		// false instead.
		return false;
	}
	@Override
	public void CloseInterface() {
	}

	@Override
	public String getVersion() {
		return "";
	}
	@Override
	public void DeactivateKey() {	
	}

	@Override
	public String getVendorIdentifier(Context c) { return ""; }
	@Override
	public boolean isKeyActive() {
		return false;
	}
}
