package com.mivorio.dev245803.app709841;

import android.app.IntentService;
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
public class Podcast28570_PlaylistManager extends IntentService {

    /** The most recently loaded, expanded or saved playlist. */
    private static Playlist playlist;

    /** If this object is used to perform some operation, we'll need to clean it up. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /** If this object is used to expand a playlist, we'll need to clean it up. */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /** This flag gets set when a cancel request is received. */
    private volatile boolean cancelled;

    /** Keep track of what we're doing. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Creates the service with the name of its worker thread.
     */
    public Podcast28570_PlaylistManager() {
        super("Podcast28570_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on the worker thread for one intent at a time. Outcomes are reported through
     * broadcasts and the stored status, never through a return value.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Take the appropriate action for the invoking intent.
        final String action;
        String filename;
        String playlistId;

        // IntentService can pass a null intent when the service is restarted; there is nothing to
        // act on then.
        if (intent == null) {
            return;
        }

        action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename fails at once with ERROR_LOADING, and no loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist justLoaded = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load so that a cancel arriving mid-load wins over a playlist
                // that was read anyway.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (justLoaded != null) {
                    onPlaylistLoaded(justLoaded, filename);
                } else {
                    onPlaylistNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works from a snapshot of the shared playlist, so a concurrent setPlaylist does not
            // change this run.
            final Playlist oldPlaylist = playlist;
            Playlist expandedPlaylist = null;
            playlistId = ((oldPlaylist == null) ? null : oldPlaylist.id);
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);    // null playlistId because there's no playlist
            } else {
                // A missing extra leaves 0, which is not a valid resource id, so getStringArray
                // would throw; callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still requests a save, which then reports a saving error.
                final boolean saveAfterExpansion = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // Stored in the field before work starts so onStartCommand and onDestroy
                        // can cancel it.
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesStrs = res.getStringArray(trackTypesResId);

                            // Metadata not taken by the builder's constructor is copied over so
                            // the expanded playlist keeps it.
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            playlistExpander.link = oldPlaylist.link;
                            playlistExpander.author = oldPlaylist.author;

                            expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypesStrs).build();
                        }
                    }
                }

                // Checked after building so a cancel during addTracks or build reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported as cancelled above.
                } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (expandedPlaylist != null) {
                    onPlaylistExpanded(expandedPlaylist, saveAfterExpansion, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Mark the service as cancelled, stop any running work and end the service.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Ends the service, which leads to onDestroy cancelling any loader or expander
                // still running.
                stopSelf();
            }
        }

        // The cancel intent is still queued as usual; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads are cancelled when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist from a file, provided it is not older than the given maximum age.
     *
     * @param filename The name of the file containing the playlist data.
     * @param maxAgeMillisecs The maximum number of milliseconds the file can be old.
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Replaces the field so a later cancel targets this load.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist loaded = null;

        if (playlistLoader != null) {
            try {
                // Taken before reading, so the age covers the time from saving to the start of
                // this read.
                final long timeFileRead = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with the default age of 86400000 ms (one day), a file saved
                    // 90000000 ms earlier is stale. A negative age, meaning the saved time is in
                    // the future, also counts as stale.
                    final long millisecsSinceRead = timeFileRead - playlistLoader.lastModified;
                    // A maximum age of zero or less turns off the age check.
                    if (maxAgeMillisecs > 0 && (millisecsSinceRead < 0 || millisecsSinceRead > maxAgeMillisecs)) {
                        // Too old; report it as stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for stale, missing, failed or cancelled loads; the status set above tells which,
        // and onPlaylistNotLoaded broadcasts it.
        return loaded;
    }

    /**
     * Called when the playlist was loaded.  Stores it statically and sends a broadcast to let
     * anyone with a receiver know it was loaded.
     *
     * @param loaded The playlist that was loaded.
     * @param filename The filename the playlist was loaded from.
     */
    private void onPlaylistLoaded(Playlist loaded, String filename) {
        if (loaded != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers calling getPlaylist see the new playlist.
            setPlaylist(loaded);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(localIntent);
        }
    }

    /**
     * Called when the playlist was unable to be loaded.  Sends a broadcast to let anyone with
     * a receiver know it didn't work.
     *
     * @param filename The filename that did not load.
     */
    private void onPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason (for example STALE or NOT_FOUND) so receivers can tell the failures
        // apart.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(localIntent);
    }

    /**
     * Gets the playlist that was most recently loaded or expanded.
     *
     * @return The playlist that was most recently loaded or expanded.
     */
    static Playlist getPlaylist() {
        // Static, so the playlist is shared by every service instance and is kept after the
        // service stops while the process lives.
        return playlist;
    }

    /**
     * Sets the new playlist (i.e. from loading).
     */
    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param playlist The playlist to save.
     * @param filename The file to save it to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails with ERROR_SAVING without touching the
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy does not cancel it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * If a playlist was just expanded, this method notifies others about it and stores it
     * statically for use with synchronous operations.
     *
     * @param expanded The expanded playlist.
     * @param shouldSave Flag indicating whether to save the playlist.
     * @param filename The filename to save the playlist to (only applicable if shouldSave is true).
     */
    private void onPlaylistExpanded(Playlist expanded, boolean shouldSave, String filename) {
        // Let everyone know it's expanded.
        setStatus(PlaylistStatus.EXPANDED);
        if (expanded != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers read the expanded playlist.
            setPlaylist(expanded);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            sendBroadcast(localIntent);
        }

        // If it should be saved, save it.
        if (shouldSave) {
            savePlaylist(expanded, filename);
        }
    }

    /**
     * Sets the status both in memory and in the preferences.
     *
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds this instance's broadcasts, and the preference lets the static getters
        // read the status from other components.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast whenever there's been an error.
     *
     * @param filename An optional filename related to the error.
     * @param playlistId An optional playlist id related to the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(localIntent);
    }

    /**
     * Get the current status of the playlist manager.
     *
     * @param context The context for getting the preferences.
     * @return The playlist manager's status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws for a name that is not a constant, so renaming a PlaylistStatus
            // constant breaks reading values already stored.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns a value indicating whether the playlist is currently being expanded.
     *
     * @param context The context for getting the preferences.
     * @return true if playlist is being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so the result reflects the last status written, even from a
        // service that has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a value indicating whether the playlist is currently loading or being expanded.
     *
     * @param context The context for getting the preferences.
     * @return true if playlist is currently loading or being expanded, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a value indicating whether the playlist is currently saving or being expanded.
     *
     * @param context The context for getting the preferences.
     * @return true if playlist is currently saving or being expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

//===================================================================================================
// Actions
//===================================================================================================

    /** Action to load the playlist (in a separate thread) **/
    static final String ACTION_LOAD = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.action.LOAD";

    /** Action to expand the current playlist so all items are shown (in a separate thread) **/
    static final String ACTION_EXPAND = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.action.EXPAND";

    /** Action to save the current playlist (in a separate thread) **/
    static final String ACTION_SAVE = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.action.SAVE";

    /** Action to cancel a load or expand **/
    static final String ACTION_CANCEL = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.action.CANCEL";

//===================================================================================================
// Broadcast Filter Actions
//===================================================================================================

    /** Broadcast message indicating that the playlist was loaded. **/
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast message indicating that the playlist was not loaded. **/
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast message indicating that the playlist was saved. **/
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast message indicating that the playlist was expanded. **/
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast message indicating that an error occurred. **/
    static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.ERROR";

//===================================================================================================
// Extra Names
//===================================================================================================

    /** The status of the playlist when a broadcast was sent (i.e. for errors) **/
    static final String EXTRA_STATUS = "com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS";

    /** The filename for loading or saving playlists **/
    static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME";

    /** The id of the playlist a broadcast refers to **/
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID";

    /** The extra used for passing the maximum age of loaded playlist files (in milliseconds) **/
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras for expanding a playlist

    /** The string array resource id to use for the files. **/
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID";

    /** The string array resource id to use for the titles. **/
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID";

    /** The string array resource id to use for the descriptions. **/
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The string array resource id to use for the track types. **/
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The boolean value that determines whether the playlist should be saved after expansion. **/
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

//===================================================================================================
// Preferences
//===================================================================================================

    /** The name of the preferences storing the status of the manager. **/
    private static final String PREFS_FILENAME = "com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager";

    /** The key to access the status. **/
    private static final String PREFS_STATUS = "STATUS";
}
