package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists. This service supports several actions:
 * 
 *   <ul><li><em>Load</em> - read a playlist from storage and keep it in a static field.
 *   <li><em>Expand</em> - build a playlist from string array resources.
 *   <li><em>Save</em> - write the current playlist to storage.
 *   <li><em>Cancel</em> - stop whatever operation is in progress.
 *   </ul>
 * 
 */
public class Podcast28575_PlaylistManager extends IntentService {
	// Name of the shared preferences, also the prefix of the actions and broadcasts
	private final static String _PLAYLIST_MANAGER_PREFERENCES_NAME = "com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager";
	// Prefix of the intent extras
	private final static String _PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev245803.app709841.PlaylistManager";
	

	/** Execution status of the PlaylistManager */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
	/**
	 * The currently loaded playlist (after expansion).
	 */
	private static Playlist				currentPlaylist;
	/** In memory item to handle PlaylistLoader functionality */
	private volatile Playlist.PlaylistLoader		store;
	/** In memory item to handle PlaylistBuilder functionality */
	private volatile Playlist.PlaylistBuilder	expander;
	/** Flag for explicitly cancelling whatever operation is in progress */
	private volatile boolean			cancelled;



	
	/**
	 * Shortcut method to get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	/**
	 * Returns null unless the file was read and is fresh. Status becomes FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING. A read that is cancelled writes no status, so the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		store = new Playlist.PlaylistLoader();
		if(store != null) {
			try {
				// The time is taken before reading, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// Continue only if reading was neither cancelled nor failed
				if(!store.isCancelled() && (!store.hasFailed())) {
					// Check if the file has been read "successfully" but is too old (if set)
					boolean isStale = true;
					long age = now - store.lastModified;
					// A maxAge of zero or less turns off the age check. A negative age (timestamp
					// ahead of the clock) counts as stale. Example: with maxAge 86,400,000 (one
					// day), a file written 25 hours earlier has age 90,000,000 and is stale.
					if(maxAge <= 0L || ((age >= 0L) && (age <= maxAge))) {
						isStale = false;
					}
					if(!isStale) {
						pl = store.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else updateStatus(PlaylistStatus.STALE);
				} else if(!store.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}



	/**
	 * Return the current status of this service, per the latest information saved in shared preferences.
	 * 
	 * @param ctx
	 *            A ContextWrapper, e.g. an Activity or Service.
	 * @return The most recent PlaylistStatus recorded in shared preferences, or UNKNOWN if the value cannot be
	 *         determined.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(_PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				String statText = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
				// Only updateStatus writes this key here, using name(). Text that is not a
				// constant name makes valueOf throw IllegalArgumentException.
				retVal = PlaylistStatus.valueOf(statText);
			}
		}
		return retVal;
	}



	/**
	 * Set the currently loaded playlist (after expansion).
	 */
	static void setCurrentPlaylist(Playlist pl) {
		Podcast28575_PlaylistManager.currentPlaylist = pl;
	}



	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast. Only success broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(pl);
			if(store == null) return;
			try {
				store.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(_PLAYLIST_MANAGER_PREFERENCES_NAME + ".broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Continue on and allow error return
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}



	/**
	 * Save the latest status message for this service to shared preferences.
	 * 
	 * @param stat
	 *            The status to save.
	 */
	private void updateStatus(PlaylistStatus stat) {
		// The field is set first so that broadcastError reports the same status that was just
		// stored.
		status = stat;
		SharedPreferences prefs = getSharedPreferences(_PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}



	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(_PLAYLIST_MANAGER_PREFERENCES_NAME + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.STATUS", status.name());
		if (filename != null) intent.putExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}



	/**
	 * Shortcut method to check if the current state indicates the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		boolean retVal = false;
		// This reflects the last stored status, which stays in preferences after the service has
		// stopped.
		PlaylistStatus stat = Podcast28575_PlaylistManager.readStatus(ctx);
		if (stat == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		return retVal;
	}



	/**
	 * Shortcut method to check if the current state indicates the playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		boolean retVal = false;
		PlaylistStatus stat = Podcast28575_PlaylistManager.readStatus(ctx);
		if ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING)) {
			retVal = true;
		}
		return retVal;
	}



	/**
	 * Shortcut method to check if the current state indicates the playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		boolean retVal = false;
		PlaylistStatus stat = Podcast28575_PlaylistManager.readStatus(ctx);
		if ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING)) {
			retVal = true;
		}
		return retVal;
	}



	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Podcast28575_PlaylistManager() {
		super("Podcast28575_PlaylistManager");
	}



	@Override
	public void onCreate() {
		super.onCreate();
	}



	/**
	 * Cancel a load that is still in progress (unless saving) and any expansion in progress.
	 */
	@Override
	public void onDestroy() {
		// A loader in the SAVING state is not cancelled here, so a write is left to finish.
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}



	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time,
	 * but the processing happens on a worker thread that runs independently from other application logic. So, if this
	 * code takes a long time, it will hold up other requests or commands, but it will not block the UI thread.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Ensure the intent isn't null
		if (intent != null) {
			final String action = intent.getAction();
			// Parse the intent, determine the requested action
			if ((_PLAYLIST_MANAGER_PREFERENCES_NAME + ".action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				Playlist fresh = null;
				String filename = intent.getStringExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME");
				// The default maxAge is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				// Ensure there is a filename to process.
				if (filename != null && !"".equals(filename)) {
					fresh = loadPlaylist(filename, maxAge);
					// A cancel that arrives during the read turns the result into
					// CANCELLED_LOADING even if a playlist was read, and currentPlaylist is then
					// left unchanged.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (fresh != null) {
							if (fresh != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(_PLAYLIST_MANAGER_PREFERENCES_NAME + ".broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// read it through getCurrentPlaylist.
								Podcast28575_PlaylistManager.currentPlaylist = fresh;
								broadcastIntent.putExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(_PLAYLIST_MANAGER_PREFERENCES_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.STATUS", status.name());
							broadcastIntent.putExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			} else if ((_PLAYLIST_MANAGER_PREFERENCES_NAME + ".action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// The static field is read once into a local, so a concurrent setCurrentPlaylist
				// does not change the source during expansion.
				Playlist origList = currentPlaylist;
				if (origList != null) {
					String oldPlaylistID = origList.id;
					// Retrieve the expansion data requested in the Intent
					int filesId = intent.getIntExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME");
					boolean saveAfterExpand = false;
					// A null filename still reads the flag, and savePlaylist then records
					// ERROR_SAVING. An empty filename turns saving off.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (!cancelled) {
						if (origList != null) {
							Resources res = getResources();
							if (res != null) {
								// Create a PlaylistBuilder class instance for processing
								expander = new Playlist.PlaylistBuilder(origList.id, origList.title);
								if (expander != null) {
									// The resource IDs default to 0, and getStringArray(0) throws
									// Resources.NotFoundException, so all four extras must be
									// supplied.
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] types = res.getStringArray(typesId);
									expander.filenameFormat = origList.filenameFormat;
									expander.limit = origList.limit;
									expander.maxTypeCount = origList.maxTypeCount;
									expander.minItems = origList.minItems;
									expanded = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, origList.id);
						return;
					}
					if (expander == null || !expander.isCancelled()) {
						if (expanded != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(_PLAYLIST_MANAGER_PREFERENCES_NAME + ".broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast and before
								// any save, so a failed save still leaves the expanded list in
								// memory.
								Podcast28575_PlaylistManager.currentPlaylist = expanded;
								broadcastIntent.putExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.PLAYLIST_ID",
										expanded.id);
								sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpand) {
								// The status then moves from EXPANDED to SAVING, and on to SAVED
								// or ERROR_SAVING.
								savePlaylist(expanded, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, oldPlaylistID);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, oldPlaylistID);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if ((_PLAYLIST_MANAGER_PREFERENCES_NAME + ".action.SAVE").equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
					// This saves whatever currentPlaylist holds at this moment. A null playlist
					// gives ERROR_SAVING.
					savePlaylist(Podcast28575_PlaylistManager.currentPlaylist,
							intent.getStringExtra(_PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME"));
			} else if ((_PLAYLIST_MANAGER_PREFERENCES_NAME + ".action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}



	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent. cancelled is never reset, so later
	 * intents handled by this instance also see it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancellation as a special case
		if (intent != null && (_PLAYLIST_MANAGER_PREFERENCES_NAME + ".action.CANCEL").equals(intent.getAction())) {
			// Mark the operation cancelled before cancelling the running steps.
			cancelled = true;
			// Cancel the loader/load operation in progress.
			if (store != null) {
				store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop the service.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
