/*
 * Plain holder pairing a vendor key object of unspecified type with its room number.
 */
package com.tornelia.icedroidplus.core.utility.mobilekey;

public class MobileKeyItem {
	public Object Key;
	public String RoomNumber;
}
