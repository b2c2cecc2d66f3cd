/*
 * Maps integer room-key response codes to constants; getStatus scans the values and returns null
 * for an unlisted code such as 2.
 */
package com.tornelia.icedroidplus.core.enums;

public enum RoomKeyResponseStatus {
	ACCOUNT_LOCKED(-1),
	SUCCESS(0),
	ERROR(1),
	TAKE_ACTION(3)
	;
	
	public int status;
	
	RoomKeyResponseStatus(int status) {
		this.status = status;
	}
	
	public static RoomKeyResponseStatus getStatus(int status) {
		for (RoomKeyResponseStatus stats: RoomKeyResponseStatus.values()) {
			if (stats.status == status) return stats;
		}
		
		return null;
	}
	
}
