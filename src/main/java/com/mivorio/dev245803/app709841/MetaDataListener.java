package com.mivorio.dev245803.app709841;

/**
 * Told the tags that MetadataTask or FileTrackInfoTask read, on the UI thread.
 */
public interface MetaDataListener {
	void onMetaDataLoaded(TrackInfo trackInfo);
}
