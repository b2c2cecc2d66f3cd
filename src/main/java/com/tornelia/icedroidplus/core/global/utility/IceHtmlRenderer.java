/*
 * Turns a string into styled text, mapping newlines to line breaks first, and returns empty text
 * when Utility.isStringNullOrEmpty holds.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

public class IceHtmlRenderer {

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		if (Utility.isStringNullOrEmpty(html)) {
			return new SpannedString("");
		}

		if (html.contains("\n")) {
			html = html.replace("\n", "<br>");
		}

		return Html.fromHtml(html);
	}
}
