package com.mivorio.dev245803.app709841;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app709841.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio CacheStore and forwards every CacheStore call to it. It also runs
 * saves, loads and downloads through other services and reports their results as broadcasts. The
 * cache is null after onDestroy, so every forwarding method checks for null first.
 */
public class AudioCacheService extends Service implements DataStore {

	/**
	 * The audio cache system.
	 */
	private DataStore cache = new AudioCacheMap();
	/**
	 * The status listener.
	 */
	private DataStore.Listener listener;

	/**
	 * Receiver to capture events from FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Process broadcasts from FileDownloader.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// This check sits outside the if/else chain below. An action matches at most one name,
			// so the chain does nothing for a DOWNLOADING event.
			boolean downloadingEvent = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADING".equals(intent.getAction());

			if (downloadingEvent) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				// Events for uris that are not in the current cache are ignored, for example after
				// another cache has been loaded.
				if (from != null && from.length() > 0 && cache.contains(from)) {
					String to = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setType(from, CacheState.DOWNLOADING);
					broadcastDownloading(from, to);
				}
			}

			boolean downloadedEvent = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED".equals(intent.getAction());

			if (downloadedEvent) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0 && cache.contains(from)) {
					String to = intent.getStringExtra(EXTRA_TO_PATH);
					cache.putBoolean(from, true);
					cache.setType(from, CacheState.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(from, to, autoPlay);
				}
			} else {
				boolean cancelledEvent = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(intent.getAction());

				if (cancelledEvent) {
					final String from = intent.getStringExtra(EXTRA_FROM_URI);
					if (from != null && from.length() > 0 && cache.contains(from)) {
						cache.setType(from, CacheState.CANCELLED);

					}
				} else {
					final boolean errorEvent = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(intent.getAction());
					if (errorEvent) {
						final String from = intent.getStringExtra(EXTRA_FROM_URI);
						if (from != null && from.length() > 0 && cache.contains(from)) {
							cache.setType(from, CacheState.ERROR);
							String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
							if (message != null && message.length() > 0) {
								broadcastError(from, message);
							} else {
								broadcastError();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Receiver to capture events from AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * Process broadcasts from AudioCacheSaver.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean savedEvent = "com.mivorio.dev245803.app709841.AudioCacheSaver.broadcast.SAVED".equals(intent.getAction());

			if (savedEvent) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the save this service started is acted on, and results for any other
				// filename are ignored. Saved, cancelled and error results all end the save and
				// then start any queued load. A failed save therefore still lets the requested
				// cache load.
				if (filename != null && filename.equals(savingFilename)) {
					broadcastSaved(filename);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// The pending name is emptied afterwards, so a later saver event cannot
						// start the same load again.
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}

			} else {
				boolean cancelledEvent = "com.mivorio.dev245803.app709841.AudioCacheSaver.broadcast.CANCELLED".equals(intent.getAction());

				if (cancelledEvent) {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.equals(savingFilename)) {
						broadcastCancelled(filename);
						saving = false;
						savingFilename = "";
						if (pendingFilename != null && pendingFilename.length() > 0) {
							loadCache(pendingFilename);
							pendingFilename = "";
						}
					}

				} else {
					boolean errorEvent = "com.mivorio.dev245803.app709841.AudioCacheSaver.broadcast.ERROR".equals(intent.getAction());

					if (errorEvent) {
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						if (filename != null && filename.equals(savingFilename)) {
							broadcastError();
							saving = false;
							savingFilename = "";
							if (pendingFilename != null && pendingFilename.length() > 0) {
								loadCache(pendingFilename);
								pendingFilename = "";
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receiver to capture events from AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * Process broadcasts from AudioCacheLoader.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean loadedEvent = "com.mivorio.dev245803.app709841.AudioCacheLoader.broadcast.LOADED".equals(intent.getAction());

			if (loadedEvent) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					// Recorded so requestCache can tell whether a requested cache is already the
					// one in memory.
					loadedFilename = filename;
					// The loaded map replaces the current cache as a whole, and the extra must
					// hold an AudioCacheMap or the cast fails. The old map's listener does not
					// carry over, so a new one is attached below.
					cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}
					// Each item change becomes a STATUS_CHANGE broadcast and is also passed to the
					// single listener set through addListener.
					cache.addListener(new DataStore.Listener() {

						@Override
						public void onItemChanged(final String uri, final CacheState type) {
							broadcastStatusChange(uri, type);
							if (listener != null) {
								listener.onItemChanged(uri, type);
							}
						}
					});
					broadcastLoaded(filename);
					loading = false;
					loadingFilename = "";
				}

			} else {
				boolean cancelledEvent = "com.mivorio.dev245803.app709841.AudioCacheLoader.broadcast.CANCELLED".equals(intent.getAction());

				if (cancelledEvent) {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastCancelled(filename);
						loading = false;
						loadingFilename = "";
					}

				} else {
					boolean errorEvent = "com.mivorio.dev245803.app709841.AudioCacheLoader.broadcast.ERROR".equals(intent.getAction());

					if (errorEvent) {
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						if (filename != null && filename.equals(loadingFilename)) {
							broadcastError();
							loading = false;
							loadingFilename = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handler for timed operations on the UI Thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Broadcast intent name for Loaded event (used when batches of items are loaded).
	 */
	public static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED";
	/**
	 * Broadcast intent name for Saved event (used when batches of items are saved).
	 */
	public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev245803.app709841.AudioCache.broadcast.SAVED";
	/**
	 * Broadcast intent name for Deleted event (used when a cached file is deleted).
	 */
	public static final String BROADCAST_ACTION_DELETED = "com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED";
	/**
	 * Broadcast intent name for Error event.
	 */
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR";
	/**
	 * Broadcast intent name for Cancelled event.
	 */
	public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED";
	/**
	 * Broadcast intent name for file already in cache event.
	 */
	public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * Broadcast intent name for starting to download an item.
	 */
	public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Broadcast intent name for completed download.
	 */
	public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED";
	/**
	 * Broadcast intent name for status change event.
	 */
	public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Extra field name to hold the "from" uri string (source url).
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app709841.extra.FROM_URI";
	/**
	 * Extra field name to hold the "to" path string (destination file).
	 */
	public static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app709841.extra.TO_PATH";
	/**
	 * Extra field name to hold status string.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app709841.extra.STATUS";
	/**
	 * Extra field name to hold autoplay boolean.
	 */
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app709841.extra.AUTOPLAY";
	/**
	 * Extra field name to hold filename string.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709841.extra.FILENAME";
	/**
	 * Extra field name to hold audio cache.
	 */
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app709841.extra.AUDIO_CACHE";
	/**
	 * Extra field name to hold error message string.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE";
	/**
	 * Extra field name to hold file string.
	 */
	public static final String EXTRA_FILE = "com.mivorio.dev245803.app709841.extra.FILE";

