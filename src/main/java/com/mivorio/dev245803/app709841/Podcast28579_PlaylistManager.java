/*
 * Runs playlist work on a background worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources, and SAVE writes the playlist to a
 * file. A loaded or expanded playlist is kept in the static currentPlaylist, which other
 * components read through getCurrentPlaylist. Each step records a PlaylistStatus both in the
 * status field and in shared preferences, so the static is…/getStatus helpers can see progress
 * without a service instance. Results are sent as broadcasts carrying the file name or playlist
 * id. A CANCEL intent is acted on in onStartCommand, not on the worker thread, so it can stop work
 * already running.
 */
package com.mivorio.dev245803.app709841;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28579_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
     * volatile. Nothing here clears it, so once set, every later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The loader used by the latest load or save. onStartCommand and onDestroy use it to mark the
     * running operation CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and by the static accessors. It is volatile
     * because the worker thread writes it and other threads read it.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Returns the parsed playlist only when the load finished without cancel or failure and the
     * file is young enough. Every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filePath, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            long now = 0;
            try {
                now = System.currentTimeMillis();
                playlistFile.load(this, filePath);
                long fileAge;
                // A cancelled load sets no status here, so the status stays LOADING from
                // onHandleIntent, and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // For example, with the default limit of 86,400,000 ms and a file changed
                    // 90,000,000 ms ago, fileAge exceeds the limit and the result is STALE.
                    fileAge = now - playlistFile.lastModified;
                    // A limit of 0 or below turns off the age check. A negative fileAge, meaning a
                    // modification time in the future, counts as STALE.
                    if (maxPlaylistAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxPlaylistAgeMillis)) {
                        playlist = playlistFile.toPlaylist(this);
                        this.updateStatus(PlaylistStatus.FRESH);
                    } else {
                        this.updateStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-null, non-empty path. Otherwise it reports ERROR_SAVING
     * through an ERROR broadcast and does not touch the file.
     */
    private void savePlaylist(Playlist playlist, String saveFilePath) {
        if (playlist != null && saveFilePath != null && !"".equals(saveFilePath)) {
            this.updateStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile != null) {
                try {
                    playlistFile.save(this, saveFilePath);
                    this.updateStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", saveFilePath);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.updateStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(saveFilePath, null);
                }
            }
        } else {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveFilePath, null);
        }
    }

    /**
     * commit writes the preference synchronously, so the persisted status is current by the time
     * any broadcast sent after this call is received.
     */
    private void updateStatus(PlaylistStatus status) {
        String statusName = null;
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                statusName = status.name();
                editor.putString("STATUS", statusName);
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field into the broadcast, so callers must call updateStatus first.
     * Null arguments are simply left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Reads the status persisted by updateStatus and returns UNKNOWN if none has been stored. A
     * stored name that matches no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        String statusName = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Like the two helpers below, this reads the persisted status on each call, so it reflects the
     * most recent updateStatus from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Podcast28579_PlaylistManager() {
        super(Podcast28579_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL intents are still passed on and queued. onHandleIntent ignores them when they
        // come up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
                this.playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String playlistFilePath = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the age limit is one day (DateUtils.DAY_IN_MILLIS).
                long maxPlaylistAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistFilePath != null && !"".equals(playlistFilePath)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilePath, maxPlaylistAgeMillis);
                    // Cancellation takes priority over any result. A playlist that was loaded but
                    // cancelled is not published.
                    if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilePath, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", playlistFilePath);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", playlistFilePath);
                        sendBroadcast(broadcast);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilePath, null);
                }
            } else if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist newPlaylist = null;
                boolean saveAfterExpand = false;
                // EXPAND works on currentPlaylist, so a LOAD must have succeeded earlier in the
                // same process. Otherwise it reports ERROR_EXPANDING with no playlist id.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int fileArrayResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleArrayResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionArrayResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeArrayResId = intent.getIntExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilePath = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
                    // A missing extra gives a null path, which passes this check. If saving is
                    // requested, savePlaylist then rejects the null path with ERROR_SAVING.
                    if (!"".equals(saveFilePath)) {
                        saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title. The
                            // four extras must name string-array resources, and their arrays are
                            // passed in the same order to addTracks.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(fileArrayResId);
                                String[] titles = resources.getStringArray(titleArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypeArrayResId);
                                Playlist.PlaylistBuilder builder = this.playlistExpander;
                                builder.publishDate = playlist.publishDate;
                                builder.author = playlist.author;
                                builder.sortOrder = playlist.sortOrder;
                                builder.trackCount = playlist.trackCount;
                                newPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs only after the EXPANDED broadcast, so listeners see the
                        // expansion even if saving later fails.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, saveFilePath);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.action.SAVE".equals(action)) {
                // With no playlist loaded, savePlaylist turns this into ERROR_SAVING and sends an
                // ERROR broadcast.
                updateStatus(PlaylistStatus.SAVING);
                String playlistFilePath = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFilePath);
            } else if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

}
