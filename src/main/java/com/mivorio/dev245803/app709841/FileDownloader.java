/*
 * IntentService that downloads one URL per queued intent into a file on its worker thread. It
 * holds a Wi-Fi lock during the transfer and reports each stage by broadcast (downloading,
 * progress, downloaded, cancelled, error), keyed by the source URI. onHandleIntent reads the
 * extras and calls downloadFile, which resolves the destination, opens the connection through
 * HttpHelper and streams it with a DownloadProgressListener. Cancel requests arrive in
 * onStartCommand or onDestroy, off the worker thread, and reach the transfer through the volatile
 * cancelled flags shared with the listener.
 */
package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app709841.FileDownloader.action.CANCEL";
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_CANCELLED = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_PROGRESS = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_ERROR = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app709841.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app709841.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app709841.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app709841.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app709841.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev245803.app709841.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app709841.extra.AUTOPLAY";
	
	/**
	 * URI of the download in progress. The worker thread writes it and onStartCommand reads it to
	 * match cancel requests.
	 */
	private volatile String currentUri;
	/**
	 * Set by a cancel request or by onDestroy. onHandleIntent checks it after downloadFile
	 * returns, so it sends the cancelled broadcast instead of the downloaded one.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Listener of the current transfer, replaced for each download. It is kept in a field so
	 * cancel handling on the main thread can flag it.
	 */
	volatile DownloadProgressListener progressListener;
	
	/**
	 * Turns HttpHelper progress callbacks into broadcasts for one URI and reports back whether the
	 * download was cancelled.
	 */
	private final class DownloadProgressListener implements HttpHelper.ProgressListener {
		DownloadProgressListener(String uri) {
			this.uri = uri;
		}

		private String uri;
		private long downloadedBytes;
		volatile boolean cancelled;
		
		@Override
		public final boolean onProgress(long bytesRead) {
			if (!this.cancelled)
				sendProgressUpdate(this.uri, bytesRead, this.downloadedBytes);

			return this.cancelled;
		}

		@Override
		public final void addDownloadedBytes(long bytes) {
			downloadedBytes += bytes;
		}
	}
	
	/**
	 * Returns the destination file, or null on a null argument or an IOException. A null from an
	 * I/O failure has already sent the error broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if ((fromUri == null) || (toPath == null))
			return null;

		File destination;
		destination = new File(toPath);
		// A directory target gets a file name guessed from the URL, so a URL ending in /song.mp3
		// saved to a directory becomes song.mp3 inside it.
		if (destination.isDirectory()) {
			String name = URLUtil.guessFileName(fromUri, null, null);
			if (name == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			destination = new File(destination, name);
		}
		
		// With overwrite off, an existing file is returned untouched, and the caller then reports
		// it as downloaded.
		if (!overwrite && destination.exists())
			return destination;

		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference-counted, so one release frees the lock however often it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failure to acquire is only logged; the download goes ahead without the
					// lock.
					e.printStackTrace();
				}
			}

			String absolutePath = destination.getAbsolutePath();
			broadcastDownloading(fromUri, absolutePath);
			// Each download gets a fresh listener, so its cancelled flag and byte count start
			// clear.
			progressListener = new DownloadProgressListener(fromUri);
			DownloadProgressListener pl = progressListener;
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection c = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (c != null) {
				// A null list skips the content-type check. A listed type disconnects and throws
				// FileNotFoundException, an IOException, so the catch below broadcasts the error
				// and returns null.
				if ((unacceptableMimeTypes == null) || !HttpHelper.hasUnacceptableContentType(c, unacceptableMimeTypes))
					HttpHelper.writeToFile(c, destination, pl);
				else {
					c.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			broadcastError(fromUri, ex.getMessage());
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
			return null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return destination;
	}
	
	/**
	 * Every broadcast carries CATEGORY_DEFAULT and the source URI, so receivers can tell which
	 * download an event belongs to.
	 */
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(broadcast);
	}

	private void sendProgressUpdate(String fromUri, long progressBytes, long totalBytes) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(broadcast);
	}

	private void broadcastCancelled(final String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_CANCELLED);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
	
	private void broadcastError(final String fromUri, final String message) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy() {
		// Flags both the service and any running listener, so the listener returns true at its
		// next progress callback.
		this.cancelled = true;
		if (this.progressListener != null)
			this.progressListener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request has done its work in onStartCommand and is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Both the source URI and the destination path are required. If either is missing, an
		// error is broadcast and the intent is dropped.
		this.currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (this.currentUri == null) {
			broadcastError(this.currentUri, getString(R.string.error_invalid_parameters));
			return;
		}
		
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		if (toPath == null) {
			broadcastError(this.currentUri, getString(R.string.error_invalid_parameters));
			return;
		}

		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true and autoplay below to false. Autoplay is only passed on in
		// the downloaded broadcast.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		File downloaded = downloadFile(this.currentUri, toPath, acceptHeader, unacceptableTypes, overwrite);
		
		// Cancellation wins over a returned file. A null result without cancellation sends nothing
		// here, because downloadFile has already broadcast the error.
		if (this.cancelled)
			broadcastCancelled(this.currentUri);
		else if (downloaded != null) {
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			broadcastDownloaded(this.currentUri, downloaded.getAbsolutePath(), autoplay);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a download
		// the worker thread is still running.
		if (intent != null) {
		    String action = intent.getAction();
			if ((action != null) && action.equals(ACTION_CANCEL)) {
			    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			    // A cancel with no URI stops any download. One with a non-empty URI stops only a
			    // matching current download, and an empty URI matches nothing.
			    if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.currentUri))) {
					this.cancelled = true;
					if (this.progressListener != null)
						this.progressListener.cancelled = true;
					broadcastCancelled(this.currentUri);
					stopSelf();
				}
			}
		}
		// The superclass queues every intent for the worker thread, cancels included.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(broadcast);
	}
}
