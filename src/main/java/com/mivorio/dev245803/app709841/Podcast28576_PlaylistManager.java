/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, driven by
 * intents whose action is LOAD, EXPAND, SAVE or CANCEL. Each step writes its progress to the
 * status field and to SharedPreferences through setStatus, so other components can poll it with
 * the static loadStatus and is... helpers. The static currentPlaylist carries results between
 * requests: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file, so EXPAND or
 * SAVE only succeed after a playlist has been loaded or set. Outcomes go out as broadcasts with
 * filename, playlist id or status extras. CANCEL is caught in onStartCommand on the main thread,
 * which flags and cancels the loader or expander the worker may be using.
 */
package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28576_PlaylistManager extends IntentService {
    /**
     * Replaced by each load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader	loader;
    /**
     * Builder from the latest EXPAND request, kept in a field so a CANCEL or onDestroy can reach
     * it while it is running.
     */
    private volatile Playlist.PlaylistBuilder	expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading, and EXPAND
     * checks it before building.
     */
    private volatile boolean					cancelRequested;
    /**
     * Read by broadcastError and by the not-loaded broadcast, so it must be set to the outcome
     * before either is sent.
     */
    private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;

    public Podcast28576_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Podcast28576_PlaylistManager");
    }
    /**
	 * Returns the currently active playlist, which may have been loaded from a file, or
	 * expanded from one that was loaded.
	 *
	 * @return	playlist	reference to the current instance of {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD succeeds, an EXPAND builds a playlist, or setCurrentPlaylist is
		// called.
		return currentPlaylist;
	}
    /**
     * Returns null when the load is cancelled or failed, the file is stale or missing, or
     * reading fails. In each of these cases except cancelled, status is set to say why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the age below is measured from when the request
            // started rather than after the read.
            long currentTimeInMilliseconds = System.currentTimeMillis();
            loader.load(this, filename);

            // If loading was cancelled or failed, there is nothing to read
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Age is the start time minus the file's last-modified time kept by the loader.
            long ageInMilliseconds = currentTimeInMilliseconds - loader.lastModified;
            // With the default maxAge of 86400000 ms (one day), a file modified 25 hours earlier
            // gives an age of 90000000, which is larger, so status is STALE and null is returned.
            // A negative age, a file dated in the future, is also stale, and a maxAge of zero or
            // less turns the age check off.
            if (maxAgeInMilliseconds > 0 &&
                    (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    /**
	 * Get the current status of the playlist manager from the shared preferences.
	 *
	 * @param	contextWrapper	context wrapper by which to access SharedPreferences
	 * @return	status			current status of the playlist manager service
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name and "STATUS" key that setStatus writes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// setStatus only stores name() values.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	/**
	 * Sets the currently active playlist, which may have been loaded from a file, or
	 * expanded from one that was loaded.
	 *
	 * @param	playlist	reference to the current instance of {@link Playlist}
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    /**
	 * Saves a playlist to the specified file.
	 *
	 * @param	playlist	playlist to be saved
	 * @param	filename	name of file to which the playlist will be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist gives ERROR_SAVING; the error broadcast then
		// carries no filename extra when filename is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Update the status and start a new loader.
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces any earlier one, so a CANCEL during saving targets this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
	    try {
			loader.save(this, filename);

			// SAVED and the broadcast are reached only when save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);

			// Broadcast that the playlist has been saved
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistSavedIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", filename);
	        sendBroadcast(playlistSavedIntent);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Sets the current status (both instance and in shared preferences).
	 *
	 * @param	newStatus	status value of {@link #status}
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a loadStatus call made right afterwards from
				// another component sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Broadcast a playlist related error.
	 *
	 * @param	filename		name of the file, if any
	 * @param	playlistId		playlist id, if any
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so callers set the failing status before calling
		// this.
		playlistErrorIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(playlistErrorIntent);
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status, so the answer reflects the last setStatus call, which may come
		// from an earlier request.
		return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
    	// Loading or saving is marked cancelled only when the status is not SAVING, so a save in
    	// progress is left to complete.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Holds the loaded or expanded playlist; it stays null on every failure path.
        Playlist expandedPlaylist = null;

        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");

            // The default maximum age is 86400000 ms, one day.
            long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A missing or empty filename is rejected before any file is opened.
            if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
    		// Cancellation may come from the flag, the loader or the expander; any of them ends
    		// the request with CANCELLED_LOADING even if a playlist was read.
    		if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
            if (loadedPlaylist != null) {
            	expandedPlaylist = loadedPlaylist;
    		}
            else {
                // On a null result, loadPlaylist has already set STALE, NOT_FOUND or
                // ERROR_LOADING, and that status is sent so receivers know why.
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			playlistNotLoadedIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoadedIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistNotLoadedIntent);
            }

            // Broadcast that the playlist has been loaded, if we have one.
            if (expandedPlaylist != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_LOADED");
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The playlist is stored before broadcasting so receivers calling
	            // getCurrentPlaylist see it.
	            setCurrentPlaylist(expandedPlaylist);
	            playlistLoadedIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", filename);
	            sendBroadcast(playlistLoadedIntent);
            }
        }
        else if ("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on whatever a previous LOAD or setCurrentPlaylist left in
			// currentPlaylist.
			Playlist inputPlaylist = Podcast28576_PlaylistManager.getCurrentPlaylist();
			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
            String playlistId = inputPlaylist.id;
            // These four ids name string-array resources read below and passed to addTracks; each
            // defaults to 0 when the extra is absent.
            int filesResourceId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty-string test, so the later savePlaylist call reports
            // ERROR_SAVING for it.
            boolean savePlaylistAfterExpanding = (
            		!"".equals(filename) &&
            		intent.getBooleanExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
    		if  (cancelRequested) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, inputPlaylist.id);
    			return;
    		}
			else if (inputPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
	                expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
	    			if (expander != null) {
	    				String[] fileNames = resources.getStringArray(filesResourceId);
	                    String[] titles = resources.getStringArray(titlesResourceId);
	                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
	                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	                    // The input playlist's folder, cache directory, source URL and note are
	                    // copied so the built playlist keeps them.
	                    expander.folderPath = inputPlaylist.folderPath;
	                    expander.cacheDirectory = inputPlaylist.cacheDirectory;
	                    expander.sourceUrl = inputPlaylist.sourceUrl;
	                    expander.resourceNote = inputPlaylist.resourceNote;
	                    expandedPlaylist = expander
	            		        .addTracks(fileNames, titles, descriptions, trackTypes)
	                    		.build();
					}
				}
			}

			// A cancel that arrived while building is checked before the result is used, and
			// reports CANCELLED_EXPANDING with the playlist id.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
            if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
            }
            else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
            }

            // Broadcast that the playlist has been expanded
            if (expandedPlaylist != null) {
            	Intent playlistExpandedIntent = new Intent();
            	playlistExpandedIntent.setAction("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            	playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// As with loading, the playlist is stored before the broadcast is sent.
            	setCurrentPlaylist(expandedPlaylist);
            	playlistExpandedIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            	sendBroadcast(playlistExpandedIntent);
            }

            // The save runs after the expanded broadcast, so receivers hear of the expansion
            // before PLAYLIST_SAVED or a save error.
            if (savePlaylistAfterExpanding) {
            	savePlaylist(expandedPlaylist, filename);
            }
        }
        else if ("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again; this earlier call makes the status visible before
			// the filename is read.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
        	savePlaylist(Podcast28576_PlaylistManager.getCurrentPlaylist(), filename);
        }
        else if ("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.action.CANCEL".equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so a CANCEL takes effect here at once instead of waiting in the queue.
		if (intent != null && "com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass queues the intent as usual, so a CANCEL also reaches onHandleIntent,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist outlives each service instance and is shared through the static
     * accessors.
     */
    private static Playlist				currentPlaylist;

}
