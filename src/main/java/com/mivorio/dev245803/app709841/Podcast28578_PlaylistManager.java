/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports outcomes through broadcasts. onHandleIntent dispatches LOAD, EXPAND and
 * SAVE to loadPlaylist, a PlaylistBuilder run and savePlaylist. A loaded or expanded playlist
 * becomes the process-wide currentPlaylist, which EXPAND and SAVE then read, so a LOAD or
 * setCurrentPlaylist must come first. Each step records a PlaylistStatus through writeStatus, both
 * in a volatile field and in SharedPreferences, so the static is* helpers can query progress from
 * other components. CANCEL is acted on in onStartCommand, on the main thread, by flagging the
 * loader or builder in flight.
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

public class Podcast28578_PlaylistManager extends IntentService {

    /**
     * Set on the worker thread and read by onStartCommand and onDestroy on the main thread, hence
     * volatile; holds the loader for the current load or the saver for the current save, and keeps
     * pointing at the last one afterwards.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Last status written by writeStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * copy it into their STATUS extra, so it must be written before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so once set it affects every later
     * LOAD and EXPAND handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared with other code in the process
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast28578_PlaylistManager() {
        super("Podcast28578_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only for a successful, uncancelled load of a young enough file; every
     * other path returns null and leaves the reason in status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String file, long acceptAge) {
        Playlist playlist = null;
        long currentTime;
        long age;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                currentTime = System.currentTimeMillis();
                fileTask.load(this, file);
                // If the loader is cancelled, status stays as the caller set it (LOADING); if it
                // reports an error, status becomes ERROR_LOADING. Either way null is returned.
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    age = currentTime - fileTask.lastModified;
                    // A non-positive acceptAge turns the age check off. Example: with the default
                    // 86400000 ms and a file modified 25 hours (90000000 ms) ago, age exceeds
                    // acceptAge, so the file is reported STALE and not converted; a modification
                    // time in the future gives a negative age and is also STALE.
                    if (acceptAge > 0 && (age < 0 || age > acceptAge))
                        writeStatus(PlaylistStatus.STALE);
                    else {
                        playlist = fileTask.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (!fileTask.isCancelled()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by writeStatus, so any component can check progress without a
     * reference to the service; the preferences name and the STATUS key must match those in
     * writeStatus. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist; on success writes SAVED and sends
     * PLAYLIST_SAVED with the file name. A null playlist, a null or empty file name, or an
     * IOException leaves ok false and ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String file) {
        Intent intent;
        boolean ok = false;
        if (playlist != null && file != null && !"".equals(file)) {
            writeStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, file);
                    ok = true;
                    writeStatus(PlaylistStatus.SAVED);
                    intent = new Intent();
                    intent.setAction("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", file);
                    sendBroadcast(intent);
                } catch (IOException fe) {
                    fe.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!ok) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * Updates the in-memory field first, then persists the same name; commit writes synchronously,
     * so a readStatus call made after this returns sees the new value.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status field, so callers write the specific
     * failure or cancel status just before calling it; file and id are added only when non-null.
     */
    private void broadcastError(String file, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
        if (file != null)
            intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", file);
        if (id != null)
            intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they reflect the last write from any service
     * instance, including one that has since stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save whose status is SAVING is left to finish; any other load or save still running
        // has its loader marked CANCELLED, and a running or pending builder is cancelled.
        if (status != PlaylistStatus.SAVING &&
                fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
            fileTask.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean ok;
        String action;
        String file;
        String id;
        Playlist playlist;
        Intent intent2;
        int basePlaylistFilesResId;
        int basePlaylistTitlesResId;
        int basePlaylistDescriptionsResId;
        int basePlaylistTrackTypesResId;
        boolean saveAfterExpanding;
        Resources resources;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                file = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
                // Maximum accepted file age; defaults to 86400000 ms, which is 24 hours.
                long acceptAge = intent.getLongExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (file != null && !"".equals(file)) {
                    playlist = loadPlaylist(file, acceptAge);

                    // A cancel may arrive from onStartCommand during the load, so the flag, the
                    // loader and any builder left from an earlier EXPAND are all checked; if any
                    // is cancelled the result is discarded and CANCELLED_LOADING is reported
                    // instead.
                    if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
                        if (playlist != null) {
                            intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces the shared playlist;
                            // every failure leaves the previous one in place.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", file);
                            sendBroadcast(intent2);
                        } else {
                            intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intent2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", file);
                            sendBroadcast(intent2);
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if ("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);

                ok = false;

                // EXPAND builds on the playlist set by an earlier LOAD or by setCurrentPlaylist;
                // without one it ends in ERROR_EXPANDING with no id in the broadcast.
                Playlist base = getCurrentPlaylist();
                if (base != null) {
                    id = base.id;
                    basePlaylistFilesResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", 0);
                    basePlaylistTitlesResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", 0);
                    basePlaylistDescriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    basePlaylistTrackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // A null FILENAME is not equal to the empty string, so the flag below then
                    // depends only on the extra, and the later savePlaylist with a null file
                    // reports ERROR_SAVING.
                    file = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
                    // check the save-after-expansion flag
                    saveAfterExpanding =
                            !"".equals(file)
                                    && intent.getBooleanExtra(
                                    "com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    ok = false;
                    playlist = null;

                    // A cancel received before the build starts skips the build; the
                    // CANCELLED_EXPANDING status written here is what the check after the build
                    // uses to avoid reporting a second time.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    } else if (base != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder takes the base playlist's id and title here and its
                            // description, image URL, author and link below; tracks are then added
                            // from the four resource string arrays.
                            expandTask = new Playlist.PlaylistBuilder(base.id, base.title);
                            if (expandTask != null) {
                                files = resources.getStringArray(basePlaylistFilesResId);
                                titles = resources.getStringArray(basePlaylistTitlesResId);
                                descriptions = resources.getStringArray(basePlaylistDescriptionsResId);
                                trackTypes = resources.getStringArray(basePlaylistTrackTypesResId);
                                expandTask.description = base.description;
                                expandTask.imageUrl = base.imageUrl;
                                expandTask.author = base.author;
                                expandTask.link = base.link;

                                playlist = expandTask
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                                if (playlist != null) {
                                    ok = true;
                                }
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported as cancelled above.
                    } else if (expandTask != null && expandTask.isCancelled()) {
                        // The builder can be cancelled from onStartCommand while build runs; that
                        // check comes before ok, so a playlist built during a cancel is discarded.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (ok) {
                        writeStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // is sent, so a receiver calling getCurrentPlaylist finds it.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent2);
                        }
                        // Saving starts only after EXPANDED has been written and broadcast, so
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, file);
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always saves the shared playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL takes effect while an earlier intent is still being handled instead of waiting its
     * turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        // A CANCEL intent is still passed on and queued, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
