package com.mivorio.dev245803.app709841;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: fetches the status page 7.html from the stream's server and
 * tells the watcher the ShoutcastInfo read from it, or ShoutcastInfo.empty() when the page cannot
 * be had or read. A cancelled task tells nothing.
 */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
	private TrackInfoWatcher watcher;

	public RemoteTrackInfoTask(TrackInfoWatcher watcher) {
		this.watcher = watcher;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		try {
			final URL stream = new URL(uris[0]);
			// Shoutcast serves the stream itself, not the page, to clients that are not browsers.
			final HttpURLConnection connection = HttpHelper.openConnection(
					new URL(stream, "/7.html").toString(), "text/html", "Mozilla/5.0", 30000, 30000);
			try (InputStream in = connection.getInputStream()) {
				final ByteArrayOutputStream page = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1 && page.size() < 65536) {
					page.write(buffer, 0, count);
				}
				return ShoutcastInfo.parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return ShoutcastInfo.empty();
		}
	}

	@Override
	protected void onCancelled() {
		watcher = null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (!isCancelled() && watcher != null) {
			watcher.onTrackInfoAvailable(null, null, null, null, info);
		}
	}
}
