package com.mivorio.dev245803.app709841;

/**
 * The tags of an audio file as Podcast28571's track-info dialog shows them: each getter gives the
 * tag's text, or "" when the file lacks it, and the duration as m:ss.
 */
final class AudioTags {
	private final TrackInfo info;

	private AudioTags(TrackInfo info) {
		this.info = info;
	}

	/** Null when the file holds no tag at all. */
	static AudioTags parse(TrackInfo info) {
		if (info.title == null && info.artist == null && info.album == null && info.year == null
				&& info.duration == null) {
			return null;
		}
		return new AudioTags(info);
	}

	private static String text(String tag) {
		return tag != null ? tag : "";
	}

	String getTitle() {
		return text(info.title);
	}

	String getArtist() {
		return text(info.artist);
	}

	String getAlbum() {
		return text(info.album);
	}

	String getYear() {
		return text(info.year);
	}

	/** TrackInfo carries no track number, so this is always "". */
	String getTrack() {
		return "";
	}

	String getDuration() {
		try {
			return info.duration != null ? TimeFormatter.formatTime(Integer.parseInt(info.duration)) : "";
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
