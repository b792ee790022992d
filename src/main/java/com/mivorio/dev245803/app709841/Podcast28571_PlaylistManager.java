/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome with a broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static getStatus and is... helpers can read progress from any ContextWrapper without a service
 * instance. A loaded or expanded playlist goes into the static currentPlaylist, which EXPAND reads
 * as its input and SAVE writes out, so both need an earlier load or setCurrentPlaylist. CANCEL is
 * acted on in onStartCommand, before queuing, by setting flags that onHandleIntent checks once the
 * work returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast28571_PlaylistManager extends IntentService {
	/**
	 * Key under which setStatus writes, and getStatus reads, the name of the status enum constant.
	 */
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Name of the private preferences file holding the status, so the value outlives this service
	 * instance and can be read statically.
	 */
	private static final String NAME_PREFS_FILE = "com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager";

	// Default maximum age of a saved playlist (one day)
	private static final long DEFAULT_EXPIRY_SECONDS = 86400L;

	// static for the whole application
	private static Playlist currentPlaylist;
	
    // per manager objects
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent reads it after a load and
     * before building an expansion to choose the cancelled outcome.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy set its
     * state to CANCELLED from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder for the current expansion, shared with the main thread like playlistFile so that
     * cancel() can reach it mid-run.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Returns the playlist last set by a successful load, an expansion or setCurrentPlaylist; null
     * until one of these has run.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads without error or cancellation and is young enough. A
     * maxAgeMilliSecs of 0 or less disables the age check. On a loader error the status is
     * ERROR_LOADING; on a cancel it is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;

        // Try to load playlist file
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before the read, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example with the default limit of 86,400,000 ms: a file modified 90,000,000
                    // ms ago fails the check, status becomes STALE and null is returned. A
                    // modification time in the future gives a negative age, which also counts as
                    // stale.
                    long ageMilliSecs = now - playlistFile.lastModified;
                    if ((maxAgeMilliSecs <= 0) ||
                            ((ageMilliSecs >= 0) &&
                                    (ageMilliSecs <= maxAgeMilliSecs)))
                    {
                        // Only the fresh branch converts the file to a Playlist; a stale file is
                        // read but discarded.
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass,
                // which keeps a missing file (NOT_FOUND) apart from an unreadable one
                // (ERROR_LOADING).
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when the key was never written;
     * the stored text must be a PlaylistStatus constant name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(NAME_PREFS_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

    /**
     * Replaces the playlist that EXPAND uses as its input and SAVE writes out.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Succeeds only with a non-null playlist, a non-empty filename and a save that does not throw;
     * it then sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {

            // Issue a "saving" status update
            setStatus(PlaylistStatus.SAVING);

            // Create the playlist file from the playlist
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistFile == null)
                return;

            //		   Try to save the playlist
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast a "playlist saved" message
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the shared error reporting at the end of the method.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it with commit(), which writes synchronously on
     * the calling thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(NAME_PREFS_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status name, so receivers can tell a failure
     * such as NOT_FOUND from CANCELLED_LOADING; the filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String przFilename, String przPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
        if (przFilename != null) {
            intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", przFilename);
        }
        if (przPlaylistId != null) {
            intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", przPlaylistId);
        }
        sendBroadcast (intent);
    }

    /**
     * This helper and the two after it read the persisted status, so they reflect the last
     * setStatus even when called from another component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    public Podcast28571_PlaylistManager() {
        // IntentService uses this name for the worker thread it creates.
        super("Podcast28571_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

	/**
	 * Cancels a load still in progress and any pending or running expansion; while the status is
	 * SAVING the loader is left alone, so a save is not cut short.
	 */
	@Override
	public void onDestroy () {
		// Terminate the load / save if it is in progress
		if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) &&
				(playlistFile.isLoading() || playlistFile.isSaving()))
        {
			playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if ((playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
        {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

    /**
     * Runs on the single worker thread, one intent at a time, so queued LOAD, EXPAND and SAVE
     * requests run in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);

                String przFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86,400 × 1000 = 86,400,000 ms; a caller passing 0 or
                // less turns the age check off in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                           DEFAULT_EXPIRY_SECONDS*1000);

                Playlist loadedPlaylist = null;

                // A missing or empty filename fails at once, with no file access.
                if ((przFilename==null) || "".equals(przFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError (przFilename, null);
                } else
                {
                    loadedPlaylist = loadPlaylist(przFilename, maxAgeMilliSecs);
                    // A cancel from any of three sources (the flag, the loader state or the
                    // builder) is reported as CANCELLED_LOADING instead of loaded or not loaded.
                    if (!cancelled &&
                            ((playlistFile == null) || !playlistFile.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            // Now status message on completion...
                            if (loadedPlaylist != null) {
                                // broadcast the playlist that was loaded
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the loaded playlist as the current playlist
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", przFilename);

                                // currentPlaylist is assigned before the broadcast, so a receiver
                                // that calls getCurrentPlaylist gets the new list.
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // broadcast a "playlist not loaded" message
                            Intent notLoadedIntent = new Intent();
                            // A null result without a cancel covers stale, missing and unreadable
                            // files; the STATUS extra carries the status loadPlaylist recorded.
                            notLoadedIntent.setAction("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notLoadedIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", przFilename);

                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (przFilename, null);
                    }
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // The static field is read once into a local, so the expansion works on one
                // snapshot even if setCurrentPlaylist runs on another thread meanwhile.
                Playlist currentPl = currentPlaylist;

                if (currentPl == null) {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                } else {
                    String currentPlaylistId = currentPl.id;

                    // Get parameters resource IDs
					int rezFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each of these extras holds a string-array resource id and defaults to 0 when
					// absent; the four arrays are passed together to addTracks.
					int rezTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int rezDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int rezTrackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the extra says.
					boolean saveAfterExpanding = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point skips building entirely and reports
                    // the current playlist's id.
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, currentPl.id);
                    } else
                    if (currentPl == null) {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, null);
                    } else {
                        // Get the resources and return if we can't get them
                        Resources res = getResources();
                        if (res == null) {
                        } else {
                            // The builder starts from the current playlist's id and title, and the
                            // lines below copy its description, author, image URL and link, so the
                            // expanded playlist keeps them.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPl.id,
                                                                            currentPl.title);
                            if (playlistExpander == null) {
                            } else {
                                // Get the arrays of resource strings...
                                String[] eachFile = res.getStringArray(rezFilesId);
                                String[] eachTitle = res.getStringArray(rezTitlesId);
                                String[] eachDescription = res.getStringArray(rezDescriptionsId);
                                String[] eachTrackType = res.getStringArray(rezTrackTypeId);

                                playlistExpander.description = currentPl.description;
                                playlistExpander.author = currentPl.author;
                                playlistExpander.imageUrl = currentPl.imageUrl;
                                playlistExpander.link = currentPl.link;

                                // addTracks takes the four resource arrays, then build() produces
                                // the new playlist that replaces currentPlaylist below.
                                expandedPlaylist = playlistExpander.addTracks(eachFile,
                                        eachTitle,
                                        eachDescription,
                                        eachTrackType).build();
                            }
                        }
                    }

					// In this branch CANCELLED_EXPANDING can only have been set by the early
					// cancel check, which has already broadcast, so nothing more is sent.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as cancelled above.
					} else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, currentPlaylistId);
					} else
                    if (expandedPlaylist == null) {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, currentPlaylistId);
                    } else {
                        // Now status message on completion...
						setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // broadcast the playlist that was expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the expanded playlist as the current playlist
                            currentPlaylist = expandedPlaylist;
                            // The broadcast carries only the playlist id; receivers fetch the list
                            // through getCurrentPlaylist.
                            expandedIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(expandedIntent);
                        }

                        // Save playlist after expanding if required
                        if (saveAfterExpanding)
                        {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
					}
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                // The playlist saved is whatever currentPlaylist holds now; if it is null,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation executed by onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind running work.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

            // Terminate the playlist file read / write if it is in progress
            if (playlistFile != null) {
                // onHandleIntent checks playlistFile.isCancelled() after loadPlaylist returns to
                // pick the cancelled outcome.
                playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }

			// Cancel the expansion process if it is in progress
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service also leads to onDestroy, which repeats its own cancel checks.
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Static string defining action to LOAD the playlist
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.action.LOAD";

	// Static string defining action to EXPAND the playlist
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.action.EXPAND";

	// Static string defining action to SAVE the playlist
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.action.SAVE";

	// Static string defining action to CANCEL the loading or expansion of the playlist
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.action.CANCEL";


	// Static string defining extras that can be set in a Playlist Manager Intent
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME";
	/**
	 * FILES, TITLES, DESCRIPTIONS and TRACK_TYPES each carry an int string-array resource id read
	 * by EXPAND.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * EXPAND reads this only when FILENAME is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds; when absent, LOAD uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
