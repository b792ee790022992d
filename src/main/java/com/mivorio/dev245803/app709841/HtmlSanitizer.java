package com.mivorio.dev245803.app709841;

import android.text.Html;

/**
 * Turns HTML from a stream's status page into plain text for a TextView: tags are dropped and
 * entities decoded.
 */
final class HtmlSanitizer {
	private HtmlSanitizer() {
	}

	@SuppressWarnings("deprecation")
	static String sanitize(String html) {
		return Html.fromHtml(html).toString();
	}
}
