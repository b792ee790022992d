package com.mivorio.dev245803.app709841;

/**
 * The status of a live stream as its Shoutcast server reports it on its status page, 7.html:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title" in
 * the page's body. A status other than 0 means the stream is online.
 */
public final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one instance that stands for "no information"; callers compare with ==. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page. Gives empty() when the body does not hold the six numbers followed by
	 * the title (which may itself hold commas).
	 */
	public static ShoutcastInfo parse(String html) {
		String body = html;
		final int start = html.toLowerCase().indexOf("<body>");
		final int end = html.toLowerCase().indexOf("</body>");
		if (start >= 0 && end > start) {
			body = html.substring(start + "<body>".length(), end);
		}
		final String[] fields = body.trim().split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		final ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		info.songTitle = fields[6].trim();
		info.page = html;
		return info;
	}

	/** The title the stream is playing now; empty, never null, when it is not known. */
	public String getSongTitle() {
		return songTitle;
	}

	/** The status page this was read from, as the server sent it; null for empty(). */
	public String page;
}
