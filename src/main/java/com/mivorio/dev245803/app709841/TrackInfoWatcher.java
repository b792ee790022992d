package com.mivorio.dev245803.app709841;

/**
 * Told the outcome of a track-info lookup: a file's tags (the ShoutcastInfo is null then), or a
 * live stream's status from RemoteTrackInfoTask (the tags are null then).
 */
public interface TrackInfoWatcher extends MetaDataListener {
	void onTrackInfoAvailable(String title, String artist, String album, String year, ShoutcastInfo info);

	@Override
	default void onMetaDataLoaded(TrackInfo trackInfo) {
		onTrackInfoAvailable(trackInfo.title, trackInfo.artist, trackInfo.album, trackInfo.year, null);
	}
}
