/*
 * Runs playlist work off the main thread for the LOAD, EXPAND, SAVE and CANCEL actions, and
 * reports each result as a broadcast. LOAD reads a playlist file and rejects it when it is older
 * than a maximum age. EXPAND rebuilds the current playlist with tracks from four string-array
 * resources and can then save it. SAVE writes the current playlist to a file. The static
 * currentPlaylist carries the playlist from one intent to the next. Every status change is
 * committed to private preferences, so other components can query progress through the static
 * helpers without a service instance.
 */
package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28573_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the status key; the static helpers read this same file.
	 */
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager";
	private static final String PREFKEY_STATUS = "STATUS";
	/**
	 * Static, so it lasts beyond one intent and one service instance; LOAD and EXPAND replace it,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onStartCommand on the main thread and read on the worker thread. It is never reset,
	 * so after a CANCEL every later LOAD or EXPAND in this instance reports cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Copy of the last status written, which broadcastError puts into its broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast28573_PlaylistManager() {
		super("Podcast28573_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null and the
	 * status says why. Example: with the default age of 86400000 ms, a file modified 25 hours ago
	 * gives an age of 90000000, which is over the limit, so the status is STALE and the result is
	 * null.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age means the file time lies in the future, which is also treated
					// as stale.
					long age = now - loader.lastModified;

					// A non-positive maximum age disables the staleness check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// A missing file gets its own status so that receivers can tell it apart from a
				// read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Podcast28573_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reports a null playlist or a null or empty file name the same way as an IOException:
	 * ERROR_SAVING plus an error broadcast. Success broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				final Intent resultBroadcast = new Intent();
				resultBroadcast.setAction("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_SAVED");
				resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				resultBroadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(resultBroadcast);
				// Returning here skips the error reporting below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so the status is already on disk when this returns and any
	 * component reading it next sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(PREFKEY_STATUS, status.name());

				edit.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must be called first.
	 */
	private void broadcastError(final String fileName, final String playlistTag) {
		final Intent resultBroadcast = new Intent();
		resultBroadcast.setAction("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.ERROR");
		resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		resultBroadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			resultBroadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistTag != null) {
			resultBroadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", playlistTag);
		}

		sendBroadcast(resultBroadcast);
	}

	/**
	 * Reads the persisted status, so it works whether or not the service is running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService calls this for one intent at a time, so actions run in the order they were
		// queued.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						final Intent resultBroadcast = new Intent();
						// The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
						// nothing was loaded.
						resultBroadcast.setAction("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						resultBroadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
						resultBroadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(resultBroadcast);
					} else if (playlist != null) {
						final Intent resultBroadcast = new Intent();
						resultBroadcast.setAction("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_LOADED");
						resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						resultBroadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(resultBroadcast);
					}
				}
			} else if ("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, used for both the tag and the copied properties.
				final Playlist initialPlaylist = currentPlaylist;
				playlist = initialPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistTag = playlist.id;
					// Each of the four array ids must name a string-array resource; getStringArray
					// throws for an id it cannot find.
					final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Resources resources;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (initialPlaylist == null) {
						playlist = null;
					} else {
						resources = getResources();

						if (resources != null) {
							// The new builder is kept in the field so that CANCEL or onDestroy can
							// cancel it while tracks are being added.
							expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = initialPlaylist.description;
								expander.tag = initialPlaylist.tag;
								expander.artist = initialPlaylist.artist;
								expander.extraInfo = initialPlaylist.extraInfo;

								// The rebuilt playlist keeps the id, title, description, tag,
								// artist and extraInfo of the current one, and adds the tracks
								// from the four arrays.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// The order matters: an earlier cancel, then a builder cancel, then a failure,
					// then success.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as cancelled above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTag);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistTag);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent resultBroadcast = new Intent();
						resultBroadcast.setAction("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before PLAYLIST_EXPANDED is sent, and the save
						// comes after it, so the expand broadcast precedes any save broadcast.
						currentPlaylist = playlist;
						resultBroadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(resultBroadcast);

						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid; otherwise it moves
				// on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// another intent is still being handled.
		if (intent != null && "com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
