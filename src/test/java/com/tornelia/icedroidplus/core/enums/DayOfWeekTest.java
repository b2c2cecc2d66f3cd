/*
 * Checks that DayOfWeek.fromValue turns Joda weekday numbers into day names and returns null
 * outside the week.
 */
package com.tornelia.icedroidplus.core.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.joda.time.DateTime;
import org.junit.Test;

public class DayOfWeekTest {

	@Test
	public void jodaWeekdayNumbersMapToPeriodNames() {
		// 14 December 2026 is a Monday
		DateTime monday = new DateTime(2026, 12, 14, 12, 0);

		// Joda numbers Monday 1 through Sunday 7, so plusDays(5) gives 6 for Saturday and
		// plusDays(6) gives 7 for Sunday.
		assertEquals("MONDAY", DayOfWeek.fromValue(monday.getDayOfWeek()).getName());
		assertEquals("SATURDAY", DayOfWeek.fromValue(monday.plusDays(5).getDayOfWeek()).getName());
		assertEquals("SUNDAY", DayOfWeek.fromValue(monday.plusDays(6).getDayOfWeek()).getName());
	}

	@Test
	public void numbersOutsideTheWeekGiveNull() {
		// 0 and 8 lie just outside 1 to 7.
		assertNull(DayOfWeek.fromValue(0));
		assertNull(DayOfWeek.fromValue(8));
	}
}
