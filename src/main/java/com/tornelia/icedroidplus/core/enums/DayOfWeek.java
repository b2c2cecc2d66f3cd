package com.tornelia.icedroidplus.core.enums;

/**
 * Weekdays by their ISO number (as Joda's DateTime.getDayOfWeek gives it: 1 is Monday, 7 is
 * Sunday), named as the server writes a menu time's period.
 */
public enum DayOfWeek {
	MONDAY(1, "MONDAY"),
	TUESDAY(2, "TUESDAY"),
	WEDNESDAY(3, "WEDNESDAY"),
	THURSDAY(4, "THURSDAY"),
	FRIDAY(5, "FRIDAY"),
	SATURDAY(6, "SATURDAY"),
	SUNDAY(7, "SUNDAY")
	;
	
	private int value;
	/**
	 * Equal to name() for every constant here.
	 */
	private String name;
	
	DayOfWeek(int value, String name) {
		this.value = value;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns null for a number outside 1 to 7.
	 */
	public static DayOfWeek fromValue(int value) {
		// values() builds a new array on each call; a search over seven entries.
		for (DayOfWeek day : DayOfWeek.values()) {
			if (day.value == value) return day;
		}
		
		return null;
	}
	
}
