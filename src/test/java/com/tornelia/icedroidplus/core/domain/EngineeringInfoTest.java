/*
 * Builds EngineeringInfo objects from JSON made of the shared SECTION fields plus each test's own
 * contact flags and item array, then checks the parsed fields. The tests cover read flags and
 * items, absent flags, and an item without ItemName, which ends the item list while keeping the
 * items read before it.
 */
package com.tornelia.icedroidplus.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * EngineeringInfo.parseJson reads its items through EngineeringItem.parseJson and its contact
 * field flags through CommonRequestInfo.parseCommonRequestAttributes.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineeringInfoTest {

	/**
	 * The section's common fields without the braces or a trailing comma: each test writes "{",
	 * this text, a comma, its own fields and "}".
	 */
	private static final String SECTION = "\"__type\":\"EngineeringInfo\",\"SectionId\":\"s1\",\"SectionTitle\":\"Engineering\","
			+ "\"SubTitle\":\"\",\"ServiceImage\":\"\",\"SectionIcon\":\"\",\"ConfirmTitle\":\"Thanks\","
			+ "\"ConfirmSubTitle\":\"\",\"SystemFunction\":\"Engineering\",\"LeadTime\":\"30\"";

	@Test
	public void itemsAndContactFlagsAreRead() {
		EngineeringInfo info = EngineeringInfo.parseJson("{" + SECTION + ","
				+ "\"IsContactFieldActive\":true,\"IsContactFieldRequired\":false,"
				+ "\"EngineeringItems\":[{\"ItemId\":\"e1\",\"ItemName\":\"Air conditioning\"},"
				+ "{\"ItemId\":\"e2\",\"ItemName\":\"Light bulb\"}]}");

		assertTrue(info.contactFieldActive);
		assertFalse(info.contactFieldRequired);
		// LeadTime arrives as the JSON string "30" but is compared with the int 30, so the parse
		// turns the text into a number.
		assertEquals(30, info.LeadTime);
		assertEquals(2, info.items.size());
		assertEquals("e1", info.items.get(0).ItemId);
		assertEquals("Air conditioning", info.items.get(0).ItemName);
		assertEquals("e2", info.items.get(1).ItemId);
		assertEquals("Light bulb", info.items.get(1).ItemName);
	}

	@Test
	public void absentContactFlagsAreFalse() {
		// An empty EngineeringItems array yields an empty list, not null, since size() is called
		// on it.
		EngineeringInfo info = EngineeringInfo.parseJson("{" + SECTION + ",\"EngineeringItems\":[]}");

		assertFalse(info.contactFieldActive);
		assertFalse(info.contactFieldRequired);
		assertEquals(0, info.items.size());
	}

	@Test
	public void itemWithoutNameStopsTheItemList() {
		EngineeringInfo info = EngineeringInfo.parseJson("{" + SECTION + ","
				+ "\"EngineeringItems\":[{\"ItemId\":\"e1\",\"ItemName\":\"Sink\"},{\"ItemId\":\"e2\"}]}");

		// the JSONException from the second item ends the parse; the first item stays
		assertEquals(1, info.items.size());
		// The item kept is the one before the failing item, not a partial copy of the second.
		assertEquals("Sink", info.items.get(0).ItemName);
	}
}
