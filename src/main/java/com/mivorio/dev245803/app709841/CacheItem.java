package com.mivorio.dev245803.app709841;

import android.content.Context;

/**
 * An entry of the audio cache, kept per episode address: its state, whether its file is
 * downloaded, the local file and the stored play position.
 */
public class CacheItem {
	/**
	 * Download and playback state of a cached address. The names are broadcast and saved, so
	 * renaming a constant breaks caches already saved.
	 */
	public enum CacheState {
		NONE(R.string.cache_state_none),
		READY(R.string.cache_state_ready),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		STREAMING(R.string.cache_state_streaming),
		PLAYING(R.string.cache_state_playing),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped),
		ERROR(R.string.cache_state_error),
		CANCELLED(R.string.cache_state_cancelled);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		/** The status text shown for this state. */
		public String getLabel(Context context) {
			return context.getString(labelId);
		}
	}

	public CacheState state = CacheState.NONE;
	/** True while the address has a downloaded file. */
	public boolean downloaded;
	/** The local file, "" until one is set. */
	String path = "";
	/** The stored play position in milliseconds. */
	int position;

	/** An item that is in no cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
