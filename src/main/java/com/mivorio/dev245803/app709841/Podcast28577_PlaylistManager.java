/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks taken from string-array resources, and saving a playlist to a
 * file. Results go out as broadcasts, and the loaded or expanded playlist is kept in a static
 * field that other classes read and write through the static accessors. Each status change is kept
 * in a field and also committed to SharedPreferences, so the static query methods can report
 * progress without a reference to the running service. Cancel requests arrive through
 * onStartCommand on the main thread while onHandleIntent may still be busy, which is why the
 * shared fields are volatile.
 */
package com.mivorio.dev245803.app709841;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time in arrival order, so an EXPAND queued after a LOAD sees the
 * playlist the LOAD stored.
 */
public class Podcast28577_PlaylistManager extends IntentService {
    // Constants
    // Package
    static final String ACTION_LOAD = "com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL = "com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID";
    // Private
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Fields
    // Private
    private static Playlist currentPlaylist;
    /**
     * Set from the main thread by a cancel request and never reset to false in this class, so
     * every later LOAD or EXPAND handled by the same instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker thread and read by onDestroy and sendErrorBroadcast; setStatus keeps
     * this and the stored preference value in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced with a new loader on each load or save, so a cancel only reaches the most recent
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast28577_PlaylistManager() {
		super("Podcast28577_PlaylistManager");
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public void onDestroy() {
        // A save in progress is left to finish; only an unfinished load is marked cancelled when
        // the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the age limit is one day; a value of zero or less turns the age
                // check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and must be reported as cancelled, not as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent2 = new Intent();
                        broadcastIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status was set inside loadPlaylist, so receivers see which case
                        // applied: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent2.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent2);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent2 = new Intent();
                            broadcastIntent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as loadPlaylist left it; no LOADED status is
                            // written.
                            Podcast28577_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Podcast28577_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename still lets the save flag be read, because
                    // !"".equals(null) is true; savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                final String filePaths[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The index, position, shuffle and repeat settings are copied
                                // across so the expanded playlist resumes where the loaded one
                                // stood.
                                expander.currentIndex = playlist.currentIndex;
                                expander.currentPosition = playlist.currentPosition;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked first so a cancel seen before expanding is not broadcast a second
                    // time by the branches below.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported as cancelled above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent2 = new Intent();
                            broadcastIntent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast28577_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent2);
                        }
                        // Runs only after the EXPANDED broadcast, so receivers learn of the
                        // expansion even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast28577_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The current time is read before loading, so age is measured from the start of the load.
     * Example: with the one-day default of 86,400,000 ms, a file last modified 25 hours earlier
     * has an age of 90,000,000 ms, which is over the limit, so the status becomes STALE and null
     * is returned. A negative age, meaning a modification time later than now, also counts as
     * stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.lastModified;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // The playlist file exists, but it is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy will not cancel this
            // loader partway through the write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent2 = new Intent();
                    broadcastIntent2.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every failing path ends here: a null playlist, a null or empty filename, or an
        // IOException from save. Each one sets ERROR_SAVING and sends an error broadcast.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a status read through getStatus right after this call sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, not the field, so it also works while no service instance exists,
     * returning UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager",
                0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Receivers tell the cause apart by the status name, which is read from the field at send
     * time, so setStatus must be called before this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent2 = new Intent();
        broadcastIntent2.setAction(BROADCAST_ERROR);
        broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent2.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent2);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist playlist) {
        Podcast28577_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return Podcast28577_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other query helpers, this reflects the last stored status, which stays in place
     * after the service stops.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
