package com.mivorio.dev245803.app709841;

import android.os.Environment;

/**
 * The audio cache's settings, read when the screens bring their cache entries in line with the
 * player. The app offers no screen to change them, so they are fixed.
 */
public final class CachePrefs {
	private CachePrefs() {
	}

	/** A downloaded entry stays marked as downloaded only while its file is on disk. */
	public static boolean isAutoDelete() {
		return true;
	}

	/** Downloads still queued when a screen starts are started again. */
	public static boolean isAutoDownload() {
		return true;
	}

	/** True when the external storage that holds the cache folder is mounted for writing. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