	/**
	 * Service intent action to start the service.
	 */
	public static final String START_ACTION = "com.mivorio.dev245803.app709841.AudioCache.action.START";
	/**
	 * Service intent action to set an item in the audio cache.
	 */
	public static final String ACTION_SET_ITEM = "com.mivorio.dev245803.app709841.AudioCache.action.SET_ITEM";
	/**
	 * Service intent action to save the audio cache.
	 */
	public static final String SAVE_CACHE_ACTION = "com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE";
	/**
	 * Service intent action to load the audio cache.
	 */
	public static final String LOAD_CACHE_ACTION = "com.mivorio.dev245803.app709841.AudioCache.action.LOAD_CACHE";
	/**
	 * Service intent action to delete an audio file.
	 */
	public static final String DELETE_ACTION = "com.mivorio.dev245803.app709841.AudioCache.action.DELETE";
	/**
	 * Service intent action to download a file.
	 */
	public static final String DOWNLOAD_ACTION = "com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD";
	/**
	 * Default audio cache file name.
	 */
	public static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev245803.app709841_cache.dat";

	/**
	 * The broadcast receiver for the audio cache saver.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * The broadcast receiver for the audio cache loader.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * The broadcast receiver for the file downloader.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * True if a save operation is underway.
	 */
	private boolean saving;
	/**
	 * True if a load operation is underway.
	 */
	private boolean loading;
	/**
	 * Filename of the currently loaded cache.
	 */
	private String loadedFilename = "";
	/**
	 * Filename of a cache queued to be loaded once the current one is saved.
	 */
	private String pendingFilename = "";
	/**
	 * Filename being saved.
	 */
	private String savingFilename;
	/**
	 * Filename being loaded.
	 */
	private String loadingFilename;

