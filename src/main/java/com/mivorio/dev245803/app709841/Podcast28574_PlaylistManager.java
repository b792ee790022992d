/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome with a broadcast. onStartCommand runs on the main thread and handles CANCEL at once
 * by setting a flag and marking the current loader and builder cancelled, then passes every intent
 * to super, which queues it for onHandleIntent. A loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND left there. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, which the static
 * getStatus helpers read back from any Context and which error broadcasts carry by name.
 */
package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28574_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance and is read through getPlaylist by
	 * code with no reference to the service.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Builder for the EXPAND in progress, kept in a field so CANCEL and onDestroy on the main
	 * thread can cancel it while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Loader of the latest load or save; volatile because the main thread may mark it cancelled
	 * mid-operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and checked after loading and expanding to decide whether the
	 * result is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast28574_PlaylistManager() {
		super("Podcast28574_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Sets the loader state field directly to CANCELLED.
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load the playlist.
				final String filename = intent
					.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
				// Default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMs = intent.getLongExtra(
					"com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24l * 60l * 60l * 1000l);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (null != filename && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked before the result, so a cancelled load never
					// replaces the current playlist even if it returned one.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != p) {
							if (p != null) {
								final Intent broadcast = new Intent();
								broadcast
									.setAction("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before sending, so receivers that
								// call getPlaylist on this broadcast see the new one.
								setPlaylist(p);
								broadcast
									.putExtra(
										"com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(broadcast);
							}
						} else {
							// A null result without cancellation gets its own PLAYLIST_NOT_LOADED
							// broadcast rather than the ERROR broadcast.
							final Intent broadcast = new Intent();
							broadcast
								.setAction("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set during loading, such as NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcast.putExtra(
								"com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS",
								status.name());
							broadcast.putExtra(
								"com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist.
				final Playlist curPlaylist = getPlaylist();
				final Playlist toExpand = curPlaylist;
				String expandedId = null;
				if (null != curPlaylist) {
					expandedId = curPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent and goes straight to
					// getStringArray.
					final int filesArrayResId = intent
						.getIntExtra(
							"com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent
						.getIntExtra(
							"com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent
						.getIntExtra(
							"com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesArrayResId = intent
						.getIntExtra(
							"com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String expandedFilename = intent
						.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set the later
					// save runs and reports ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpanding = !"".equals(expandedFilename)
						&& intent
							.getBooleanExtra(
								"com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						// Reported once below as CANCELLED_EXPANDING.
						expandedPlaylist = null;
					} else if (null != toExpand) {
						final Resources res = getResources();
						if (null != res) {
							// The builder goes into the shared field before the arrays are read,
							// so a CANCEL arriving during addTracks can reach it.
							expander = new Playlist.PlaylistBuilder(
								toExpand.id, toExpand.title);
							if (expander != null) {
								final String[] files = res
									.getStringArray(filesArrayResId);
								final String[] titles = res
									.getStringArray(titlesArrayResId);
								final String[] descriptions = res
									.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = res
									.getStringArray(trackTypesArrayResId);
								final Playlist.PlaylistBuilder builder = expander;
								// Header fields are copied from the current playlist; only the
								// tracks come from the resource arrays.
								builder.description = curPlaylist.description;
								builder.imageUrl = curPlaylist.imageUrl;
								builder.author = curPlaylist.author;
								builder.link = curPlaylist.link;
								expandedPlaylist = builder.addTracks(
									files, titles, descriptions, trackTypes)
									.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Cancellation wins over a finished build, so a cancelled expand reports
					// CANCELLED_EXPANDING and leaves the current playlist unchanged.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast
								.setAction("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(expandedPlaylist);
							broadcast
								.putExtra(
									"com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedId);
				}
			} else if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the playlist.
				final String filename = intent
					.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever playlist is held now; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(getPlaylist(), filename);
			} else if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Saves through a new PlaylistLoader, broadcasting PLAYLIST_SAVED with the filename on
	 * success, or ERROR on bad input or an IOException.
	 */
	private void savePlaylist(final Playlist playlist,
			final String saveFilename) {
		if (null == playlist || null == saveFilename
			|| "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field that onDestroy inspects; while status is SAVING, onDestroy
		// leaves it alone so the write can finish.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, saveFilename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME",
				saveFilename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}

	/**
	 * Returns the playlist, or null with the reason left in status: NOT_FOUND, STALE or
	 * ERROR_LOADING. A cancelled load returns null and sets no new status.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMs) {
		Playlist p;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the moment loading
				// started.
				final long currentTimeMs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					p = null;
				} else {
					final long diff = currentTimeMs - loader.lastModified;
					// A limit of 0 or less disables the check. With the default 86,400,000 ms, a
					// file modified 90,000,000 ms earlier is STALE; a negative diff, meaning a
					// modification time in the future, is STALE too.
					if (maxAgeMs > 0 && (diff < 0 || diff > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				p = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				p = null;
			}
		} else {
			p = null;
		}
		return p;
	}

	/**
	 * Null until a LOAD or EXPAND succeeds.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so callers need only a Context, not the service; UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final Context ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx
			.getSharedPreferences(
				"com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null
			&& prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final Context ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final Context ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(final Context ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so a getStatus call right after this one sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",
					status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status held in the field, so callers must call setStatus first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename,
			final String expandedPlaylistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS",
			this.status.name());
		if (null != filename) {
			broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != expandedPlaylistId) {
			broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID",
				expandedPlaylistId);
		}
		sendBroadcast(broadcast);
	}

	static void setPlaylist(Playlist expandedPlaylist) {
		Podcast28574_PlaylistManager.currentPlaylist = expandedPlaylist;
	}

	/**
	 * Cancels work still in progress when the service is stopped, except a loader while status is
	 * SAVING, so a save in progress is not cut off.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && loader != null
			&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
