/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads and per-track actions
 * through two bound services: an audio player service and an audio cache service. The playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by a
 * separate playlist manager service that reports back through broadcasts. onStart binds both
 * services and registers four broadcast receivers, and onStop saves the playlist, cancels the
 * cache-status task and undoes every binding and registration. Context-menu actions carry the
 * track position as the menu item id and pick the action by group id. The track-info dialog
 * fetches metadata in background tasks whose results are posted back to the main thread through
 * handler.
 */
package com.mivorio.dev245803.app709841;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast28577
extends MivorioActivity
implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Gates the download and download-and-play context entries; being static, its value is shared
     * by every instance of this activity.
     */
    private static boolean showDownloadOptions = false;
    /**
     * The list on screen; it may be replaced by the audio service's own instance when both
     * describe the same playlist, or by a freshly loaded or expanded one from the playlist
     * manager.
     */
    private Playlist playlist;

    private DataStore cacheSnapshot;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * cacheBound becomes true in the connection callback, while cacheBinding is set as soon as
     * bindService is called, so a second onStart does not bind again before the callback arrives;
     * onStop resets both.
     */
    private boolean cacheBound;

    private boolean cacheBinding;

    /**
     * Live reference taken from the cache service's binder; it is null until the connection
     * callback runs, so every use checks it first.
     */
    private AudioCacheService audioCacheService;

    /**
     * The broadcast receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a non-null field means the receiver is registered.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds only the most recently started status task, which onStop cancels.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * True when the playlist comes from the playlist manager instead of being built from resource
     * arrays; it is kept across rotation through the saved-instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as both the playlist and the audio service are ready;
     * refreshPlaylistView and the audio service connection each check it and clear it.
     */
    private boolean pendingPlay;

    /**
     * Opens the episode screen for the tapped row. The intent carries only the index, so the
     * playlist itself is handed over through the manager's static setter first. CLEAR_TOP reuses
     * an episode activity already on the back stack, and the launch is wrapped in an
     * ActivityLaunchAction passed to AdLoader. Negative positions, such as
     * RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast28577_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast28577_PlaylistManager.setPlaylist(playlist);
            AdLoader.load(this, new ActivityLaunchAction(this, intent));
        }
    }
    /**
     * Builds the per-track context menu. Each entry uses the track position as its item id and a
     * group id naming the action (11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share), which
     * onContextItemSelected switches on. Remote items that are not yet downloaded get entries
     * driven by their cache state, and all other items get playback entries. Every entry except
     * share needs the cache service to be bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote branch: a remote, non-local item whose download has not finished; its
                // entries depend on the cache state the cache service reports for its uri.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isDownloaded(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheState downloadState = audioCacheService.getType(item.uri);
                        // Example: a STOPPED or PAUSED entry can be downloaded, while a QUEUED one
                        // cannot because it is already waiting. A STREAMING entry gets only the
                        // plain download entry, because download-and-play is skipped while the
                        // track is streaming.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = audioCacheService.getType(item.uri);
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing, so a QUEUED track can still be streamed.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // A row is active only when this playlist is the one loaded in the player and
                    // the playlist's current index is this row; pause, stop and the live-position
                    // rewind depend on it.
                    boolean playlistIsActive = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean itemIsActive = playlistIsActive && playlist.isCurrentIndex(position);
                    if (itemIsActive && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // For the active track, rewind depends on the player's live position. For any
                    // other track it depends on the resume position the cache service stores per
                    // uri, so a partly heard episode can be reset to its start.
                    if (itemIsActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getInt(item.uri) > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local or downloaded items. Unlike the remote branch, the pause and stop
                    // entries here follow the playlist's own recorded playbackState instead of
                    // querying the player.
                    boolean playlistIsActive = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean itemIsActive = playlistIsActive && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState trackState = playlist.playbackState;
                    // Play is offered on every non-active row, and on the active row unless it is
                    // Playing. Example: an active row in Paused state shows play and stop but not
                    // pause, since pause needs Playing or Preparing and stop needs anything other
                    // than Stopped.
                    if (!itemIsActive || (trackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (itemIsActive) {
                        if (trackState == AudioService.PlaybackState.Playing || trackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (trackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekSeconds = audioCacheService.getInt(item.uri);
                        if (seekSeconds > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for tracks whose download the cache service reports
                    // as finished.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service; it is gated only by shareEnabled.
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 marks the id as not yet resolved; onCreate fills it in, and share messages pass it to
     * AppIdResolver.getAppName when they fall back to naming the app.
     */
    int themeId = -1;

    /**
     * Builds the share text for a track: the title, then an optional parenthesised list of artist,
     * album and formatted date, then the uri, all wrapped in the listening_to string. Example:
     * title "Intro", artist "Ann", album "Live" and no date give "Intro (Ann, Live) " followed by
     * the uri. Without a title the uri alone is used, and a null item or an empty uri leaves an
     * empty label inside the format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null && item.title != null && item.title.length() > 0) {
            label = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                label += " (";
                if (hasArtist) {
                    label += artist;
                    if (hasAlbum) {
                        label += ", " + album;
                    }
                    // The raw date text is parsed by DateParser and rendered by DateUtils as a
                    // date with an abbreviated month.
                    if (hasYear) {
                        long date = DateParser.parse(year).getTime();
                        label += ", " + DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasAlbum) {
                    label += album;
                    if (hasYear) {
                        long date = DateParser.parse(year).getTime();
                        label += ", " + DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasYear) {
                    long date = DateParser.parse(year).getTime();
                    label += DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                }
                label += ")";
            }
            // label holds at least the title at this point, so a space always separates it from
            // the uri.
            if (label.length() > 0) {
                label += " ";
            }
            label += item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            label = item.uri;
        } else {
            label = "";
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once the external-storage write
     * permission is held. type (1 to 3) doubles as the permission request code, and type and
     * trackIndex are parked in pendingPermissionType and pendingTrackId so
     * onRequestPermissionsResult can finish the action after the system prompt. When the system
     * asks for a rationale, an explanation dialog comes first and only its OK button makes the
     * request. Every path that ends the flow resets both pending fields to -1.
     */
    private void startSaveWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackId = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored type as request code;
                                // cancel or any other button abandons the flow and clears the
                                // parked request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast28577.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else  {
            // Permission has already been granted
            switch (type) {
                // Maps the internal type constant to the RingtoneManager type; an unknown type
                // sets nothing and only clears the pending state.
                case RINGTONE_TYPE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackId = -1;
        }
    }



    /**
     * Background pass that reconciles the cache service's per-uri entries with the playlist and
     * the player. For each item it may clear the downloaded flag, start a queued download when
     * auto-download is on, reset stale PLAYING or STREAMING entries to STOPPED, and copy the
     * player's state onto the current item. It returns whether any entry was written, and
     * onPostExecute then redraws the list. The loop checks isCancelled on each step so that onStop
     * can end it early.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        public CacheStatusTask() {
            super();
        }

        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // The auto-delete preference decides whether downloaded entries are checked
                // against the files on disk.
                boolean verifyFiles = CachePrefs.isAutoDelete();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if (audioService != null) {

                    boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsActive = item.isSameAs(currentItem);
                            if (audioCacheService.contains(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // isCached is true only when the preference is on and the file
                                    // exists; otherwise the entry is written back as not
                                    // downloaded. Example: with the preference on and the cached
                                    // file removed from storage, the row loses its downloaded
                                    // mark.
                                    boolean isCached = verifyFiles && isCachedFile(key);
                                    if (!isCached) {
                                        audioCacheService.putBoolean(key, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are started here only for remote, non-live
                                // tracks, using the same flags as context group 12, so no autoplay
                                // follows.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsActive || !itemIsActive)) {
                                    // A PLAYING or STREAMING mark belongs only to the player's
                                    // current item of this playlist; any other entry carrying one
                                    // is reset so the list stops showing it as active.
                                    audioCacheService.setType(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is copied from the player: playing becomes
                            // STREAMING or PLAYING, paused becomes PAUSED, and a stopped player
                            // leaves the entry unchanged.
                            if (playlistIsActive && itemIsActive) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setType(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setType(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setType(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file check runs, and play states are left
                    // as they are.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (audioCacheService.contains(key) && audioCacheService.getItem(key).downloaded) {
                                boolean isCached = verifyFiles && isCachedFile(key);
                                if (!isCached) {
                                    audioCacheService.putBoolean(key, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        protected void onCancelled() {
        }
        /**
         * Runs on the main thread; the list is redrawn only when something changed, the task was
         * not cancelled and the recycler view exists.
         */
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. staleTimeMillis travels
     * as the maximum-age extra; the 86400000 passed by callers is 24 × 60 × 60 × 1000 ms. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long staleTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.action.LOAD", null, this, Podcast28577_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28577_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTimeMillis);
        startService(intent);
    }

    /**
     * Track-info callbacks call this, so the dialog work is posted to handler and runs on the main
     * thread. The task and pending item are cleared first, so a later cancel of the progress
     * dialog finds no task to cancel. The scroll offset is reset so a new description opens at its
     * top.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    applyShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog renders. With stream info, the title gets
     * the current song after a blank line, and the stream section lists status, listeners, peak,
     * maximum and bitrate on five lines; without it the stream section is empty and therefore
     * hidden. Artist, album and year are always cleared here, so their sections are hidden too.
     */
    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        // The empty case is detected by reference comparison with ShoutcastInfo.empty() as well as
        // by null.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String title = "";
            if (info.getSongTitle().length() > 0) {
                title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                title = item.title;
            }
            trackInfoTitle = title;

            String shoutcast = "";
            // A status of 0 is shown as offline and any other value as online.
            shoutcast += (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;

    }

    /**
     * When the cache service connects, it is asked to load this screen's cache file and is given
     * to the adapter as its data store so rows can show download states, and a status task then
     * reconciles the entries. A LOADED broadcast for the same file reruns that task. On disconnect
     * the data store is detached from the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Podcast28577_cache.dat");
            // The player's cache flag is turned on only when the player's current playlist is this
            // one.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataStore(audioCacheService);
            }
            startCacheStatusTask();
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataStore((DataStore) null);
            }
        }
    };



    /**
     * Each call starts a fresh task and overwrites the field, so onStop cancels only the most
     * recent one. Both service connections and the cache LOADED broadcast call it.
     */
    void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static MivorioActivity.NavigationChecker activityHelper = new MivorioActivity.NavigationChecker();

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static NavigationChecker under the key
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28577_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Sets up the list, restores what onSaveInstanceState stored, then obtains the playlist. If
     * the playlist manager is already busy, the screen waits for its broadcast; otherwise an
     * expandable playlist is requested from the manager and a fixed one is built at once from the
     * resource arrays. Audio output is tied to the music stream so the hardware volume keys adjust
     * playback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28577_activity_title);
        // The recycler view and its layout manager must exist before refreshPlaylistView runs
        // below, since it installs the adapter and restores the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppIdResolver.resolve(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was open at save time; it is used
            // below to choose the playlist's maximum age.
            gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is pushed back into the title view right away.
                setStatusText(statusText);
            }
            // Lets onCreateOptionsMenu show the refresh spinner once the menu exists again.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        pendingPlay = false;
        // While the manager is loading or expanding, no new request is sent; its result will
        // arrive through PlaylistManagerReceiver, and only the spinner is restored.
        if (!Podcast28577_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28577_track_types, R.array.Podcast28577_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // reload immediately when track info is being shown, otherwise accept a day-old playlist
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays (files, titles, descriptions, types) and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast28577/podcast_playlist_709841_245803_28577";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast28577_track_files,
                        R.array.Podcast28577_track_titles, R.array.Podcast28577_track_descriptions,
                        R.array.Podcast28577_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28577_Episode";
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start with the manager busy there is no bundle to restore the
                // expandable flag from, so it is computed here and copied into needsRefreshAction
                // as well.
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28577_track_types, R.array.Podcast28577_track_files);
            }
            if (Podcast28577_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // screenRotation keeps -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Player service reference taken from the binder in audioServiceConnection and cleared in
     * onDestroy; null while no connection has been made.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;

    /**
     * audioServiceBinding covers the gap between bindService and the connection callback, so
     * bindAudioService does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBinding;
    /**
     * On connect, a player with no tracks is handed this playlist; a player already holding the
     * same playlist has its instance adopted here, so the current index and playback state in the
     * list match the player. playerType 2 and the cache flag are set in both cases, while a
     * different playlist in the player is not touched. The options menu is then rebuilt so
     * goto_current_track reflects the player.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                startCacheStatusTask();
                // A play request deferred until the service was ready starts at the first track.
                if (pendingPlay) {
                    playTrackAt(0);
                    pendingPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
        }
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };


    /**
     * One Toast is reused across calls, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Applies the mode to the player and to the local playlist, then stores its name under
     * REPEAT_MODE in a private preferences file; commit writes synchronously. A null or empty
     * message skips the toast, which is how the options-menu repeat entries use it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }



 
    private int flagA = -536870913;
    private int flagB = -536870913;

    /**
     * Preference key for the persisted repeat mode; the value is the enum constant's name().
     */
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * True when the cache service maps the key to a local path that exists on disk; false for a
     * null or empty key or while the cache service is unbound.
     */
    private boolean isCachedFile(String key) {
        if (audioCacheService != null && key != null && key.length() > 0) {
            String localPath = audioCacheService.resolvePath(key);
            File file = new File(localPath);
            if (file != null && file.exists()) {
                return true;
            }
        }
        return false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // the configured shuffle mode is always sequential, so the fallbacks below are never reached
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Gate the ringtone, notification, alarm and share actions in the context handlers; all start
     * false.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareEnabled = false;

    private boolean shareMenuShown = false;

    /**
     * Parked request for the permission flows, with -1 in both meaning nothing is pending. The
     * type constants 1 to 3 also serve as permission request codes.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackId = -1;
    private final static int RINGTONE_TYPE = 1;
    private final static int NOTIFICATION_TYPE = 2;
    private final static int ALARM_TYPE = 3;

    private boolean timeBlinkVisible = false;

    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink; nothing happens until that view has been looked up.
     */
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (timeBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

    /**
     * Copies the player position into the seek bar and time label, then reschedules itself one
     * second later while the player is playing, so it stops on its own once playback stops. A
     * position of -1 goes to the seek bar unchanged while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Replaces the refresh action with a progress view. If the menu does not exist yet,
     * refreshInProgress remembers the request for onCreateOptionsMenu to replay, and the flag is
     * cleared once the spinner is actually shown.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any remembered spinner request; called when
     * expansion ends or fails and from onStop.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * refreshMenuItem is set only when the menu keeps the refresh action, that is when
     * needsRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needsRefreshAction;

    /**
     * Parks the type and track like the storage flow, then explains why the write-settings
     * permission is needed. That permission is granted in the system settings screen, so OK opens
     * it for this package with request code 50, and onActivityResult resumes with
     * startSaveWithPermission if it was granted.
     */
    private void startWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackId = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // send user to Settings screen to grant permission
                                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(android.net.Uri.parse("package:com.mivorio.dev245803.app709841"));
                                    startActivityForResult(intent, 50);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackId = -1;
                        }
                    });

    }
    

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument; a back
     * press or outside touch fires the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is ignored and the
     * permission is checked again; if it is now granted and a track is still parked, the
     * storage-permission step runs next, otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackId != -1) {
                    startSaveWithPermission(pendingPermissionType, pendingTrackId);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True whenever this playlist is the one loaded in the player, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it to
     * the JSON file afterwards. An empty playlist carrying this screen's folder and modes is set
     * on the manager first, and the resource ids travel as extras. The spinner stays until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28577_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast28577/podcast_playlist_709841_245803_28577";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28577_Episode";
        Podcast28577_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28577_track_files);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28577_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28577_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28577_track_types);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28577_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Installs the adapter on the first call; later calls swap the playlist and, when connected,
     * the cache data store into the existing adapter. It then scrolls to the row savePlaybackState
     * stored, or row 0. A deferred play request starts track 0 only if the player is stopped or
     * paused on a different playlist, because && binds tighter than ||; a player paused on this
     * playlist is not restarted, and the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28577);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                    if (audioCacheService != null) {
                        ((PlaylistAdapter)adapter).setDataStore(audioCacheService);
                    }
                }
            }

            SharedPreferences sharedP = getPreferences(Context.MODE_PRIVATE);
            if (sharedP != null) {
                int listIndex = sharedP.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlay && playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive ) {
                    playTrackAt(0);
                }
                pendingPlay = false;
            }
        }
    }

    /**
     * Last text shown in the title view; onSaveInstanceState stores it and onCreate reapplies it.
     */
    private String statusText;

    /**
     * The title view is looked up lazily, and again after onStop or playTrackAt drop the cached
     * reference.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }


    /**
     * Settings.System.canWrite exists only from API 23; earlier versions grant the permission at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >=23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences; NO_POSITION, when no row is fully visible, is stored
     * as 0. onPause and the refresh action call it so refreshPlaylistView can restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // remember position in the list
            SharedPreferences sharedP = getPreferences(Context.MODE_PRIVATE);
            if (sharedP != null) {
                SharedPreferences.Editor editor = sharedP.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Activity methods
    @Override
    public void onClick(View view) {
        // Handles the player controls. Play hands this playlist to the player and starts it at the
        // playlist's current index, while pause and stop only send the service actions. Prev and
        // next go through the player only when it holds this playlist, and report
        // error_no_playlist when there is no playlist at all.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is used when there is no playlist.
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // playlist isnt playing -- manually change local index instead
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleMsg = "";
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMsg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMsg = getString(R.string.audio_shuffle_is_off);
                }
            } else  if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Hands one track to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type. It refuses with a toast when external storage is not mounted, the
     * playlist or item is missing, the track is a live stream, or a ringtone is requested on a
     * device whose phone type is NONE.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean onWifi = false;
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            // onWifi is true when TelephonyManager reports no phone radio; only
                            // ringtones are refused then, while notification and alarm sounds
                            // still go through.
                            onWifi = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (onWifi && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name used in the error toasts; any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, and
     * clears retainingInstance, which onRetainCustomNonConfigurationInstance sets during a
     * configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    private boolean retainingInstance;
    /**
     * When the screen returns with an expandable playlist, ads are refreshed and the manager is
     * asked again: an EXPANDED status triggers a new expansion, and a SAVED status reloads the
     * file with a one-day maximum age. Any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Podcast28577_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int screenRotation = -1;

    /**
     * The request code is the type constant that startSaveWithPermission passed to
     * requestPermissions, so it selects which sound to set, and the track comes from
     * pendingTrackId. An empty grantResults array counts as denied. The pending fields are cleared
     * in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackId = -1;
    }
 

    private int toolbarSwatch;
    @Override
    protected void onToolbarSwatchReady(int bgColorFromSwatch, int fgColorFromSwatch) {
        // A -1 background colour keeps the previous swatch.
        if (bgColorFromSwatch != -1) {
            toolbarSwatch = bgColorFromSwatch;
        }
    }

    /**
     * Overwritten in each onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onUserLeaveHint() {
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action stays only when shareMenuShown and is then shown as an always-visible
        // icon. The refresh action stays only while needsRefreshAction holds, and a spinner
        // request made before the menu existed is replayed here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * The item id is the track position set when the context menu was built, and the group id
     * selects the action. Every handled group returns true even when its guard stops it, so only
     * unknown groups, or an id of -1, reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound: with
                // write-settings permission the storage-permission step runs directly, otherwise
                // the user is first sent to the system settings screen.
                case 1:
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(RINGTONE_TYPE, trackIndex);
                        } else {
                            startWriteSettingsPermission(RINGTONE_TYPE, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(NOTIFICATION_TYPE, trackIndex);
                        } else {
                            startWriteSettingsPermission(NOTIFICATION_TYPE, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(ALARM_TYPE, trackIndex);
                        } else {
                            startWriteSettingsPermission(ALARM_TYPE, trackIndex);
                        }
                    }
                    result = true;
                    break;
                // The share text comes from buildTrackLabel, falling back to a message naming the
                // app when it is empty.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {

                                String msg = buildTrackLabel(item2);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppIdResolver.getAppName(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                // Group 6 shows the track-info progress dialog; onPrepareDialog reads
                // pendingTrackItem and starts the matching metadata task.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            item2.trackType.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                // Download and play. With the cache service bound the call is direct; otherwise
                // the service is started with a DOWNLOAD intent carrying AUTOPLAY, and
                // AudioCacheServiceReceiver starts playback when the DOWNLOADED or
                // ALREADY_IN_CACHE broadcast carries that flag.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        }
                    }
                    result = true;
                    break;
                // Same as group 11 but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancel needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    result = true;
                    break;
                // Play (15) and stream (14) both call playTrackAt with the row's index.
                case 15:
                    playTrackAt(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 14:
                    playTrackAt(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                // Pause, stop and rewind act on the player only when this row is the current track
                // of this playlist inside the player.
                case 16: {
                    boolean subResult = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                subResult = true;
                            }
                        }
                        if (subResult) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                }
                case 17: {
                    boolean subResult = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                subResult = true;
                            }
                        }
                        if (subResult) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                }
                // Rewind sets the stored resume position to 0 so the next play starts from the
                // beginning; for the current track the player also seeks to 0. For other tracks
                // only the stored position changes, which needs the cache service, and the list is
                // redrawn whenever something was reset.
                case 18: {
                    boolean subResult = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                subResult = true;
                            }
                        }
                        if (subResult) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                            subResult = true;
                        }
                        if (subResult) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Delete goes straight to the cache service when bound, otherwise through a DELETE
                // intent; the DELETED broadcast then shows a toast.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }
    /**
     * Handles the toolbar actions. Ids left with result false, including the two shuffle entries,
     * are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        String msg;
        switch (itemId) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;

            // When the player is active, the share text uses its now-playing text, skipping the
            // no_track placeholder, plus the current item's uri; otherwise it labels this
            // playlist's current item. An empty result falls back to naming the app.
            case R.id.share:
                msg = "";
                String trackName = null;
                if (audioService != null && audioService.isActive()) {
                    trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppIdResolver.getAppName(this, themeId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            // The list position is saved first so the refreshed list reopens at the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            // The repeat entries change the mode without a toast and need a playlist; without one
            // they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Opens the episode screen for the player's current track, but only when the player
            // holds this playlist and it has a current index; otherwise a toast says there is
            // none.
            case R.id.goto_current_track:
                boolean shown = false;
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrent && index != -1) {
                        Intent newIntent = new Intent(this, Podcast28577_Episode.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.putExtra("TRACK_INDEX", index);
                        Podcast28577_PlaylistManager.setPlaylist(playlist);
                        startActivity(newIntent);
                        shown = true;
                    }
                }
                if (!shown) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and the player reference;
     * the service binding itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * goto_current_track is visible only when the player holds this playlist and it has a current
     * index, the same test onOptionsItemSelected uses; supportInvalidateOptionsMenu calls
     * elsewhere rerun this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                currentTrackItem.setVisible(isCurrent && index != -1);
            } else {
                currentTrackItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }




    /**
     * Moves the playlist to trackIndex, hands the playlist to the player and starts it at that
     * index, adding the stored resume position as SEEK_TO when the cache service returns a value
     * of 0 or more. The item is looked up through the adapter, so nothing plays before the adapter
     * exists or without a player reference. If the bound flag has been cleared, the same play
     * intent is used to bind again.
     */
    void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seek = audioCacheService.getInt(trackItem.uri);
                if (seek >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seek);
                }
            }
            startService(intent);
            // Dropping the cached title view makes setStatusText look it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }




 
    /**
     * Creates the two managed dialogs. The track-info layout is inflated once and kept in
     * trackInfoView, which onPrepareDialog fills on each showing. OK and cancel both clear
     * showingTrackInfo, the flag onSaveInstanceState stores with the instance state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the metadata task and removes the dialog
                // so it is rebuilt next time; with no task running nothing is removed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private View trackInfoView;
    /**
     * Scroll offset of the description, saved on rotation and reapplied after layout.
     */
    int trackInfoScrollY;

    /**
     * Ids for showDialog and removeDialog: the progress dialog is shown while metadata loads, the
     * info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * Texts rendered by onPrepareDialog, where null or empty hides the matching section; as fields
     * they are carried across rotation in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; saved as a Parcelable so onCreate can tell a fetch was
     * under way at rotation.
     */
    AudioItem pendingTrackItem;

    /**
     * isNewHtml compares a live-stream uri with this value, and a match skips the remote fetch.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * For the info dialog, each optional section (artist, album, year, stream, description) is
     * shown with its heading and divider when its text is non-empty and set to GONE otherwise, and
     * the title falls back to track_has_no_title. For the progress dialog it starts the fetch that
     * fits the pending track: remote stream info for live streams, an asset metadata task for
     * bundled assets, or a file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text has not been laid out yet, and
                        // scrolling immediately would be limited to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                boolean liveStream;
                liveStream = item.trackType.isLiveStream();
                if (liveStream) {
                    // A uri equal to lastBadHtml skips the network fetch and shows the dialog with
                    // empty stream info.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // Dialog changes in the watcher go through handler.post, which runs them
                        // on the main thread where handler was created. An empty ShoutcastInfo
                        // result counts as failure and is reported in the status text.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoWatcher() {
                            @Override
                            public void onTrackInfoAvailable(String title, String artist, String album, String year, final ShoutcastInfo info) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (info != ShoutcastInfo.empty()) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                                showTrackInfoDialog(item, info);
                                            }
                                        });
                                    }
                                } else {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                                setStatusText(getString(R.string.error_getting_track_info));
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    // For non-live tracks any result, including empty stream info, opens the info
                    // dialog.
                    pendingTrackItem = item;
                    TrackInfoWatcher infoListener = new TrackInfoWatcher() {
                        @Override
                        public void onTrackInfoAvailable(String title, String artist, String album, String year, final ShoutcastInfo shoutcastInfo) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (item != null) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            showTrackInfoDialog(item, shoutcastInfo);
                                        }
                                    });
                                }
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            setStatusText(getString(R.string.error_getting_track_info));
                                        }
                                    });
                                }
                            }
                        }
                    };

                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        MetadataTask task = new MetadataTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String key = item.uri;
                            String folder = playlist.folder;
                            // Assets sit under the playlist folder: folder "f" and uri "a.mp3"
                            // open "f/a.mp3", while a null or empty folder opens the uri as is. A
                            // missing asset throws IOException, which clears the task and reports
                            // the error in the status text.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + key : key;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                        setStatusText(getString(R.string.error_getting_track_info));
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read by FileTrackInfoTask from their uri.
                        FileTrackInfoTask task = new FileTrackInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending track there is nothing to fetch, so the progress dialog is
                // closed and error_no_track_selected is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            setStatusText(getString(R.string.error_no_track_selected));
                        }
                    });
                }
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, including when lastBadHtml is null.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    // data save
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the fields onCreate restores, under the same keys. The scroll offset is read from
        // the live view and saved only while the info dialog is showing; otherwise onCreate falls
        // back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // Present only while a fetch was in progress; onCreate treats its presence as pending
            // track info.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player and cache services and registers the four receivers. Each step is
        // guarded by its flag or null field so it happens once per start, and onStop undoes each
        // one. The filters use CATEGORY_DEFAULT on this app's action strings.
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();

        // bind to Cache Storage Service
        if (!cacheBound && !cacheBinding) {
            // cacheBinding is set before bindService so a second onStart before the connection
            // callback does not bind again.
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            // Set up a filter to receive and handle broadcast updates
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver
            audioCacheReceiver = new AudioCacheServiceReceiver();

            // Register the receiver
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // Set up a filter to receive and handle broadcast updates
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new AudioServiceReceiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the AudioServiceReceiver
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up a filter to receive and handle broadcast updates
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Set up a filter to receive and handle broadcast updates
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
        // status task, unbinds both services, detaches the cache store from the adapter,
        // unregisters all receivers and hides the spinner. Unbinding runs when either the bound or
        // the binding flag is set, because a bind still in flight must also be undone.
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast28577_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter stops using the cache service before its binding is dropped below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setDataStore((DataStore) null);
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached by lazy lookups are dropped so they are found again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    // Service management
    private void bindAudioService() {
        // Player type 2 is sent with the bind intent, matching the playerType value set on the
        // service elsewhere.
        if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }


    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Player broadcasts: a state change redraws the list, a position change updates the seek bar
     * and time, and an error message goes to the status text; now-playing and track-change
     * broadcasts change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Only respond while this playlist is the one loaded in the audio service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
                intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop, so position updates are dropped until it is set
                // again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.formatTime(position);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Looks the time view up on first use and reuses it afterwards.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Cache broadcasts: a status change redraws the list; a finished or already-cached download
     * with the AUTOPLAY flag starts that track in this playlist; deleting one of this playlist's
     * files shows a toast; loading this screen's cache file reruns the status task; errors are
     * toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                // The uri is mapped to its index in this playlist; a uri outside it gives -1 and
                // is ignored.
                if (key != null && key.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(key);
                    }
                    if (index != -1) {
                        if (intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false)) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // Playback starts by intent rather than through the bound reference,
                            // so it works even while the player is unbound; bindAudioService then
                            // connects.
                            Intent serviceIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, Podcast28577.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                            startService(serviceIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (key != null && key.length() > 0 && playlist != null && playlist.indexOfUri(key) != -1) {
                    Toast.makeText(Podcast28577.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the cache file requested in cacheServiceConnection triggers the refresh.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
                if (filename != null && filename.equals("Podcast28577_cache.dat")) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast28577.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playlist-manager broadcasts. LOADED and EXPANDED replace the playlist with the manager's,
     * set repeat to OFF, reapply the shuffle mode, sync the player and redraw, and LOADED also
     * saves the file. NOT_LOADED falls back to expanding from the resource arrays, and an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced because it compares the player with the
                // old playlist; a player with no playlist also counts, so it receives the new one.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist;
                newPlaylist = Podcast28577_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();

                    savePlaylistFile();

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so a fresh playlist is built from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist;
                newPlaylist = Podcast28577_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts the service.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28577.PlaylistManager.action.SAVE", null, this, Podcast28577_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28577_playlist.json");
        Podcast28577_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives a newly loaded playlist to the player while keeping the player's place in it. When the
     * player holds a playlist that neither matches the field playlist nor is the same as the new
     * one, the method returns without changing the player. Otherwise the new playlist may take its
     * current index from the player's current item, found by identity and then by uri, and takes
     * the player's playbackState. Both callers assign the field before calling, so the field and
     * newPlaylist are the same object here.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches((Object) playlist)) {
                    // a different playlist is loaded in the service; leave it alone
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    // Example: the old playlist says index 3, but the player has moved to another
                    // item; that item is looked up in the new list, and if it sits at index 5 the
                    // new playlist's current index becomes 5. When isValidIndex rejects the
                    // result, the new playlist keeps its own index.
                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The state is copied whenever the player already held a playlist and the method
                // did not return above, even when no index was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

}