	/**
	 * When the cache is null, the getters return neutral defaults: an empty item, an empty string,
	 * -1, NONE or false.
	 */
	@Override
	public CacheItem getItem(final String key) {
		if (cache != null) {
			return cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public String getCacheFolder() {
		if (cache != null) {
			return cache.getCacheFolder();
		} else {
			return "";
		}
	}

	@Override
	public void addListener(final DataStore.Listener listener) {
		// Only one listener is held. A new call replaces the previous one, and null clears it.
		this.listener = listener;
	}

	@Override
	public void putInt(final String key, final int remainingTime) {
		if (cache != null) {
			cache.putInt(key, remainingTime);
		}
	}

	@Override
	public void putIntOfType(final String key, final int remainingTime, final CacheState type) {
		if (cache != null) {
			cache.putIntOfType(key, remainingTime, type);
		}
	}

	@Override
	public void setType(final String key, final CacheState type) {
		if (cache != null) {
			cache.setType(key, type);
		}
	}

	@Override
	public void putString(final String key, final String localFile) {
		if (cache != null) {
			cache.putString(key, localFile);
		}
	}

	@Override
	public void putBoolean(final String key, final boolean flag) {
		if (cache != null) {
			cache.putBoolean(key, flag);
		}
	}

	/**
	 * Public method to download a file.
	 * 
	 * @param uri
	 *            the uri of the file to be downloaded
	 * @param overwrite
	 *            true if a file that already exists should be downloaded and overwritten, or
	 *            false if the existing file is acceptable and the download is to be avoided
	 * @param autoplay
	 *            true if playback should start when the file is downloaded, false to 
	 *            simply put the file in the cache.
	 * @return true if there was no immediate issue with the download request
	 */
	public boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
		// A null or empty uri, or no cache, fails at once without changing any state.
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}

		// shortcut out if there's already a cache item for this
		if (!overwrite) {
			// Without overwrite, an existing local file for the uri is reused. The item becomes
			// READY and ALREADY_IN_CACHE is broadcast in place of a download.
			if (cache.isDownloaded(uri)) {
				String filename = cache.getString(uri);
				final File file = new File(filename);
				if (file.exists()) {
					cache.setType(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, uri);
					intent.putExtra(EXTRA_TO_PATH, filename);
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
		}

		// if check failed then confirm connectivity
		if (NetworkChecker.isConnected()) {

			// it's OK to download the file
			cache.setType(uri, CacheState.QUEUED);
			// make sure the download directory exists
			(new File(cache.getCacheFolder())).mkdirs();
			// finish filename
			String filename = cache.resolveUrl(uri);
			// The resolved destination is stored before the intent reads it back from the cache,
			// so the cache and the downloader agree on the path.
			cache.putString(uri, filename);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			intent.putExtra(EXTRA_TO_PATH, cache.getString(uri));
			intent.putExtra("com.mivorio.dev245803.app709841.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			intent.putExtra("com.mivorio.dev245803.app709841.extra.OVERWRITE", overwrite);
			ArrayList<String> list = new ArrayList<String>();
			list.add("text/html");
			// A text/html response is listed as unacceptable, so an HTML page is not kept as an
			// audio file.
			intent.putStringArrayListExtra("com.mivorio.dev245803.app709841.extra.UNACCEPTABLE_MIME_TYPES", list);
			startService(intent);
			return true;
		}
		return false;
	}

	/**
	 * Broadcast the error event (without a localized error string).
	 */
	void broadcastError() {
		// The file field is set to an empty string so receivers that read it get a non-null value.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * Broadcast the error event with the given value in the file field.
	 * 
	 * @param file
	 *            the value for the file field.
	 */
	void broadcastError(final String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast the item status change event.
	 * 
	 * @param key
	 *            the item's key.
	 * @param status
	 *            the item's status.
	 */
	void broadcastStatusChange(final String key, final CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name. Receivers can turn it back with
		// CacheState.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		sendBroadcast(intent);
	}

	@Override
	public boolean contains(final String key) {
		boolean flag = false;
		if (cache != null) {
			flag = cache.contains(key);
		}
		return flag;
	}

	@Override
	public boolean isDownloaded(final String key) {
		boolean flag = false;
		if (cache != null) {
			flag = cache.isDownloaded(key);
		}
		return flag;
	}

	@Override
	public int getInt(final String key) {
		int result = -1;
		if (cache != null) {
			result = cache.getInt(key);
		}
		return result;
	}

	@Override
	public CacheState getType(final String key) {
		CacheState result = CacheState.NONE;
		if (cache != null) {
			result = cache.getType(key);
		}
		return result;
	}

	@Override
	public String getString(final String key) {
		String len = "";
		if (cache != null) {
			len = cache.getString(key);
		}
		return len;
	}

	@Override
	public String resolvePath(final String uri) {
		String len = "";
		if (cache != null) {
			len = cache.resolvePath(uri);
		}
		return len;
	}

	@Override
	public String resolveUrl(final String uri) {
		String len = "";
		if (cache != null) {
			len = cache.resolveUrl(uri);
		}
		return len;
	}

	/**
	 * Save audio content to a named file.
	 * 
	 * @param filename
	 *            the filename.
	 */
	void saveCache(final String filename) {
		// A repeat request for the file currently being saved is ignored. A save with a different
		// name replaces savingFilename, so the earlier save's result broadcast will no longer
		// match and is ignored.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cache must be an AudioCacheMap to be put into the intent.
		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
		intent.putExtra(EXTRA_FILENAME, filename);
		saving = true;
		savingFilename = filename;
		startService(intent);
	}

	/**
	 * Load audio content from a named file.
	 * 
	 * @param filename
	 *            the filename.
	 */
	void loadCache(final String filename) {
		// A repeat request for the file currently being loaded is ignored. The loaded map arrives
		// later through AudioCacheLoaderReceiver.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loading = true;
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(pendingFilename)) {
			// may have a request queued for asynchronous loading
			pendingFilename = "";
		}
	}

	/**
	 * Request a specific cache.
	 * 
	 * @param filename
	 *            filename of the cache.
	 */
	public void requestCache(final String filename) {
		// A filename of null throws here. If nothing is loaded, the cache loads directly. If a
		// different cache is loaded, the current one is saved first and the new one waits in
		// pendingFilename until the saver reports back. Asking for the cache already loaded drops
		// any queued request.
		if (filename.length() > 0) {
			if (loadedFilename == null || loadedFilename.length() == 0) {
				loadCache(filename);
			} else {
				if (!filename.equals(loadedFilename)) {
					// queue up pending filename for asynchronous loading
					pendingFilename = filename;
					// save the current one
					saveCache(loadedFilename);
				} else {
					// may have a request queued for asynchronous loading
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Public method to cancel a download.
	 * 
	 * @param uri
	 *            the uri of the file being downloaded
	 */
	public void cancelDownload(final String uri) {
		// A cancel request goes to the downloader only while the item is DOWNLOADING. For QUEUED
		// or any other state nothing is sent.
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState currentState = cache.getType(uri);
			if (currentState != CacheState.QUEUED) {
				if (currentState == CacheState.DOWNLOADING) {
					Intent serviceIntent = new Intent("com.mivorio.dev245803.app709841.FileDownloader.action.CANCEL", null, getApplicationContext(),
							FileDownloader.class);
					serviceIntent.putExtra(EXTRA_FROM_URI, uri);
					startService(serviceIntent);
				}
			}
		}
	}

	/**
	 * Public method to delete a file.
	 * 
	 * @param uri
	 *            the uri of the file to be deleted
	 * 
	 * @return true if there was no immediate issue with the delete request
	 */
	public boolean deleteFile(final String uri) {
		// Returns false when there is no uri or no cache, and also when there is no network
		// connection.
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}

		if (!NetworkChecker.isConnected()) {
			return false;
		}

		if (cache.isDownloaded(uri)) {
			final String path = cache.getString(uri);
			if (path == null || path.length() <= 0) {
				return true;
			}

			final File file = new File(path);
			if (file.exists()) {
				// The result comes back later. Only a successful delete marks the item READY and
				// broadcasts DELETED. A failure broadcasts an error with a localized message that
				// names the path.
				DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {

					@Override
					public void onResult(final boolean result) {
						if (result) {
							cache.putBoolean(uri, false);
							cache.setType(uri, CacheState.READY);
							broadcastDeleted(uri, path);
						} else {
							String message = getString(R.string.unable_to_delete_file, path);
							broadcastError(uri, message);
						}
					}
				});
				deleteTask.execute(path);
				// asynchronous task
			} else {
				// short circuit the operation if the file isn't there
				cache.putBoolean(uri, false);
				cache.setType(uri, CacheState.READY);
			}
			// True means the request was accepted, not that the file has already been removed.
			return true;
		}
		return false;
	}

	/**
	 * Broadcast the saved event.
	 * 
	 * @param filename
	 *            the name of the file that was saved.
	 */
	void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast the cancelled event.
	 * 
	 * @param filename
	 *            the name of the file that was cancelled.
	 */
	void broadcastCancelled(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// A null cache or the shared EMPTY instance is replaced, so writes never land in a shared
		// map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.addListener(new DataStore.Listener() {

			@Override
			public void onItemChanged(final String uri, final CacheState type) {
				broadcastStatusChange(uri, type);
				if (listener != null) {
					listener.onItemChanged(uri, type);
				}
			}
		});
		// register the receiver for Downloader events
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		// register the receiver for Saver events
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// The save and load state starts cleared whenever the receivers are registered.
				saving = false;
				savingFilename = "";
			}
		}
		// register the receiver for Loader events
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * Register a receiver for broadcasts sent from within this application only.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter intentFilter) {
		// The RECEIVER_NOT_EXPORTED flag exists from API 33 and keeps these receivers closed to
		// other apps. Older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The intent and its action are assumed non-null. START_NOT_STICKY means the system does
		// not restart the service with a null intent.
		final String action = intent.getAction();
		if (action.equals(START_ACTION)) {
			// no need to handle since this is just to start the service
		} else if (action.equals(SAVE_CACHE_ACTION)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				// A missing or empty filename falls back to the default cache file.
				filename = AUDIO_CACHE_FILENAME;
			}
			saveCache(filename);
		} else if (action.equals(LOAD_CACHE_ACTION)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = AUDIO_CACHE_FILENAME;
			}
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// not handled
		} else if (action.equals(DOWNLOAD_ACTION)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(uri, overwrite, autoplay);
		} else if (action.equals(DELETE_ACTION)) {
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			deleteFile(from);
		}

