package com.mivorio.dev245803.app709841;

/**
 * Reads a Shoutcast status page (7.html) for Podcast28571's track-info dialog: parseHtml gives the
 * stream's song title as the page writes it (HTML, entities and all), and getBitrate the bitrate
 * of the page last read, -1 when it held no status.
 */
final class Bad7Parser {
	private int bitrate = -1;

	/** The song title on the page, or null when the page holds no status. */
	String parseHtml(String page) {
		final ShoutcastInfo info = ShoutcastInfo.parse(page);
		if (info == ShoutcastInfo.empty()) {
			bitrate = -1;
			return null;
		}
		bitrate = info.bitrate;
		return info.getSongTitle();
	}

	int getBitrate() {
		return bitrate;
	}
}
