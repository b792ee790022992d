package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an audio cache that AudioCacheSaver wrote, one request at a time on a worker thread, and
 * broadcasts LOADED with the file name and the cache, or ERROR. A file that does not exist yet
 * loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	public static final String ACTION_LOADED = "com.mivorio.dev245803.app709841.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_ERROR = "com.mivorio.dev245803.app709841.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent broadcast = new Intent(ACTION_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		File file = getFileStreamPath(filename);
		AudioCacheMap cache = new AudioCacheMap();
		if (file.exists()) {
			Parcel parcel = Parcel.obtain();
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				byte[] data = new byte[(int) file.length()];
				in.readFully(data);
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			} catch (IOException | RuntimeException e) {
				// A file that cannot be read or that holds no cache
				e.printStackTrace();
				broadcast.setAction(ACTION_ERROR);
			} finally {
				parcel.recycle();
			}
		}
		broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(broadcast);
	}
}
