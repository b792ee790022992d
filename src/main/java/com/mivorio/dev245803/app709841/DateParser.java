package com.mivorio.dev245803.app709841;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds give: RFC 822 (an RSS pubDate, with or without the day name) or
 * ISO 8601.
 */
public final class DateParser {
	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd" };

	private DateParser() {
	}

	/** The date, or null when the text matches none of the patterns. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		final String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			final ParsePosition position = new ParsePosition(0);
			final Date date = new SimpleDateFormat(pattern, Locale.US).parse(trimmed, position);
			if ((date != null) && (position.getIndex() == trimmed.length())) {
				return date;
			}
		}
		return null;
	}
}
