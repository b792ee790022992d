package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28572_PlaylistManager extends IntentService {
	
	/**
	 * Playlist that was most recently loaded or expanded
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Current status of playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reassigned by each load and save, so a CANCEL from onStartCommand only reaches the loader
	 * that is current at that moment.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistBuilder expander = null;

	/**
	 * Returns null if the file is missing, unreadable, stale, cancelled or failed. On cancel or
	 * failure the status is left as the caller set it.
	 */
	private Playlist loadNoExpand(String fileToLoad,
			long maxAgeInMilliSecs) {
		Playlist p = null;

		// load the playlist file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the age is measured from when the request started, not
				// from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, fileToLoad);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check age of playlist and only load it if it's not too
					// old
					long age = now - loader.lastModified;
					// A max age of 0 or less turns the age check off. A negative age (saved time
					// later than now) counts as stale. Example: saved 25 hours ago with the
					// 86400000 ms default gives STALE.
					if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs)) {
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	public Podcast28572_PlaylistManager() {
		super("Podcast28572_PlaylistManager");
		
	}

	/**
	 * Save a playlist to a file for later retrieval.
	 * 
	 * @param p
	 *            Playlist to save
	 * @param fileToSave
	 *            File name to save playlist under
	 */
	private void savePlaylist(Playlist p, String fileToSave) {
		// A null or empty file name or a null playlist never reaches save(). It ends as
		// ERROR_SAVING plus an error broadcast instead.
		if (p != null && fileToSave != null && !"".equals(fileToSave)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, fileToSave);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileToSave);
					sendBroadcast(i);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileToSave, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileToSave, null);
		}

	}

	/**
	 * Set the status of the playlist manager
	 * 
	 * @param newStatus
	 *            New status to apply
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The status is also written to private preferences so the static getStatus() can read it
		// from any context. commit() writes synchronously, so a reader right after sees the new
		// value.
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Get the current status of the PlaylistManger. Note: this status is
	 * OBVIOUSLY volatile. It can change at any second. It's a best effort...
	 * 
	 * @param cw
	 *            Context
	 * @return Latest status
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// retrieve status from preferences
		SharedPreferences sp = cw
				.getSharedPreferences(
						"com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager",
						Context.MODE_PRIVATE);
		// Stays UNKNOWN until this manager has stored a status at least once.
		if (sp != null && sp.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * Broadcast an error
	 * @param fileName File name, if playlist operation using a file
	 * @param playlistId Playlist id, if involved with playlist
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Sends the current status field, so callers must call setStatus() before this.
		Intent i = new Intent();
		i.setAction("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);		
	}

	/**
	 * Check if the PlaylistManager is currently expanding (building) a playlist
	 * 
	 * @param cw
	 *            Context
	 * @return True if expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the PlaylistManager is currently loading or expanding (building)
	 * a playlist
	 * 
	 * @param cw
	 *            Context
	 * @return True if loading or expanding, false if not
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the PlaylistManager is currently saving (or expanding) a
	 * playlist
	 * 
	 * @param cw
	 *            Context
	 * @return True if saving or expanding, false if not
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	
	private volatile boolean cancelled = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while a save is running, so the save can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {

		// null intent?
		if (i != null) {
			final String action = i.getAction();
			
			// ***** LOAD ******
			
			// loading an existing saved playlist?
			if ("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.action.LOAD".equals(action)) {
				// The status must be set before any early error path, so the broadcast carries a
				// load-related status.
				setStatus(PlaylistStatus.LOADING);
				final String fileToLoad = i.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
				// The default max age is 86400000 ms, which is 24 hours.
				final long maxAliveMilliSecs = i.getLongExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileToLoad != null && !"".equals(fileToLoad)) {
					// load the playlist
					final Playlist pl = loadNoExpand(fileToLoad, maxAliveMilliSecs);
					
					// Checked after the load returns, so a CANCEL that arrives mid-load still wins
					// over a loaded playlist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileToLoad, null);
					} else {
						// send a message to notify that we loaded the playlist without expanding it
						if (pl != null) {
							if (pl != null) {
								Intent i2 = new Intent();
								i2.setAction("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i2.addCategory(Intent.CATEGORY_DEFAULT);
								// Kept in a static field so a later EXPAND or SAVE intent, and
								// getLoadedPlaylist(), can reach it even from a new service
								// instance.
								loadedPlaylist = pl;
								i2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileToLoad);
								sendBroadcast(i2);
							}
						} else {
							if (status == PlaylistStatus.LOADING) {
								setStatus(PlaylistStatus.ERROR_LOADING);
							}
							Intent i2 = new Intent();
							i2.setAction("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i2.addCategory(Intent.CATEGORY_DEFAULT);
							i2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
							i2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileToLoad);
							sendBroadcast(i2);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileToLoad, null);
				}

			// ***** EXPAND ******
			
			// expanding a loaded playlist?
			} else if ("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist pl = loadedPlaylist;
				if (pl != null) {
					// Captured before expansion replaces pl, so error broadcasts still carry the
					// id of the playlist that was loaded.
					final String playlistId = pl.id;
					
					// resource ids for playlist, titles, descriptions and types
					final int filesId = i.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = i.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsId = i.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesId = i.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileToSave = i.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
					
					// A null file name still passes this check. savePlaylist() then reports
					// ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(fileToSave) && i.getBooleanExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
										
					// Once set, cancelled stays true for the rest of this service instance, so
					// every later LOAD or EXPAND it handles is reported as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						pl = null;
					// otherwise, let's expand the playlist if we have our required objects
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// create the builder
							expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
							if (expander != null) {
								// load the arrays
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descs = res.getStringArray(descsId);
								String[] types = res.getStringArray(typesId);
								
								// set some parameters
								expander.shuffleMode = pl.shuffleMode; 		// shuffle 
								expander.rotate = pl.rotate; 			// rotate
								expander.resume = pl.resume; 		// resume
								expander.rules = pl.rules; 		// rules
								
								pl = expander
									.addTracks(files, titles, descs, types)
									.build();
							// couldn't create a playlist builder? can't expand!
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported as cancelled before expanding
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent i2 = new Intent();
							i2.setAction("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// stores the expanded form.
							loadedPlaylist = pl;
							i2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(i2);
						}
						if (saveAfterExpand) {
							savePlaylist(pl, fileToSave);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			
			// ***** SAVE ******
			
			// saving a loaded playlist?
			} else if ("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = loadedPlaylist;
				final String fileToSave = i.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
				savePlaylist(p, fileToSave);
			} else if ("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}

			// ***** END ******
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		
		// handle CANCEL immediately, before any queued intents are processed
		if (i != null) {
			// IntentService runs intents one at a time on a worker thread. CANCEL therefore has to
			// act here, while the intent ahead of it is still running. It is still queued
			// afterwards, and onHandleIntent ignores it.
			if ("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.action.CANCEL".equals(i.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
}
