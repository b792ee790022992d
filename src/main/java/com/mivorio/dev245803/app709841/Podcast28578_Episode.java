/*
 * Shows one episode of the current podcast playlist and drives its playback and offline caching.
 * The activity binds to an audio service that plays tracks and to a cache service that keeps a
 * cache state and a saved playback position for each URI. It listens for broadcasts from both
 * services and from the file downloader, so the seek bar, time labels, status text, Play/Pause
 * buttons and menu items stay in step with them. Play, pause, context-menu and options-menu
 * actions go through startPlayback, pausePlayback or service Intents, and loadTrack repaints the
 * screen for a given track index. Bindings and receivers are set up in onStart and released in
 * onStop, so many helpers check both service references for null.
 */
package com.mivorio.dev245803.app709841;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Displays an audio item from a playlist.
 */
public class Podcast28578_Episode extends MivorioActivity {
    /**
     * Theme resource id, resolved once in onCreate through AppIdResolver. The value -1 means it
     * has not been resolved yet; loadTrack passes the value to AppIdResolver.getAppName.
     */
    int themeResId = -1;

    /** Seek bar */
    private SeekBar seekBar;
    /**
     * Returns the seek bar progress, which startPlayback sends as the resume position, or 0 when
     * the layout has no seek bar. getSeekBar fills the seekBar field, so reading the field right
     * after the check reads the same view.
     */
    private int getSeekPosition() {
        SeekBar bar = getSeekBar();
        if (bar != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /** Text that shows the duration of the currently playing track. */
    private TextView totalTimeText;
    /**
     * Elapsed-time label. setCurrentTimeText looks it up lazily, the blink runnable toggles its
     * visibility, and startBlinking forces it visible again.
     */
    private TextView currentTimeText;
    /** Shows the status of the cached file, if present, playing, etc. */
    private TextView statusText;

    /**
     * Play and Pause image buttons. They are found in onCreate or lazily in
     * updatePlayPauseButtons, which shows one and hides the other according to the playing flag.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the two buttons. Its click listener is swapped between the play and pause
     * listeners so that a tap on the container does what the visible button does.
     */
    private View buttonsView;

    /**
     * Index of the displayed track in playlist, -1 while no track is shown. loadTrack changes it
     * only when the index names an existing item, and it is saved under the key "Track" across
     * recreation.
     */
    private int trackIndex = -1;
    /** The playlist containing the currently playing track */
    private Playlist playlist;
    /**
     * Bound player service. It is non-null only between onServiceConnected and onStop or
     * onServiceDisconnected. Callers check it directly or through isPlaylistActive or
     * isCurrentTrackPlaying, both of which return false when it is null.
     */
    private AudioService audioService;
    /**
     * Bound cache service, with the same lifecycle as audioService but set through
     * cacheConnection. It keeps a cache state per URI (getType/setType) and an int per URI
     * (getInt/putInt) that this screen uses as the saved playback position.
     */
    private AudioCacheService audioCacheService;
    /**
     * Broadcast receivers for the audio service, the file downloader and the cache service.
     * onStart creates and registers each one only while it is null; onStop unregisters it and
     * nulls it, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Download progress bar, looked up lazily by the download and cache receivers and hidden when
     * a transfer ends, is cancelled or fails.
     */
    private ProgressBar downloadProgress;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is
     * inflated, and the visibility helpers skip them while they are null.
     */
    private MenuItem gotoCurrentItem;
    /**
     * While this is false, onCreateOptionsMenu removes the Share item from the menu instead of
     * pinning it to the toolbar.
     */
    private boolean showShareAction = false;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested becomes true as soon
     * as bindService is called, so onStart does not bind a second time while the connection is
     * still pending. onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Bound and bind-requested flags for the cache service, with the same meaning and reset in
     * onStop as the audio service flags.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Shared by all instances of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
    /**
     * Static and false in this class; no code here sets it. It gates the Download and
     * Download-and-Play context entries and the download-related options items in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = false;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Mode used by the Play button and the Play context entry. STREAM is only the initial value;
     * onStart replaces it with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Handles blinking the current time text.
     */
    private BlinkHandler blinker;
    /**
     * Blink phase. Each run of the blink runnable shows the elapsed-time label when this is true
     * and hides it when false, then flips it, so the label alternates on successive runs.
     */
    private boolean blinkVisible;

    /**
     * Handles periodic updating of the seek bar during playback.
     */
    private Runnable seekBarUpdater;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the activity. Only the delayed status reset after a cache delete uses it.
     */
    private final Handler handler = new Handler();

    //
    // Color resources.
    //

    /** Filter color for various text and controls. */
    private int filterColor = 0xDfffffff;
    /** Color of the button bar. */
    private int toolbarColor;

    //
    // ========================================
    // Utility methods
    // ========================================
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the base class for analytics, taken from the activity title string
        // resource.
        return getString(R.string.Podcast28578_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed activity-type label reported to the base class for analytics.
        return "Podcast Episode";
    }

    /**
     * Returns whether a file is currently queued or downloading.
     * @param uri The URI of the file to check.
     * @return <code>true</code> if the file is queued or downloading; <code>false</code> otherwise.
     */
    private boolean isQueuedOrDownloading(String uri) {
        // False when no cache service is bound. Otherwise it is true only for the QUEUED and
        // DOWNLOADING states. It decides whether Cancel Download appears in the context menu and
        // in onPrepareOptionsMenu.
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getType(uri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns whether the current track can start a download.
     * @param uri The URI of the file to check.
     * @return <code>true</code> if the file is not downloaded or in process;
     * <code>false</code> otherwise.
     */
    private boolean canStartDownload(String uri) {
        // False when no cache service is bound. Otherwise it is true for every state except the
        // four listed, so NONE, CANCELLED or ERROR each allow a new download, while a file that is
        // queued, in transfer, stored or playing does not.
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getType(uri);
            if ((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING)
                    && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns whether the file is the file of the currently displayed track.
     * @param uri The URI of the file to check.
     * @return <code>true</code> if the file is the displayed one; <code>false</code> otherwise.
     */
    private boolean isCurrentFile(String uri) {
        // A null or empty URI never matches, even when no track is loaded and getCurrentUri
        // returns an empty string. Broadcasts that lack the URI extra are therefore ignored.
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether the displayed track is the current track of the audio service.
     * @return <code>true</code> if the audio service holds this playlist at this track; <code>false</code> otherwise.
     */
    private boolean isCurrentTrackPlaying() {
        // The result is true only when the service's playlist isSameAs this one and the service's
        // current index equals trackIndex. A true result also means audioService is non-null, and
        // callers rely on that to call audioService methods right after it.
        boolean result = false;
        if (audioService != null) {
            if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
                if (audioService.currentTrackIndex == trackIndex) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Gets the URI of the currently loaded item.
     * @return The URI of the currently loaded item.
     */
    private String getCurrentUri() {
        // Empty when there is no playlist or no item at trackIndex, which includes -1. Callers
        // compare against this value and use it as the cache key for positions and states.
        String currentUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentUri = item.uri;
            }
        }
        return currentUri;
    }

    /**
     * Shows the cache status as text on the detail page.
     * @param state The state to display.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        // The field is looked up again when it is null, because onStop clears it. STOPPED and
        // READY blank the label; any other state shows the label text the state provides for this
        // context.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(Podcast28578_Episode.this));
            }
        }
    }

    /**
     * Shows a custom status message on the detail page.
     * @param label The message text.
     */
    private void showStatusMessage(String label) {
        // Same lazy lookup as showCacheStatus. It shows free text such as the buffering, deleted,
        // progress or error messages.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(label);
        }
    }

    /**
     * Updates the "Goto current item" menu item in the ActionBar.
     */
    private void updateGotoTrackItem() {
        // The item is hidden when there is no service, no track, the service does not hold this
        // playlist, or the playlist's current index is the displayed one. Example: current index 4
        // while track 2 is shown makes it visible. The menu is invalidated only on a change, which
        // then runs onPrepareOptionsMenu with its own rule.
        if (gotoCurrentItem != null) {
            boolean oldVisible = gotoCurrentItem.isVisible();
            boolean currentShowing = true;

            if (audioService == null || trackIndex == -1
                    || !isPlaylistActive() || (playlist != null && playlist.getCurrentIndex() == trackIndex)) {
                currentShowing = false;
            }
            if (oldVisible != currentShowing) {
                gotoCurrentItem.setVisible(currentShowing);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the text displaying the total time of the current item;
     * for example, "1:17:43".
     * @param label The text to display.
     */
    private void setTotalTimeText(String label) {
        // Looked up lazily; nothing happens if the layout lacks the view.
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(label);
        }
    }

    /**
     * Updates the text displaying the current time of playback.
     * @param label The text to display.
     */
    private void setCurrentTimeText(String label) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(label);
        }
    }

    /**
     * Resets the seek bar.
     */
    private void resetSeekBar() {
        // Zeroes the progress and the elapsed label but leaves the seek bar maximum unchanged.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Returns the seek bar, looking it up if necessary.
     * @return The seek bar.
     */
    private SeekBar getSeekBar() {
        // Lazy accessor. It can return null after onStop until the view is found again.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Shows the playback position saved in the cache for the file.
     * @param uri The URI of the file.
     */
    private void updateDownloadProgress(String uri) {
        // Reads the position stored under the URI by the seek listener, the POSITION_CHANGED
        // handler or startPlayback. A value of 0 or less leaves both the bar and the elapsed label
        // as they are.
        if (audioCacheService != null) {
            int progress = audioCacheService.getInt(uri);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Updates the status on the Download, Cancel Download and Delete menu items.
     */
    private void updateDownloadMenuItems() {
        // Recomputes Download, Cancel Download and Delete from the cache state of the displayed
        // item. The menu is invalidated only when a visibility actually changes, which in turn
        // runs onPrepareOptionsMenu.
        boolean changed = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // isOnline is true only for a downloadable item for which
            // audioCacheService.isDownloaded(uri) returns false. Download and cancel require it.
            boolean isOnline = ((item != null) && item.isRemote() && (!audioCacheService.isDownloaded(uri)));

            // Download shows for a remote item that is not stored and for which canStartDownload
            // allows a new transfer.
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean visible = (isOnline && canStartDownload(uri));
                if (oldVisible != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            // In this method, Cancel shows only while the cache reports DOWNLOADING for the item.
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean visible = (isOnline &&
                        ((audioCacheService != null) && (audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING)));
                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            // Delete shows for a remote item whose file the cache reports as downloaded.
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean visible = ((item != null) && item.isRemote() && audioCacheService.isDownloaded(uri));
                if (oldVisible != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or a playlist nothing can be downloaded or deleted, so all
            // three items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the state of the seek bar. The seek bar is synced with the
     * audio player.
     */
    private void updateSeekBarState() {
        // The seek bar is looked up again on every call, and nothing happens without an audio
        // service. When the service has this exact track prepared, the bar mirrors the service's
        // duration and position; otherwise it shows the position saved in the cache. The method
        // ends by installing the drag listener and syncing the Play/Pause buttons.
        seekBar = findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
                // Check if the playlist and track are the same as displayed on screen.
                boolean isCurrentTrack = false;
                if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        isCurrentTrack = true;
                    }
                }

                // Check if a media file is loaded into the player.
                if (audioService.isPrepared() && isCurrentTrack) {
                    // Sets the maximum to the service's duration, so the progress values and
                    // seekTo values share the service's position units.
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the updater chain; the runnable posts itself again one second
                        // later for as long as isPlaying stays true.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }

                } else {
                    // No file loaded. Show the position saved in the cache.
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if ((audioCacheService != null) && (item != null)) {
                        int progress = audioCacheService.getInt(item.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }

                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // The listener is replaced on each call. A user drag seeks the service only when
                // this track is the service's current one, but the position is always stored in
                // the cache under the displayed URI, so loadTrack and the cache connection can
                // restore it later.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only interested in user interaction.
                        if (fromUser && (audioService != null)) {
                            boolean isCurrentTrack = false;
                            if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    isCurrentTrack = true;
                                }
                            }
                            if (isCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.putInt(getCurrentUri(), progress);
                            }

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Pause is shown only when the service is playing and the displayed track is its
                // current one; in every other case Play is shown.
                updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Called when playback is paused.
     */
    private void stopBlinking() {
        // Used when playback pauses; with no blinker this does nothing.
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Called when playback starts or stops; keeps the current time visible.
     */
    private void startBlinking() {
        // Runs only after currentTimeText has been looked up. It also forces the label visible so
        // it does not stay hidden in the off phase.
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns whether the audio service holds the playlist containing the track.
     * @return <code>true</code> if the playlist is active; <code>false</code> otherwise.
     */
    private boolean isPlaylistActive() {
        // A true result means audioService is non-null. The Stop and Rewind actions rely on that
        // before they call audioService.
        boolean isActive = false;
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
            isActive = true;
        }
        return isActive;
    }

    /**
     * Starts an Intent and binds the Audio Service if necessary.
     * @param intent The Intent for starting the service.
     */
    private void startAndBind(Intent intent) {
        // startService is called before binding so the service receives the Intent's action and
        // extras even when this activity is not yet bound. If the binding already exists, the seek
        // bar is refreshed now; otherwise onServiceConnected refreshes it.
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    /**
     * Starts playback with the specified method.
     * @param playerType The play mode; <code>STREAM</code> streams the file.
     */
    private void startPlayback(PlayerType playerType) {
        // The method does nothing when there is no playlist or trackIndex is not a valid index.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item;

            // Hand the playlist to the audio service and enable autoplay.
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY Intent so that TRACK_INDEX
                // refers to this playlist. Player type 2 is the value that the STATE_CHANGED
                // handler and audioConnection compare against.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets play directly. The current seek bar progress is sent as
                // SEEK_TO and also stored in the cache, so the saved position matches where
                // playback starts.
                if (item.isLocalFile()||item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.putInt(item.uri, seekTo);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                } else if (item.isLiveStream() || (!item.isRemote())) {
                    // Nothing to do for streaming-only or non-downloadable items.
                } else {
                    // Remote items need the cache service. Without it, only a toast appears.
                    if (audioCacheService != null) {
                        // When isDownloaded(item.uri) returns true, this branch wins over the requested
                        // play mode, and a STREAM request plays through it as well.
                        if (audioCacheService.isDownloaded(item.uri)) {
                            // Play the file from the cache.
                            Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                            audioCacheService.putInt(item.uri, seekTo);
                            // If the service already holds this file and is not playing it from
                            // the cache, the status reads STREAMING; otherwise it reads PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isPlayingFromCache()) {
                                showCacheStatus(CacheItem.CacheState.STREAMING);
                            } else {
                                showCacheStatus(CacheItem.CacheState.PLAYING);
                            }
                            startAndBind(intent);

                        } else if (playerType == PlayerType.STREAM) {
                            // Streaming.
                            Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                            audioCacheService.putInt(item.uri, seekTo);
                            // If the service is already streaming this file, the status reads
                            // PLAYING; otherwise it reads STREAMING until state broadcasts arrive.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                showCacheStatus(CacheItem.CacheState.PLAYING);
                            } else {
                                showCacheStatus(CacheItem.CacheState.STREAMING);
                            }
                            startAndBind(intent);

                        } else if (canStartDownload(item.uri)) {
                            // Download and play the file.
                            String uri = item.uri;
                            // In this branch the file is downloaded first, with the saved position
                            // stored beforehand. The third download argument is the flag the
                            // Intent fallback in onContextItemSelected sends as AUTOPLAY, so the
                            // DOWNLOADED broadcast starts playback. Example: a file in QUEUED
                            // state with a non-STREAM mode passes none of these tests, and nothing
                            // happens.
                            if ((uri != null) && (uri.length() > 0)) {
                                if (CachePrefs.isStorageAvailable()) {
                                    audioCacheService.putInt(item.uri, getSeekPosition());
                                    if (!audioCacheService.download(uri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    }

    /**
     * Updates the display of the Play and Pause button.
     * @param playing <code>true</code> if the Pause button should display; <code>false</code>
     *                if the Play button should display.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The three views are looked up lazily. The container's click action is set to match the
        // visible button, so a tap on the container pauses while Pause is shown and plays while
        // Play is shown.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // Set button actions.
        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }

        // Set button visibilities.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the specified track index into the UI.
     * @param trackIndex The index of the track to load.
     */
    private void loadTrack(int trackIndex) {
        // Returns with no change when there is no playlist or no item at the index, so trackIndex
        // keeps its previous value. Otherwise it fills the title, position, date, description and
        // artist views, then shows the cache status, the saved position and the duration,
        // refreshes the menu items and syncs with the service's playback state.
        AudioItem item;

        // Set the controls.
        if (playlist != null) {
            item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String pubDate = "";
                // A parsed date is shown relative to now, in abbreviated form, with a minimum
                // resolution of 60000 ms (one minute). A date that DateParser cannot parse is
                // shown as the raw string, and a null or empty date hides the date view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date;
                    Date now;

                    date = DateParser.parse(item.date);
                    now = new Date();
                    if (date != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = item.date;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The position is 1-based. Index 0 in a 12-item playlist passes the arguments
                    // 1 and 12 to the x_of_y string.
                    String text = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = findViewById(R.id.date_text);
                if ((pubDate != null) && (pubDate.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string instead of an empty view.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                // Fill in the Artist information.
                String artist = (item.artist != null) ? item.artist : "";
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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

                // Display the cache status and the saved position.
                updateCacheStatus(item.uri);
                updateDownloadProgress(item.uri);
                // The maximum is item.duration multiplied by 1000; a duration of 1800 gives a
                // maximum of 1800000, and the total label comes from formatDuration(1800). With a
                // duration of 0 or less, the earlier maximum and label are kept.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Update menu items.
                updateGotoTrackItem();
                updateDownloadMenuItems();

                // Check for the audio service state.
                AudioService.PlaybackState playbackState;
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBarState();
                        startBlinking();
                        // A stored cache state such as DOWNLOADED is shown in place of PLAYING;
                        // resolveCacheStatus falls back to PLAYING only when the cache reports
                        // NONE or is not bound.
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);

                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));

                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(this.trackIndex);
                            // "Buffering" shows only for a downloadable item for which isDownloaded() is
                            // false, or when no cache service is bound. Otherwise the status set
                            // above stays.
                            if ((playItem != null) && playItem.isRemote()
                                    && ((audioCacheService == null) || !audioCacheService.isDownloaded(playItem.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppIdResolver.getAppName(this, themeResId)).append(")");
            }
        }
    }

    //
    // ========================================
    // Callback Methods
    // ========================================
    //

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // This menu opens on a long press of the play, pause or buttons views registered in
        // onCreate. Entries appear only when both the cache service and a playlist exist, and ids
        // 11 to 19 are handled in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((audioCacheService != null) && (playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                // An item is online when it is remote and its file is not stored in the cache.
                // Online items get download, cancel and stream entries; other items get Play
                // instead.
                boolean isOnline = ((item != null) && item.isRemote() && (!audioCacheService.isDownloaded(getCurrentUri())));
                if (isOnline) {
                    // Add download and play commands.
                    if (downloadsEnabled) {
                        // Download and Download-and-Play appear only while downloadsEnabled is
                        // true and no transfer is queued, running or finished for this URI.
                        if (canStartDownload(getCurrentUri())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Offer streaming unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    boolean isActive = false;
                    String uri = getCurrentUri();
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheStatus = audioCacheService.getType(uri);
                        if ((cacheStatus != CacheItem.CacheState.STREAMING) && (cacheStatus != CacheItem.CacheState.DOWNLOADING) &&
                                (cacheStatus != CacheItem.CacheState.DOWNLOADED) && (cacheStatus != CacheItem.CacheState.PLAYING) &&
                                (cacheStatus != CacheItem.CacheState.PAUSED)) {
                            isActive = true;
                        }
                    }
                    if (isActive) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // A true isCurrentTrackPlaying means audioService is non-null before isPlaying
                    // and isPaused are called. Stop is offered for a playing or paused current
                    // track.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }

                } else {
                    // A local or already stored item: Play is offered unless this track is playing
                    // now, and Pause and Stop follow the same rules as for online items.
                    if (audioService != null) {
                        if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Here audioService is null, so isCurrentTrackPlaying returns false, the
                        // && stops before audioService is touched, and Play is always added.
                        if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind is offered whenever the bar has progress. The field is read directly and
                // may be null after onStop until a lookup refills it.
                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete shows whenever isDownloaded() returns true for the current URI, whether or not
                // the item is downloadable.
                if (audioCacheService.isDownloaded(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the context entries added above. Any other id goes to the superclass,
        // and its answer is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            // Download and play. If the cache service is not bound, a DOWNLOAD Intent with
            // AUTOPLAY true starts it instead.
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                break;

            // Download only, with AUTOPLAY false, through the bound service or an Intent.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            // Cancel works only through a bound cache service; there is no Intent fallback.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;

            // Stream ignores the preferred playMode and forces STREAM.
            case 14:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;

            // Play uses the mode loaded from preferences in onStart.
            case 15:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the displayed track is the service's current one.
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;

            // The STOP Intent is sent only when the service holds this playlist.
            case 17:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item, which may differ from the displayed one. The bar is zeroed only when
            // the displayed track is the one playing.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem playItem = playlist.getCurrentItem();
                            if (playItem != null) {
                                audioCacheService.putInt(playItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            // Delete removes the stored file through the bound service, or through a DELETE Intent
            // when the service is not bound.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept so later helpers can change visibilities without the Menu
        // object.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Should we display the Share item on the toolbar?
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles options items. Each known id sets handled to true, and other ids are passed to
        // the superclass.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                handled = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.share:
                handled = true;
                // The share text is the title plus an optional parenthesis of artist, album and
                // date, then a space and the item URI. Example: title T, artist A, album B and a
                // parsable date give "T (A, B, <formatted date>) <uri>". With no playlist the
                // window title is used; with a playlist but no item the text stays empty.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasDate = ((pubDate != null) && (pubDate.length() > 0));
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += audioItem.uri;
                        shareText = trackTitle;
                    }
                } else {
                    shareText = title;
                }
                // A plain-text ACTION_SEND Intent whose text is the listening_to string filled
                // with the share text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                break;

            // Stop sends the STOP Intent only when the service holds this playlist, but still
            // reports the item as handled.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;

            // Download without autoplay, through the bound service or a DOWNLOAD Intent.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                } else {
                    intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                handled = true;
                break;

            // Jumps the screen to the playlist's current index. An index of -1, meaning no current
            // track, shows a toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Same steps as context entry 18: seek to 0, clear the saved position of the current
            // item, and zero the bar only for the displayed current track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem playItem = playlist.getCurrentItem();
                            if (playItem != null) {
                                audioCacheService.putInt(playItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                handled = true;
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable or disable the Goto Current Track menu item.
        if (gotoCurrentItem != null) {
            // The item is visible only when the service holds this playlist and the playlist's
            // current index is set and differs from the displayed one. Example: current 5 with
            // track 2 shown makes it visible; a current index of -1 hides it.
            boolean isPlaylistCurrent = false;
            boolean indexChanged = false;
            if ((playlist != null) && (audioService != null)) {
                isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if ((currentIndex != -1) && (currentIndex != trackIndex)) {
                    indexChanged = true;
                }
                gotoCurrentItem.setVisible(isPlaylistCurrent && indexChanged);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Enable the Download, Cancel Download, and Delete items if downloads are
        // enabled and the current item is available online.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isOnline = ((item != null) && item.isRemote() && (!audioCacheService.isDownloaded(uri)));

            if (downloadItem != null) {
                downloadItem.setVisible(isOnline && canStartDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isOnline && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isDownloaded(uri));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index saved here is read back in onCreate, and onStart loads it once the playlist
        // has been fetched.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the play and pause buttons and registers them and their container for the context
        // menu. It also resolves the theme id, restores the saved track index, loads ads, routes
        // the volume keys and applies the theme's tint.
        super.onCreate(savedInstanceState);

        // Set the custom title and the play controls.
        setToolbarTitle(R.string.Podcast28578_activity_title);

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // The -1 sentinel makes the lookup happen at most once per instance.
        if (themeResId == -1) {
            themeResId = AppIdResolver.resolve(this, "com.mivorio.dev245803.app709841.Podcast28578");
        }

        // Restore the current selected podcast following a screen rotation.
        if (savedInstanceState != null) {
            // loadTrack runs here only when a playlist already exists. Otherwise the restored
            // index waits in trackIndex until onStart fetches the playlist and loads it.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // If this activity was started with the playlist and track index,
        // display the episode.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28578_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Ad support.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad container may be null if the layout lacks it; AdLoader receives whatever
        // findViewById returned.
        AdLoader.load(this, adLayout);

        // Show hardware volume control for the audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Reset the toolbar color.
        applyToolbarColor(-1);
    }

    /**
     * The value -1 means the tint is resolved from the theme. If the attribute resolves to 0,
     * filterColor keeps its previous value. Any other value is used as the tint directly, and the
     * tint is then applied to the two icons and four labels.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        int toolbarThemeResId = -1;
        if (toolbarTextColor == -1) {
            toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                int textColor = ThemeUtils.getTextColor(toolbarTheme);
                filterColor = textColor;
            }
        } else {
            filterColor = toolbarTextColor;
        }
        // Set all control and text colors.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        TextView elapsedTimeView = findViewById(R.id.time_current);
        if (elapsedTimeView != null) {
            elapsedTimeView.setTextColor(filterColor);
        }
        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(filterColor);
        }
        TextView remainingTimeView = findViewById(R.id.time_total);
        if (remainingTimeView != null) {
            remainingTimeView.setTextColor(filterColor);
        }
        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(filterColor);
        }
        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(filterColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout buttonsLayout = findViewById(R.id.music_controls);
            if (buttonsLayout != null) {
                buttonsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onStart() {
        // onStart fetches the playlist if none is held and shows either the retained index or the
        // Intent's TRACK_INDEX. It then refreshes the play mode, binds both services, registers
        // the three receivers and syncs the seek bar.
        super.onStart();

        // Load the current playlist and the track to display.
        if (playlist == null) {
            playlist = Podcast28578_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast28578_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // The mode is read again on every start, so changes made in the preferences screen take
        // effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the player service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the cache service.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver for any playlist track changes from the service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register broadcast receiver for any download status changes from the file downloader.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register broadcast receiver for any download status changes from the cache service.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        // bindService completes asynchronously, so audioService is usually still null here and
        // this does nothing; onServiceConnected runs it again once bound.
        updateSeekBarState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The cache is saved under the same file name that cacheConnection requests and that the
        // LOADED handler checks. If the cache service is not bound, a SAVE_CACHE Intent carries
        // the file name instead.
        super.onStop();

        // Save the cache for the playlist files.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast28578_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28578_cache.dat");
            startService(intent);
        }

        // Disconnect from the player service.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Disconnect from the cache service.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // The cached view references are dropped so the lazy lookups find the views again after a
        // restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes the later getIntent calls in onStart see the new extras. The held
        // playlist is kept when the manager returns null, and an index of -1 leaves the screen
        // unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist =  Podcast28578_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Show the activity content view.
     */
    @Override
    protected void setContentView() {
        // Inflates the episode layout that all the view ids used here refer to.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles broadcasts from the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action. Only STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED
         * and ERROR change the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
                // The audio player has a different play state. If this is the same audio player
                // as loaded for this screen, then update the view; otherwise, clear the view.
                String state = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
                // Player type 2 marks this screen's kind of player. Other types, or a missing item
                // or playlist, are treated as a different player, and the controls are reset.
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
                AudioItem broadcastItem = intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
                if ((playerType == 2) && (playlist != null) && (broadcastItem != null)) {
                    // Only update the view if this is the track shown in this screen.
                    if ((playlist.getCurrentIndex() == trackIndex) && (broadcastItem.isSameAs(playlist.getCurrentItem()))) {
                        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                        // for any other name or for null.
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                        if (playbackState == AudioService.PlaybackState.Playing) {
                            updateSeekBarState();
                            startBlinking();
                            showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                        } else if (playbackState == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                            showCacheStatus(CacheItem.CacheState.PAUSED);

                        } else if (playbackState == AudioService.PlaybackState.Stopped) {
                            resetSeekBar();
                            startBlinking();
                            showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));

                        } else if (playbackState == AudioService.PlaybackState.Preparing) {
                            startBlinking();
                            if (playlist != null) {
                                AudioItem playItem = playlist.getItem(trackIndex);
                                if ((playItem != null) && playItem.isRemote()
                                        && ((audioCacheService == null) || !audioCacheService.isDownloaded(playItem.uri))) {
                                    showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        // When the state changes to playing, update the "Goto Current Track" menu item.
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            updateGotoTrackItem();
                        }

                    } else {
                        // This is a different track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                } else {
                    // This is a different audio player.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }

            } else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the displayed file are applied. Each one is also stored in
                // the cache, so the saved position follows playback.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
                    SeekBar bar = getSeekBar();
                    if (bar != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.putInt(uri, position);
                    }
                }

            } else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
                // Set the controls.
                int track = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);
                // An index of -1 or the already shown index leaves the screen as it is; loadTrack
                // also ignores indexes with no item.
                if (track != trackIndex) {
                    loadTrack(track);
                }

            } else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
                // The error is shown only while bound to the audio service.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles broadcasts from the Audio Cache Service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches cache-service broadcasts. Each file-specific branch applies only when the URI
         * extra matches the displayed track.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Has the cache been loaded into memory?
            if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
                // Only the load of this screen's cache file refreshes the menu items, now that
                // stored states are known.
                if ((filename != null) && filename.equals("Podcast28578_cache.dat")) {
                    updateDownloadMenuItems();
                }

                // Is an item being downloaded?
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    updateDownloadMenuItems();
                }

                // Is the downloaded item available in local storage?
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // hide the progress bar and refresh the menu items.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();

                    // Start playback if the download was requested with autoplay.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // This PLAY Intent carries no SEEK_TO extra. The service position is
                        // recorded with the PLAYING state; with no bound audio service, position
                        // stays -1 and only the state is set.
                        Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        showCacheStatus(CacheItem.CacheState.PLAYING);
                        if (uri != null && audioCacheService != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                audioCacheService.putIntOfType(uri, position, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setType(uri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                        startAndBind(playIntent);

                    } else {
                        // Without autoplay the file is marked DOWNLOADED, along with the service
                        // position when the audio service is bound.
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        if (uri != null && audioCacheService != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                audioCacheService.putIntOfType(uri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setType(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }

                // Is an item deleted from the device?
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    // The deleted message stays for 4500 ms. After that the runnable shows PLAYING
                    // or PAUSED from the service, or else the stored cache state, and refreshes
                    // the menu items.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // Replace the "deleted" status after a delay.
                    if (handler != null) {
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getType(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getType(getCurrentUri()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        };
                        handler.postDelayed(r, 4500L);
                    }
                    Toast.makeText(Podcast28578_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }

                // Is a download cancelled?
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    // A cancelled download shows CANCELLED and lets Download reappear.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }

                // Is there an error starting a download?
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown inside the error_message string; otherwise
                // the generic ERROR state label is shown.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    String error = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        showStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }

                // The cache status of a file changed.
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The STATUS extra must name a CacheState constant; Enum.valueOf throws for any
                // other name.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    String cacheStateString = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");
                    if (cacheStateString != null) {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(cacheStateString);
                        showCacheStatus(cacheState);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the File Downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Dispatches file-downloader broadcasts. Each branch applies only to the displayed track's
         * URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is a download progress update? The only progress updates handled are to the file
            // download on this activity.
            if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text and bar show progress. Both byte counts are
                    // converted by TimeFormatter.toProgressUnits, and the bar hides once the
                    // converted progress is no longer below the converted total. With a total of 0
                    // or less, only the byte count is shown.
                    if (totalBytes > 0) {
                        String progressMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));

                        showStatusMessage(progressMessage);

                        int progressKb = TimeFormatter.toProgressUnits(progressBytes);
                        int totalKb = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        showStatusMessage(TimeFormatter.formatSize(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }

                // Is the download cancelled?
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled transfer shows CANCELLED, hides the bar and refreshes the menu
                // items.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }

                // An error occurred during the download.
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same message choice as the cache error branch; the bar is also hidden.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    String error = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        showStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles changes to the connection to the Audio Service. Upon startup,
     * checks if the audio service is maintaining the playlist and this is the
     * same playlist for this activity. If so, update the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef may yield null, in which case the connection is ignored and
            // serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                updateSeekBarState();

                // With a local playlist there are three cases. If the service holds the same
                // playlist, this screen adopts the service's object. If it holds an empty or null
                // playlist, this screen's playlist is handed over. If it holds a different
                // playlist, that one is replaced only when idle.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // The audio service has the same playlist; prefer the service's
                            // playlist version.
                            playlist = servicePlaylist;
                        } else {
                            // The audio service has a different playlist.
                            AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
                            // A different playlist that is preparing, playing or paused keeps the
                            // service, so playback started elsewhere continues.
                            if ((playbackState != AudioService.PlaybackState.Preparing) && (playbackState != AudioService.PlaybackState.Playing) && (playbackState != AudioService.PlaybackState.Paused)) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        // The audio service has a blank playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Goto Current Track and the download items depend on the service's playlist,
                    // so the menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // If the audio service has this track paused, update the blinking state.
                    if (audioService != null) {
                        // A paused current track stops the blinker so the elapsed label holds
                        // still.
                        if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                    stopBlinking();
                                }
                            }
                        }
                    }
                } else {
                    // If there is no playlist, see if this activity is starting with one
                    // supplied by the audio service.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Without a local playlist, the service's playlist is shown only when its
                    // player type is 2 and its owner class name or owner name matches this class.
                    if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                        // If the current playlist belongs to this activity, display it.
                        if (audioService.getPlayerType() == 2) {
                            String className = getClass().getName();
                            if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes the helpers treat the service as absent until it is
            // bound again.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Watches for connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when the reference is null, which stops onStart from binding
            // again until onStop.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Request the cache from the file.
                audioCacheService.requestCache("Podcast28578_cache.dat");

                // Update the state of the downloaded file, if there is a playlist.
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        updateCacheStatus(playItem.uri);
                        if (audioService != null) {
                            // If the audio service is not playing this track, load the
                            // saved position into the UI.
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            // The saved position is restored only when the service is not on this
                            // same track; in that case updateSeekBarState already shows the live
                            // position.
                            boolean sameTrack = (samePlaylist && audioService.currentTrackIndex == trackIndex);
                            if (!sameTrack) {
                                updateDownloadProgress(playItem.uri);
                            }
                        } else {
                            updateDownloadProgress(playItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Blinks the current time text.
     */
    {
        // Instance initializer. It runs during construction, before onCreate, so blinker exists
        // before any start or stop call. Each run flips the elapsed label between visible and
        // invisible.
        blinker = new BlinkHandler(new Runnable() {
            @Override
            public void run() {
                if (currentTimeText != null) {
                    if (blinkVisible) {
                        currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Updates the seek bar's progress every second while the audio is playing.
     */
    {
        // Instance initializer. Each run copies the live position into the bar for the displayed
        // current track, then posts itself again one second later while the service is playing. A
        // pause ends the chain after one final update.
        seekBarUpdater = new Runnable() {
            @Override
            public void run() {
                if ((seekBar != null) && (audioService != null) &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // Check if the playlist and track are the same as displayed on screen.
                    boolean isCurrentTrack = false;
                    if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
                        if (audioService.currentTrackIndex == trackIndex) {
                            isCurrentTrack = true;
                        }
                    }
                    if (isCurrentTrack) {
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.formatTime(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Handles click on the Play button.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Handles click on the Play button.
     */
    private final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays with the preferred mode, the same path as context entry 15.
         */
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Handles click on the Pause button.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Acts only when the service holds this playlist at the displayed track. The cache is marked
     * PAUSED before the PAUSE Intent is sent, so the stored state matches before the service's
     * broadcast arrives.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())
                    && (audioService.currentTrackIndex == trackIndex));
            if (isCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setType(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Skips ids the menu already contains, so an entry reached by two branches is added once.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int labelId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, labelId);
        }
    }

    /**
     * Returns the stored cache state unless it is NONE or the cache service is unbound, in which
     * case it returns the given label. Example: a DOWNLOADED file asked with PLAYING yields
     * DOWNLOADED, and an uncached file yields PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState label) {
        CacheItem.CacheState result;
        CacheItem.CacheState status;
        if (audioCacheService != null) {
            status = audioCacheService.getType(uri);
        } else {
            status = CacheItem.CacheState.NONE;
        }
        if (status == CacheItem.CacheState.NONE) {
            result = label;
        } else {
            result = status;
        }
        return result;
    }

    /**
     * Updates the status text on the detail page to match the cache state of the file.
     * @param uri The URI of the Audio file.
     */
    private void updateCacheStatus(String uri) {
        // Does nothing while the cache service is unbound; the status text keeps whatever it
        // showed.
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getType(uri);
            showCacheStatus(status);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared checker with the "material" argument.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
