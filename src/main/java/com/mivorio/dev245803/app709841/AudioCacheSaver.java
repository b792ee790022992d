package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache that the intent carries to a file of the app, one request at a time on a
 * worker thread, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	public static final String ACTION_SAVED = "com.mivorio.dev245803.app709841.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev245803.app709841.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = ACTION_SAVED;
		Parcel parcel = Parcel.obtain();
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (IOException e) {
			e.printStackTrace();
			action = ACTION_ERROR;
		} finally {
			parcel.recycle();
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
