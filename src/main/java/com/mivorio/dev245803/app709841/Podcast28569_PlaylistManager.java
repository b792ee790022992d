package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can stop a running job. Status is mirrored
 * into shared preferences so getStatus can read it from other components.
 */
public class Podcast28569_PlaylistManager extends IntentService {
	/**
	 * Static and shared with the rest of the process; it is only written to a file by
	 * savePlaylist.
	 */
	private static Playlist currentPlaylist = null;

	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Return the current playlist.
	 * 
	 * @return Current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get the status
	 * 
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing is stored. A stored name that matches no enum constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

		// Use shared prefs
		SharedPreferences pref = context.getSharedPreferences(
				"com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			statusValue = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return statusValue;
	}

	/**
	 * Return true if we are expanding playlist
	 * 
	 * @param context
	 *            {@link ContextWrapper}
	 * @return true if expanding
	 */

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if we are loading or expanding the playlist
	 * 
	 * @param context
	 *            {@link ContextWrapper}
	 * @return true if loading or expanding
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Return true if we are saving or expanding the playlist
	 * 
	 * @param context
	 *            {@link ContextWrapper}
	 * @return true if we are saving or expanding the playlist
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Set the current playlist
	 * 
	 * @param playlist
	 *            New playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Podcast28569_PlaylistManager() {
		super("Podcast28569_PlaylistManager");
	}

	/**
	 * Load the playlist from a file
	 * 
	 * @param fileName
	 *            File to load
	 * @param maxAge
	 *            Maximum age in milliseconds, 0 or less for no limit
	 * @return the loaded playlist, or null if stale, missing or on error
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, fileName);
				// A cancelled load leaves status at its previous value and returns null.
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					long age = (now - playlistLoader.lastModified);
					// A negative age is treated as stale unless maxAge is 0 or less. For example,
					// with maxAge 86400000, a file modified 90000000 ms earlier is STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the playlist
	 * 
	 * @param playlist
	 *            {@link Playlist}
	 * @param fileName
	 *            Save file name
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty fileName, falls through to ERROR_SAVING and an error
		// broadcast.
		boolean okToSave = ((playlist != null) && (fileName != null) && !""
				.equals(fileName));

		if (okToSave) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// Inform the activity the save is done
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent
						.putExtra(
								"com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME",
								fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on rejected input or an IOException; a successful write returns before this.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Set status
	 * 
	 * @param status
	 *            {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Use shared prefs
		SharedPreferences pref = getSharedPreferences(
				"com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				prefEditor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set status before broadcasting.
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/*
		 * Cancel a running load unless the status says a save is in progress.
		 */
		if ((status != PlaylistStatus.SAVING)
				&& playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String playlistId;
			String fileName;

			if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.action.LOAD".equals(action)) {
				playlistId = null;
				setStatus(PlaylistStatus.LOADING);
				fileName = intent
						.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, playlistId);
				} else {
					Playlist loaded = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load because CANCEL can arrive while it is
					// running.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, playlistId);
					} else if (loaded == null) {
						// Inform the activity the load failed
						Intent intent2 = new Intent();
						// The status sent is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent2.setAction("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status
								.name());
						intent2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(intent2);
					} else {
						// Inform the activity the load is done
						Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so that receivers can read it through
						// getCurrentPlaylist.
						setCurrentPlaylist(loaded);
						intent2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(intent2);
					}
				}

			} else if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.action.EXPAND".equals(action)) {
				fileName = null;

				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = currentPlaylist.id;

					// See what resources to process
					int files = intent.getIntExtra(
							"com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", 0);
					int names = intent.getIntExtra(
							"com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions = intent.getIntExtra(
							"com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int types = intent.getIntExtra(
							"com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					fileName = intent
							.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
					boolean save = (!""
							.equals(fileName) && intent
							.getBooleanExtra(
									"com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					// Test for events that may have stopped this service
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (currentPlaylist == null) {
						// No playlist loaded to expand
					} else {
						Resources resources = getResources();
						if (resources == null) {
							// There is no point in continuing since resources
							// can't be retrieved
						} else {
							playlistExpander = new Playlist.PlaylistBuilder(
									currentPlaylist.id, currentPlaylist.title);

							if (playlistExpander != null) {
								String[] filesArray = resources
										.getStringArray(files);
								String[] namesArray = resources
										.getStringArray(names);
								String[] descriptionsArray = resources
										.getStringArray(descriptions);
								String[] typeArray = resources
										.getStringArray(types);

								// Copy existing arrays
								playlistExpander.files = currentPlaylist.files;
								playlistExpander.descriptions = currentPlaylist.descriptions;
								playlistExpander.titles = currentPlaylist.titles;
								playlistExpander.trackTypes = currentPlaylist.trackTypes;

								// Override them with new settings
								expandedPlaylist = playlistExpander.addTracks(
										filesArray, namesArray,
										descriptionsArray, typeArray).build();
							}
						}
					}

					// Builder cancellation takes precedence over any result.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled status was already set and broadcast above
					} else if ((playlistExpander != null && playlistExpander
							.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Inform the activity the expansion is done
							Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							intent2.putExtra(
									"com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(intent2);
						}
						// Saving happens only after EXPANDED is set and broadcast. savePlaylist
						// then moves status to SAVING and on to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName = intent
						.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.action.CANCEL".equals(intent
					.getAction())) {
				// These flags stop the job that onHandleIntent may be running. The CANCEL intent
				// still goes to super and is queued, and onHandleIntent ignores it.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and builder once more.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