		// The service is not recreated after being killed unless start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Allow rebind options later on
		return true;
	}

	/**
	 * Broadcast the loaded event.
	 * 
	 * @param filename
	 *            the name of the file that was loaded.
	 */
	void broadcastLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast the downloading event.
	 * 
	 * @param from
	 *            the source url of the file that is being downloaded
	 * @param to
	 *            the destination path of the downloading file
	 */
	void broadcastDownloading(final String from, final String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast the downloaded event.
	 * 
	 * @param from
	 *            the source url of the file that was downloaded
	 * @param to
	 *            the destination path of the downloaded file
	 * @param autoplay
	 *            indicates whether autoplay option was selected
	 */
	void broadcastDownloaded(final String from, final String to, final boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast the error event.
	 * 
	 * @param from
	 *            the source url that caused the error
	 * @param message
	 *            the localized error message
	 */
	void broadcastError(final String from, final String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast the delete event.
	 * 
	 * @param from
	 *            the source url of the file that was deleted
	 * @param to
	 *            the destination path of the downloaded file
	 */
	void broadcastDeleted(final String from, final String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// unregister the receiver for downloader events
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// unregister the receiver for saver events
		if (saverReceiver != null) {
			// No saver result reaches this service after this, so the save started below in
			// onDestroy is never acknowledged here.
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		// unregister the receiver for loader events
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		// This must run before cache is set to null below, because saveCache returns early when
		// cache is null. Clearing savingFilename above keeps the repeat check in saveCache from
		// skipping this save. With an empty loadedFilename nothing is saved.
		saveCache(loadedFilename);
		if (cache != null) {
			// Detaches the forwarding listener so the map no longer calls back into this destroyed
			// service.
			cache.addListener(null);
		}
		cache = null;
	}

}
