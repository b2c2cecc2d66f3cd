/*
 * Parses a radio feed of genres and countries, each holding stations. It checks that genres and
 * stations come out sorted by name, that label tokens such as "<radioLabel.jazz.title>" are
 * unwrapped to "jazz", and that a station with no link ends its list.
 */
package com.tornelia.icedroidplus.core.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	@Test
	public void radioFeedIsReadSortedAndUnwrapped() {
		String json = "{\"radio\":{"
				+ "\"genres\":[{\"genre\":\"<radioLabel.jazz.title>\",\"stations\":["
				+ "{\"name\":\"zeta\",\"link\":\"http://l/z\",\"format\":\"mp3\"},"
				+ "{\"name\":\"Alpha\",\"link\":\"http://l/a\",\"format\":\"aac\"}]},"
				+ "{\"genre\":\"<radioLabel.Blues.title>\",\"stations\":[]}],"
				+ "\"countries\":[{\"country\":\"<radioLabel.spain.title>\",\"stations\":["
				+ "{\"name\":\"Uno\",\"link\":\"http://l/u\",\"format\":\"mp3\"},{\"name\":\"no link\"}]}]}}";

		Radio radio = Radio.parseJson(json);

		// Blues was listed second in the feed but comes first, so genres are sorted after the
		// labels are unwrapped.
		assertEquals("Blues", radio.genres.get(0).genre);
		assertEquals("jazz", radio.genres.get(1).genre);
		// zeta was listed before Alpha, so stations within a genre are sorted as well; zeta is now
		// second.
		assertEquals("Alpha", radio.genres.get(1).stations.get(0).name);
		assertEquals("http://l/z", radio.genres.get(1).stations.get(1).link);
		assertEquals("spain", radio.countries.get(0).country);
		// the station without a link stops the list: only the one before it stays
		assertEquals(1, radio.countries.get(0).stations.size());
	}
}
