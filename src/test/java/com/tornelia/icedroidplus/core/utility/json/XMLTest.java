/*
 * Checks the package's own XML converter: toJSONObject yields the package's JSONObject, whose Root
 * entry comes back as JSON text that is parsed again with org.json. Malformed XML must throw the
 * package's JSONException.
 */
package com.tornelia.icedroidplus.core.utility.json;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLTest {

	@Test
	public void nestedRepeatedAndAttributedElementsBecomeJson() throws Exception {
		JSONObject json = XML.toJSONObject("<Root><Item id=\"1\">first</Item><Item id=\"2\"/><Name> Pool </Name></Root>");

		// Repeated Item elements become an array; attributes stay keys, element text goes under
		// "content", and the spaces around Pool are trimmed.
		org.json.JSONObject root = new org.json.JSONObject(json.optString("Root"));
		JSONArray items = root.getJSONArray("Item");
		assertEquals(2, items.length());
		assertEquals("1", items.getJSONObject(0).getString("id"));
		assertEquals("first", items.getJSONObject(0).getString("content"));
		assertEquals("2", items.getJSONObject(1).getString("id"));
		assertEquals("Pool", root.getString("Name"));
	}

	@Test(expected = JSONException.class)
	public void malformedXmlThrows() {
		// Item is still open when </Root> closes.
		XML.toJSONObject("<Root><Item></Root>");
	}
}
