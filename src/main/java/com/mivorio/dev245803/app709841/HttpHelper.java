package com.mivorio.dev245803.app709841;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for downloads and feeds.
 */
public final class HttpHelper {
	/** Told the total size once, then each running count of bytes written; true from onProgress stops the transfer. */
	public interface ProgressListener {
		void addDownloadedBytes(long bytes);

		boolean onProgress(long bytesRead);
	}

	private HttpHelper() {
	}

	/**
	 * Opens a GET connection that follows redirects, with the given Accept header and user agent
	 * (either may be null), and fails with an IOException unless the answer is 2xx.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		final int code = connection.getResponseCode();
		if (code < 200 || code >= 300) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/** True when the answer's content type, without its parameters, is one of the given types. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		final int parameters = type.indexOf(';');
		if (parameters >= 0) {
			type = type.substring(0, parameters);
		}
		return mimeTypes.contains(type.trim().toLowerCase());
	}

	/**
	 * Writes the answer's body to the file. A transfer that the listener stops ends there and
	 * leaves no file behind.
	 */
	public static void writeToFile(HttpURLConnection connection, File file, ProgressListener listener)
			throws IOException {
		final long length = connection.getContentLength();
		if (listener != null && length > 0) {
			listener.addDownloadedBytes(length);
		}
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[8192];
			long total = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
				if (listener != null && listener.onProgress(total)) {
					return;
				}
			}
			complete = true;
		} finally {
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
