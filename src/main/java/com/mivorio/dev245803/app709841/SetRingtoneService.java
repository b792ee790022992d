/*
 * Each intent is handled in turn on the IntentService worker thread. Any IOException or runtime
 * failure at any step, including a missing item extra, switches the result to ERROR, and the
 * broadcast goes out in both cases with the default category.
 */
package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies it, from the podcast's asset folder (AUDIO_FOLDER) or from the
 * device, into the shared folder of that kind of sound, adds it to the media store and makes it the
 * default. Broadcasts RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev245803.app709841.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra the type defaults to ringtone; any value other than ringtone or
		// notification is filed under the alarms folder.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = PREFIX + "RINGTONE_SET";
		try {
			final File directory = Environment.getExternalStoragePublicDirectory(
					(type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
							: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
									: Environment.DIRECTORY_ALARMS);
			// The return value is ignored: if the folder cannot be made, opening the output file
			// fails with an IOException instead.
			directory.mkdirs();
			// Only the file name of the item's uri is kept, so a later track with the same name
			// overwrites the earlier copy.
			final File file = new File(directory, new File(item.uri).getName());
			// Asset items are read relative to the podcast's asset folder; others are read from
			// uri as a file path.
			try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri);
					OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			final String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// When the extension gives no type, audio/mpeg is assumed.
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			final Uri uri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = PREFIX + "ERROR";
		}
		sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
