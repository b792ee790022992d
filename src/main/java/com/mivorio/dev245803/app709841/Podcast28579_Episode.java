/*
 * Shows one podcast episode and drives its playback and download through two bound services: an
 * audio player service and an audio cache service. onStart takes the shared playlist, loads the
 * selected track into the views, binds both services and registers three broadcast receivers.
 * onStop saves the cache file, unbinds the services and unregisters the receivers, so service
 * handles are only valid between those two calls. Play, pause, seek and menu actions reach the
 * services as direct calls or intents, and the receivers turn player, downloader and cache
 * broadcasts into status text, seek bar and menu updates. Each episode's seek position is stored
 * in the cache service under the episode URI.
 */
package com.mivorio.dev245803.app709841;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.mivorio.dev245803.app709841.CacheItem.CacheState;

import java.util.Date;

/**
 * Holds the index of the shown track in a shared playlist and handles to the two services. Each
 * service has a pair of flags: one is set when bindService is issued and one when the connection
 * arrives. Together they let onStart bind at most once per start and tell onStop whether it must
 * unbind.
 */
public class Podcast28579_Episode extends MivorioActivity {

    /**
     * Shared by every instance of this page; its only use here is the parent reachability check.
     */
    private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

    /**
     * Stays -1 until onCreate resolves it; loadTrack reads it to build a category label.
     */
    int analyticsId = -1;

    /**
     * Static and false in this class. It makes onPrepareOptionsMenu hide the download, cancel and
     * delete options, and it keeps the two download entries out of the context menu.
     */
    private static boolean downloadEnabled = false;

    /**
     * Index of the shown episode in playlist, or -1 before any track is loaded. Only loadTrack and
     * the saved-state restore in onCreate assign it, and onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;
    /**
     * True only between a connection callback that delivers a service and either the disconnect
     * callback or onStop. While it is true, startAudioService skips binding and just refreshes the
     * seek UI.
     */
    private boolean audioBound;
    private AudioService audioService;

    private boolean cacheBound;
    /**
     * Set as soon as the audio bind is requested, before the connection arrives. A second onStart
     * or a play tap during the wait therefore does not bind again, and onStop unbinds whenever
     * this or audioBound is set.
     */
    private boolean audioStarting;
    /**
     * The cache-service counterpart of audioStarting: it is set when the bind is issued and
     * cleared together with cacheBound in onStop.
     */
    private boolean cacheBinding;
    private AudioCacheService audioCache;
    /**
     * The episode list shown here. The audio connection callback may replace it with the service's
     * own playlist object, so that indices match what the player uses.
     */
    private Playlist playlist;
    /**
     * Flipped on every blinker tick so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible;

    private View buttonsLayout;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Drives the blinking elapsed time while paused; startBlinking and stopBlinking are the only
     * callers of its start and stop.
     */
    private BlinkHandler blinker;
    private MenuItem goToTrackItem;
    private int toolbarColor;
    private int toolbarTintColor = -536870913;
    /**
     * Stays false here, so onCreateOptionsMenu removes the share option from the inflated menu.
     */
    private boolean showShare = false;
    /**
     * Default play mode; onStart replaces it with the preference value. The play button and the
     * context menu's play entry pass it to startPlayback. Only STREAM lets a remote episode that
     * is not yet downloaded play at once; any other mode downloads it first.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Main-thread handler used to restore the status text a few seconds after a deletion notice.
     */
    private final Handler handler = new Handler();

    private final PlayClickListener playListener = new PlayClickListener();
    private final PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Each receiver is null while unregistered. onStart creates and registers it once, and onStop
     * unregisters and clears it, so registration stays balanced across repeated starts.
     */
    private AudioServiceReceiver audioReceiver     = null;
    private FileDownloaderReceiver downloaderReceiver    = null;
    private AudioCacheServiceReceiver cacheReceiver   = null;

    /**
     * Only the blink runnable is built here, because views cannot be looked up before onCreate
     * sets the layout.
     */
    public Podcast28579_Episode() {
        blinker = new BlinkHandler(new Runnable() {
            @Override
            public void run() {
                // The text view is found lazily by setCurrentTimeText, so ticks that come before
                // that lookup do nothing.
                if (timeCurrentText != null) {
                    // Shows the text when the flag is true and hides it otherwise, then inverts
                    // the flag. Starting from false, the ticks go hidden, shown, hidden, and so
                    // on.
                    if (blinkVisible) {
                        timeCurrentText.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentText.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Looks the seek bar up once and caches it; onStop clears the cache so the next call looks it
     * up again. Callers test this result and then use the seekBar field directly, which holds the
     * same object.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache service's state for the file and falls back to the given state when that
     * state is NONE or the cache is not bound. For example, with fallback PLAYING, a cache entry
     * of STREAMING yields STREAMING, while a NONE entry yields PLAYING.
     */
    private CacheState resolveCacheState(String file, CacheState fallback) {
        CacheState result;

        CacheState type = audioCache != null ? audioCache.getType(file) : CacheState.NONE;

        if (type != CacheState.NONE) {
            result = type;
        } else {
            result = fallback;
        }

        return result;
    }

    /**
     * Works out the tint for the controls and applies it. A color of -1 asks for the toolbar
     * theme's text color; if the theme attribute resolves to 0, the previous tint is kept. Any
     * other value is used as given. Called with -1 from onCreate and with the swatch tint from
     * onToolbarSwatchReady.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarTintColor = color;
        }

        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            // SRC_IN keeps the icon's shape and paints it entirely in the tint.
            image.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        // The elapsed, status, total, track number and date texts get the same tint as the play
        // and pause icons; any view missing from the layout is skipped.
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTintColor);
        }
    }

    /**
     * Sends the intent with startService every time so the command reaches the service, then binds
     * only if no connection exists yet. When the page is already bound, no connection callback
     * will follow, so the seek UI is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            // Marks the bind as pending so that onStart and onStop treat it like an established
            // one.
            audioStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekUi();
        }
    }

    /**
     * Turns a state name from a broadcast into the enum. A null or unknown name gives null, which
     * sends the state-change receiver down its reset branch.
     */
    private static AudioService.PlaybackState parsePlaybackState(String state) {
        if (state == null) {
            return null;
        }
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant; the
            // catch below turns that into null.
            return AudioService.PlaybackState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same as parsePlaybackState, but for cache states; STATUS_CHANGE broadcasts with a null or
     * unknown name are then ignored.
     */
    private static CacheState parseCacheState(String state) {
        if (state == null) {
            return null;
        }
        try {
            return CacheState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Adds an entry only if its id is absent, so repeated calls while building the same menu do
     * not duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its label. The state is
     * dereferenced to get that label, so callers must pass a non-null value.
     */
    private void setStatusText(CacheState state) {
        if (statusText == null) {
            // Lazy lookup; onStop clears the field so the view is found again after a restart.
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                String statusString = state.getLabel(this);

                statusText.setText(statusString);
            }
        }
    }

    /**
     * Starts or prepares playback of the shown track, and does nothing when trackIndex is not
     * valid for the playlist. A bound service gets the playlist first, so the TRACK_INDEX in the
     * intent refers to this list. Local files and assets play at once. Remote episodes need the
     * cache service: a downloaded copy plays from it, STREAM mode plays from the network, and
     * otherwise a download is queued whose completion broadcast starts playback.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 2 matches the PLAYER_TYPE extra sent below and the value that the
                // state receiver and the connection callback test for.
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    // The seek bar's position is both sent as SEEK_TO and stored in the cache
                    // under the episode URI, so the service starts where the bar shows and the
                    // page can restore that position later.
                    int seekTo = getSeekPosition();

                    intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);

                    if (audioCache != null) {
                        audioCache.putInt(item.uri, seekTo);
                    }
                    // The status is set before the service answers; a later STATE_CHANGED
                    // broadcast replaces it.
                    setStatusText(CacheState.PLAYING);
                    startAudioService(intent);
                } else if (item.isLiveStream() || !item.isRemote()) {
                    // Already downloaded or not a remote episode: nothing to start here
                } else if (audioCache != null) {
                    // A downloaded copy plays from the cache whatever the play mode is.
                    if (audioCache.isDownloaded(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();

                        intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                        audioCache.putInt(item.uri, seekTo);
                        CacheState audioStatus = CacheState.PLAYING;

                        // If the service is already on this episode, the status shows whether it
                        // is streaming rather than playing from storage. getCurrentItem is
                        // dereferenced here, so a bound service is expected to have a current
                        // item.
                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    audioStatus = CacheState.STREAMING;
                                } else {
                                    audioStatus = CacheState.PLAYING;
                                }
                            }
                        }
                        setStatusText(audioStatus);
                        startAudioService(intent);
                    } else if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();

                        intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                        audioCache.putInt(item.uri, seekTo);
                        CacheState audioStatus = CacheState.STREAMING;

                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isPlayingFromCache()) {
                                    audioStatus = CacheState.PLAYING;
                                } else {
                                    audioStatus = CacheState.STREAMING;
                                }
                            }
                        }
                        setStatusText(audioStatus);
                        startAudioService(intent);
                    } else if (isDownloadable(item.uri)) {
                        String fromUri = item.uri;

                        if (fromUri != null && fromUri.length() > 0) {
                            // Without external storage nothing is queued and a toast explains why.
                            // Otherwise the bar position is stored under the URI before the
                            // download is requested, and a refused request shows its own toast.
                            if (CachePrefs.isStorageAvailable()) {
                                audioCache.putInt(item.uri, getSeekPosition());
                                if (!audioCache.download(fromUri, false, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Without a bound cache service a remote episode cannot be checked or
                    // downloaded, so only an error toast appears.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the surrounding controls layout
     * at the matching listener. A tap anywhere on the layout therefore pauses while playing and
     * plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the cache service is bound and the file is in none of the states QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING. For example, NONE, CANCELLED or ERROR give true, and an
     * unbound cache gives false.
     */
    private boolean isDownloadable(String fromUri) {
        boolean result = false;

        if (audioCache != null) {
            CacheState type = audioCache.getType(fromUri);
            if (type != CacheState.QUEUED && type != CacheState.DOWNLOADING &&
                    type != CacheState.DOWNLOADED && type != CacheState.PLAYING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Shows the episode at index and makes it the current one; an index with no item is ignored
     * and leaves trackIndex unchanged. After filling the text views it reads the cache status and
     * saved position, sets the duration and updates the option items. Finally, when the audio
     * service is bound, it overlays the live player state.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Set first, because every helper below reads the track through trackIndex.
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String pubDate = "";
                // An unparseable date is shown as the raw string. A parsed one becomes a span
                // relative to now, with minutes as the finest unit and abbreviated words and
                // months.
                if (item.date != null && item.date.length() > 0) {
                    Date dt = DateParser.parse(item.date);
                    Date now = new Date();

                    if (dt != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = item.date;
                    }
                }

                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }

                text = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is zero-based, so index 0 of a 12-item list is shown as 1 of 12.
                    String trackYofX = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (text != null) {
                        text.setText(trackYofX);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.date_text);
                // The date row is hidden when there is no date text at all.
                if (pubDate != null && pubDate.length() > 0) {
                    if (text != null) {
                        text.setText(pubDate);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.description_text);
                if (text != null) {
                    // A missing description shows a placeholder string instead of nothing.
                    if (description != null) {
                        text.setText(description);
                    } else {
                        text.setText(getString(R.string.no_description));
                    }
                }

                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                text = (TextView) findViewById(R.id.artist_text);
                String nowPlaying = "";

                // The artist heading, divider and text show only when nowPlaying has text;
                // otherwise all three are hidden together.
                if (nowPlaying.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null) {
                        text.setText(nowPlaying);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                // Cache status and saved position are applied before the live player state below,
                // which replaces them when the service is playing this episode.
                updateCacheStatus(item.uri);

                restoreCachedProgress(item.uri);

                // The item's duration is multiplied by 1000 to set the seek bar maximum, so 1800
                // becomes 1,800,000. A duration of 0 leaves the previous maximum and total text in
                // place.
                if (item.duration > 0) {
                    String durString = TimeFormatter.formatDuration(item.duration);
                    setTotalTimeText(durString);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoMenuItem();
                updateDownloadMenuItems();

                // Mirrors the player. Playing refreshes the seek UI and status, paused makes the
                // time blink, and stopped resets progress. Preparing shows buffering for a remote
                // episode that has no downloaded copy.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekUi();
                        stopBlinking();

                        String currentFile = getCurrentFileUri();
                        // The cache state wins over PLAYING, so an episode the cache marks as
                        // streaming reads STREAMING.
                        CacheState state = resolveCacheState(currentFile, CacheState.PLAYING);
                        setStatusText(state);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        String currentFile = getCurrentFileUri();
                        CacheState state = resolveCacheState(currentFile, CacheState.STOPPED);
                        setStatusText(state);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isRemote()) {
                                    boolean cached = false;
                                    if (audioCache != null) {
                                        cached = audioCache.isDownloaded(currentItem.uri);
                                    }
                                    if (!cached) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                String title_for_analytics = getActivityTitleForAnalytics();
                String category = "Podcast ("+AppIdResolver.getAppName(this, analyticsId)+")";
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this page, whichever track it is on.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True only when the cache is bound and reports QUEUED or DOWNLOADING for the file.
     */
    private boolean isQueuedOrDownloading(String file) {
        boolean result = false;

        if (audioCache != null) {
            CacheState state = audioCache.getType(file);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Stricter than isPlayingPlaylist, because the service must also be on the shown track. A true
     * result guarantees that audioService is non-null, which the context menu relies on before
     * calling it.
     */
    private boolean isCurrentTrackActive() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Compares a broadcast's file with the shown URI; a null or empty argument returns false
     * before any lookup.
     */
    private boolean isCurrentFile(String file) {
        boolean result = false;

        if (file != null && file.length() > 0) {
            String thisFile = getCurrentFileUri();

            if (file.equals(thisFile)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Pauses only if the service is on the shown track, so a pause tap here cannot pause a
     * different episode. The cache entry is marked PAUSED before the PAUSE command is sent, so
     * status reads based on the cache agree straight away.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if (playlist != null) {
                boolean active = false;

                if (playlist.isSameAs(audioService.getPlaylist())) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        active = true;
                    }
                }

                if (active) {
                    if (audioCache != null) {
                        audioCache.setType(getCurrentFileUri(), CacheState.PAUSED);
                    }
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Shows free text such as buffering, download progress or error messages; the next
     * setStatusText call replaces it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns zero when the seek bar is not in the layout.
     */
    private int getSeekPosition() {
        int result = 0;

        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }

        return result;
    }

    /**
     * Shows whatever state the cache holds for the file; does nothing while the cache is unbound.
     */
    private void updateCacheStatus(String file) {
        if (audioCache != null) {
            CacheState type = audioCache.getType(file);

            setStatusText(type);
        }
    }

    /**
     * Empty when there is no playlist or no loaded track. Callers compare it with broadcast URIs,
     * which are checked to be non-empty first, so it matches nothing.
     */
    private String getCurrentFileUri() {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return ((item != null) ? item.uri : "");
    }

    /**
     * Applies the position the cache stored for the file. For example, 95000 moves the bar there
     * and sets the elapsed text from formatTime. Zero or less leaves the bar and text untouched.
     */
    private void restoreCachedProgress(String currentFile) {

        if (audioCache != null) {
            int seekPos = audioCache.getInt(currentFile);

            if (seekPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPos);
                    String posString = TimeFormatter.formatTime(seekPos);
                    setCurrentTimeText(posString);
                }
            }
        }
    }

    /**
     * Shows the go-to item when the service plays this playlist but the playlist's current index
     * differs from the shown track, for example shown track 2 with current index 5. The menu is
     * invalidated only when the item's visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (goToTrackItem != null) {

            boolean visible = goToTrackItem.isVisible();
            boolean playing = false;
            if (audioService != null) {
                if (trackIndex != -1 && isPlayingPlaylist()) {
                    playing = true;

                    if (playlist != null) {
                        if (playlist.getCurrentIndex() == trackIndex) {
                            playing = false;
                        }
                    }
                }
            }
            if (visible != playing) {
                goToTrackItem.setVisible(playing);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache, and marks the menu for
     * a rebuild only if one of them changed. Download shows for a remote episode without a
     * downloaded copy that the cache would accept, cancel shows while it is downloading, and
     * delete shows once a remote episode has a downloaded copy.
     */
    private void updateDownloadMenuItems() {
        boolean change = false;

        if (audioCache != null && playlist != null) {
            String fileUrl = getCurrentFileUri();
            boolean downloadable = false;
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                // Download items apply only to download sources that are not yet cached. Every
                // other item keeps download and cancel hidden.
                if (currentItem.isRemote() && !audioCache.isDownloaded(fileUrl)) {
                    downloadable = true;
                }
            }

            if (downloadItem != null) {
                boolean vis = downloadItem.isVisible();

                // Visibility is compared first so that an unchanged state does not trigger
                // supportInvalidateOptionsMenu.
                if (vis != (downloadable && isDownloadable(fileUrl))) {
                    downloadItem.setVisible(downloadable && isDownloadable(fileUrl));
                    change = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean vis = cancelDownloadItem.isVisible();
                boolean queuedOrDownloading = false;

                if (audioCache != null) {
                    if (audioCache.getType(fileUrl) == CacheState.DOWNLOADING) {
                        queuedOrDownloading = true;
                    }
                }

                if (vis != (downloadable && queuedOrDownloading)) {
                    cancelDownloadItem.setVisible(downloadable && queuedOrDownloading);
                    change = true;
                }
            }
            if (deleteItem != null) {
                boolean vis = deleteItem.isVisible();

                if (vis != (currentItem != null && currentItem.isRemote() && audioCache.isDownloaded(fileUrl))) {
                    deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCache.isDownloaded(fileUrl));
                    change = true;
                }
            }
        } else {
            // Without a cache or a playlist there is nothing to act on, so all three items are
            // hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                change = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                change = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                change = true;
            }
        }
        // Rebuilding the menu calls onPrepareOptionsMenu, which sets these items again by its own
        // rules.
        if (change) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Moves the bar to zero and the elapsed text to 0:00; used when the player stops or a state
     * broadcast concerns another track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service once a second while it plays. The bar moves only when the service is on
     * the shown track, but the poll keeps rescheduling as long as the service is playing anything.
     * Once the service pauses or stops, the chain ends and only updateSeekUi starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean active = false;
                    if (playlist != null) {
                        active = playlist.isSameAs(audioService.getPlaylist());
                    }
                    if (active) {
                        if (audioService.currentTrackIndex != trackIndex) active = false;
                    }
                    if (active) {
                        int pos = audioService.getPosition();
                        // A position of 0 or less is shown as the start.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            String timeString = TimeFormatter.formatTime(pos);

                            setCurrentTimeText(timeString);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Poll every second to update position
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Syncs the seek bar with the player and installs the drag listener; does nothing until both
     * the bar and the service exist. When the service is prepared and on the shown track, the
     * maximum, position and total time come from it, and polling starts if it is playing.
     * Otherwise the bar shows the position cached for the episode.
     */
    private void updateSeekUi() {
        // Looked up every time rather than through getSeekBar, so the field is filled again after
        // onStop has cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean active = false;
            if (playlist != null) {
                active = playlist.isSameAs(audioService.getPlaylist());
            }
            if (active) {
                if (audioService.currentTrackIndex != trackIndex) active = false;
            }
            if (audioService.isPrepared() && active) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    String timeString = TimeFormatter.formatTime(pos);

                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();

                // A zero duration shows 0:00 as the total.
                if (duration > 0) {
                    String timeString = TimeFormatter.formatTime(duration);
                    setTotalTimeText(timeString);
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Poll every second to update position
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;

                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                // Without a cache or a current item the bar drops to zero, but the elapsed text is
                // left as it was.
                if (audioCache != null && currentItem != null) {
                    int seekPos = audioCache.getInt(currentItem.uri);
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        String timeString = TimeFormatter.formatTime(seekPos);

                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A drag does nothing while the service is unbound. A user drag seeks the player only
            // when it is on the shown track, but the new position is stored whenever the cache is
            // bound, so dragging a track that is not playing sets where it will start.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean active = false;
                            if (playlist != null) {
                                active = playlist.isSameAs(audioService.getPlaylist());
                            }

                            if (active) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    active = true;
                                } else {
                                    active = false;
                                }
                            }
                            if (active) {
                                audioService.seekTo(progress);
                            }

                            String timeString = TimeFormatter.formatTime(progress);

                            setCurrentTimeText(timeString);
                            if (audioCache != null) {
                                String file = getCurrentFileUri();

                                audioCache.putInt(file, progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            // Pause is shown only when the service is playing and is on the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && active);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink, then forces the time visible in case the last tick hid it; skipped while
     * the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentText != null) {
                blinker.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs when the audio bind completes and reconciles playlists. A page with a playlist adopts
     * the service's copy when both are the same list. It pushes its own list only while the
     * service is not preparing, playing or paused, so a running episode from another list is not
     * replaced. A page without a playlist takes the service's list when that list belongs to this
     * class, and loads its current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // If the reference yields null, the flags stay unset and the page behaves as unbound.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                audioBound = true;
                updateSeekUi();

                if (playlist != null) {
                    Playlist playlistCopy = audioService.getPlaylist();

                    if (playlistCopy != null && playlistCopy.size() != 0) {
                        if (playlist.isSameAs(playlistCopy)) {
                            // Sharing the service's object keeps the current index and state
                            // identical on both sides.
                            playlist = playlistCopy;
                        } else if (playlistCopy.playbackState != AudioService.PlaybackState.Preparing && playlistCopy.playbackState != AudioService.PlaybackState.Playing && playlistCopy.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                    // If the service is paused on this list's current item and that item is the
                    // shown track, the time starts blinking to match.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                } else {
                    Playlist playlistCopy = audioService.getPlaylist();

                    if (playlistCopy != null) {
                        if (playlistCopy.size() > 0) {
                            if (audioService.getPlayerType() == 2) {
                                String className = Podcast28579_Episode.this.getClass().getName();

                                // Ownership matches either on the exact class name or when this
                                // class name contains the list's owner name.
                                if (className.equals(playlistCopy.ownerClassName) || className.contains(playlistCopy.ownerName)) {
                                    playlist = playlistCopy;
                                    loadTrack(playlist.getCurrentIndex());
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The fields are cleared so later code treats the player as unbound until a new
            // connection arrives.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache bind completes. It asks the service for this page's cache file, then
     * shows the shown track's cache status and updates the download items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCache = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // onStop saves under the same file name and the LOADED broadcast is matched
                // against it; that broadcast triggers a second menu update once loading finishes.
                audioCache.requestCache("Podcast28579_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Restores the cached position only when the player is not on the shown
                        // track; when it is, updateSeekUi shows the live position instead.
                        if (audioService != null) {
                            boolean sameTrack = true;

                            if (playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist())) {
                                    if (audioService.currentTrackIndex != trackIndex) sameTrack = false;
                                } else {
                                    sameTrack = false;
                                }
                            }
                            if (!sameTrack) {
                                restoreCachedProgress(item.uri);
                            }
                        } else {
                            restoreCachedProgress(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28579_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared navigation helper with the fixed key shown.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }
    
    /**
     * Wires the controls and restores the shown index from saved state. onStart then loads that
     * track or the intent's TRACK_INDEX, binds the services and registers the receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast28579_activity_title);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // A long press on play, pause or the controls layout opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // Resolved only once per instance, with -1 marking it as unresolved.
        if (analyticsId == -1) {
            analyticsId = AppIdResolver.resolve(this, "com.mivorio.dev245803.app709841.Podcast28579");
        }
        
        if (savedInstanceState != null) {
            // A restored index makes onStart reload this track instead of reading the intent
            // again.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
        
            if (intent != null) {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast28579_PlaylistManager.getCurrentPlaylist();
                loadTrack(newIndex);
            }
        }

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor for the theme's text color until the toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Play action for the play button and, while not playing, for the whole controls layout.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View item) {
            startPlayback(playerMode);
            String title_for_analytics = getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause action for the pause button and, while playing, for the controls layout.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View item) {
            pausePlayback();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Called with the toolbar palette. A primary color of -1 leaves both header backgrounds alone,
     * and the tint goes on to applyToolbarColor even when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(tintColor);
    }

    /**
     * Builds the long-press menu for the shown track, and adds nothing beyond the header while the
     * cache or playlist is missing. A remote episode without a downloaded copy gets download,
     * cancel, stream, pause and stop entries as its states allow; any other track gets play, pause
     * and stop. Rewind and delete are considered in both cases. Ids 11 to 19 are matched in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null && currentItem.isRemote() && !audioCache.isDownloaded(getCurrentFileUri())) {
                    // The download pair appears only when downloads are enabled and the cache
                    // would accept this URI.
                    if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    boolean noMenu = false;

                    String fileUri = getCurrentFileUri();
                    if (audioCache != null) {
                        CacheState type = audioCache.getType(fileUri);
                        // The stream entry is left out once the cache reports the episode
                        // streaming, downloading, downloaded, playing or paused.
                        if (type == CacheState.STREAMING || type == CacheState.DOWNLOADING || type == CacheState.DOWNLOADED || type == CacheState.PLAYING || type == CacheState.PAUSED) {
                            noMenu = true;
                        }
                    }

                    if (!noMenu) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackActive returns true only with a bound service, so the calls
                    // after && have one to use.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Here audioService is null, so isCurrentTrackActive is false and the play
                        // entry is added without evaluating the second operand.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind is offered only once the bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered whenever the cache holds a downloaded copy of the shown URI.
                if (audioCache.isDownloaded(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Acts on the ids added in onCreateContextMenu and passes anything else to the base class.
     * Commands go to a bound cache service directly; when it is unbound, they are sent as intents
     * to the cache service instead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case 15:
                startPlayback(playerMode);
                String title_for_analytics = getActivityTitleForAnalytics();
                break;

            case 17:
                // Stop goes to the service only if it is playing this playlist, whichever track it
                // is on.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;

            case 18:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item. The bar resets only if that item is also the shown track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();

                        if (item1 != null) {
                            audioCache.putInt(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case 19:
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentFileUri());
                } else {
                    // With the cache unbound, the same request is sent as a DELETE intent carrying
                    // the URI as FROM_URI.
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;

            case 12:
                if (audioCache != null) {
                    // Entry 12 only downloads. Entry 11 below passes true, so playback starts when
                    // the download finishes, matching the AUTOPLAY extra of the intent fallbacks.
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case 11:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                    startService(intent);
                }
                title_for_analytics = getActivityTitleForAnalytics();
                break;

            case 14:
                // The stream entry forces STREAM mode regardless of the preference.
                startPlayback(PlayerType.STREAM);
                title_for_analytics = getActivityTitleForAnalytics();
                break;

            case 13:
                if (audioCache != null) {
                    // Cancel needs a bound cache; without one it does nothing.
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Inflates the options, keeps the four items whose visibility later code changes, and removes
     * share unless showShare is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are replaced on each inflate, so later updates act on the current menu.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * A new launch while this page exists switches to the manager's current playlist, if there is
     * one, and loads the TRACK_INDEX extra; -1 keeps the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist1 = Podcast28579_PlaylistManager.getCurrentPlaylist();

            if (playlist1 != null) {
                playlist = playlist1;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newIndex != -1) {
                loadTrack(newIndex);
            }
        }
    }

    /**
     * Handles the option items; unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            // The share text is the title, then artist, album and formatted date in brackets when
            // present, then the URI. For example, title T with artist A and an unparseable date
            // gives "T (A)" followed by the URI. Without a playlist it falls back to the page
            // title, and with no item at trackIndex the text is empty.
            case R.id.share: {
                String detail;
                String shareText = "";
                String name = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String title = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String published = item1.date;

                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean havePublished = (published != null && published.length() > 0);

                        if (haveArtist || haveAlbum || havePublished) {
                            title += " (";
                            if (haveArtist) {
                                title += artist;
                                if (haveAlbum) {
                                    title += ", "+album;
                                }
                                if (havePublished) {
                                    Date dt = DateParser.parse(published);

                                    if (dt != null) {
                                        title += ", "+ DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveAlbum) {
                                title += album;
                                if (havePublished) {
                                    Date dt = DateParser.parse(published);

                                    if (dt != null) {
                                        title += ", "+ DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (havePublished) {
                                Date dt = DateParser.parse(published);

                                if (dt != null) {
                                    title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        shareText = title + " " + item1.uri;
                    }
                } else {
                    shareText = name;
                }

                // Sent as a plain-text ACTION_SEND whose text is wrapped in the listening_to
                // string.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                detail = getString(R.string.listening_to, shareText);
                intent.putExtra(Intent.EXTRA_TEXT, detail);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                break;

            // Jumps the page to the playlist's current index, or shows a toast when there is no
            // current index or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Behaves the same as the rewind entry in the context menu.
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();

                        if (item1 != null) {
                            audioCache.putInt(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Recomputes the go-to and download items each time the menu is prepared. Go-to needs the same
     * playlist in the service, a current index, and an index other than the shown track. The
     * download items follow the rules of updateDownloadMenuItems, except that cancel also shows
     * while queued, and all three are hidden while downloads are disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();

                goToTrackItem.setVisible(same && (current != -1) && current != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled) {
            if (audioCache != null && playlist != null) {
                String fileUrl = getCurrentFileUri();
                boolean downloadable = false;
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null) {
                    if (currentItem.isRemote() && !audioCache.isDownloaded(fileUrl)) {
                        downloadable = true;
                    }
                }

                if (downloadItem != null) {
                    downloadItem.setVisible(downloadable && isDownloadable(fileUrl));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUrl));
                }

                if (deleteItem != null) {
                    deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCache.isDownloaded(fileUrl));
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

    /**
     * Only the shown index is saved; onStart gets the playlist back from the playlist manager.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    
    /**
     * Loads the playlist from the manager if none is held and shows the saved or requested track.
     * It then reads the play-mode preference, binds both services once and registers the three
     * receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast28579_PlaylistManager.getCurrentPlaylist();

            playlist = Podcast28579_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known index wins over the intent, so returning to the page keeps the episode last
            // shown.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (newIndex != -1) {
                        loadTrack(newIndex);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // This intent is only used to bind; no command is sent with startService here. The flag
        // blocks a second bind until onStop.
        if (!audioBound && !audioStarting) {
            audioStarting = true;

            Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            bindService(
                    new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // State, track, position and error broadcasts from the player feed AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Progress, completion, cancellation and error broadcasts from the file downloader feed
        // FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Cache loading, download, deletion, cancellation, error and status broadcasts feed
        // AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // On a first start or after onStop the service field is null, so this does nothing and the
        // connection callback repeats it.
        updateSeekUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    } 

    /**
     * Saves the cache file under the name requested on connect. It unbinds each service if a bind
     * was issued, even one that never completed, unregisters the receivers, and drops cached views
     * so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // With the cache unbound, a SAVE_CACHE intent carrying the file name asks the service to
        // save instead.
        if (audioCache != null) {
            audioCache.saveCache("Podcast28579_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28579_cache.dat");
            startService(intent);
        }

        if (audioBound || audioStarting) {
            unbindService(audioConnection);

            audioBound = false;
            audioStarting = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are looked up again after a restart; updateSeekUi and getSeekBar rely on
        // that.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reflects player broadcasts. A state change applies only when it comes from player type 2
     * with a known state and concerns the playlist's current item at the shown index; any other
     * state change resets progress, shows play and stops the blink. Position changes for the shown
     * file move the bar and are saved, track changes load the new track, and errors show the error
     * state while the player is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");

                int playerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
                AudioService.PlaybackState parsedState = parsePlaybackState(state);

                if (playerType == 2 && playlist != null && item != null && parsedState != null) {
                    // The playlist's current index and its current item must both match, so a
                    // broadcast about another episode falls to the reset branch.
                    if (playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                        AudioService.PlaybackState playbackState = parsedState;

                        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                        if (playbackState == AudioService.PlaybackState.Playing) {
                            updateSeekUi();
                            stopBlinking();

                            String currentFile = getCurrentFileUri();
                            CacheState audioState = resolveCacheState(currentFile, CacheState.PLAYING);
                            setStatusText(audioState);
                        } else if (playbackState == AudioService.PlaybackState.Paused) {
                            startBlinking();
                            setStatusText(CacheState.PAUSED);
                        } else if (playbackState == AudioService.PlaybackState.Stopped) {
                            resetProgress();
                            stopBlinking();

                            String currentFile = getCurrentFileUri();
                            CacheState state1 = resolveCacheState(currentFile, CacheState.STOPPED);
                            setStatusText(state1);
                        } else if (playbackState == AudioService.PlaybackState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(trackIndex);

                                if (currentItem != null) {
                                    if (currentItem.isRemote()) {
                                        boolean cached = false;

                                        if (audioCache != null) {
                                            cached = audioCache.isDownloaded(currentItem.uri);
                                        }
                                        if (!cached) {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                        }

                        // Once playback starts, the go-to item may need to be shown or hidden.
                        if (playbackState == AudioService.PlaybackState.Playing) {
                            updateGotoMenuItem();
                        }
                    } else {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");

                // The broadcast's file must equal the shown URI; the position is also saved in the
                // cache so it can be restored later.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);

                        String posString = TimeFormatter.formatTime(seekPosition);

                        setCurrentTimeText(posString);
                    }
                    if (audioCache != null) {
                        audioCache.putInt(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);
                // The page follows the player to a new track only if the index differs from the
                // shown one and is valid for this playlist.
                if (newIndex != trackIndex && playlist != null && playlist.isValidIndex(newIndex)) {
                    loadTrack(newIndex);
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows downloader progress, cancellation and errors for the shown URI only, and each of these
     * cases updates the download items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0);

                        // With a known size, the text shows both amounts, and both are converted
                        // by toProgressUnits to fit the progress bar's int range. The bar stays
                        // visible while converted progress is below converted size and hides once
                        // it reaches it: 40 of 100 shows it, 100 of 100 hides it. With an unknown
                        // size only the byte count is shown.
                        if (size > 0) {
                            String message = TimeFormatter.formatProgress(context, progress, size,
                                    context.getString(R.string.downloading_x_of_y_bytesize));

                            setStatusMessage(message);
                            int progressInt = TimeFormatter.toProgressUnits(progress);
                            int sizeInt = TimeFormatter.toProgressUnits(size);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(sizeInt);
                                downloadProgress.setProgress(progressInt);
                                downloadProgress.setVisibility((progressInt < sizeInt) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String message = TimeFormatter.formatSize(context, progress,
                                    context.getString(R.string.downloading_x_bytesize));

                            setStatusMessage(message);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // Cancellation shows the CANCELLED status and hides the progress bar.
                        setStatusText(CacheState.CANCELLED);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // A message from the downloader is shown inside the error_message string;
                        // without one, the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts, each filtered to this page's cache file or to the shown
     * URI. Loading, download start, completion, deletion, cancellation, errors and status changes
     * each end in a status or menu update.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String file;
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");

                // Only this page's cache file counts; cache loads for other files are ignored.
                if (filename != null && filename.equals("Podcast28579_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden
                // and the menu updated. Then either playback starts or a DOWNLOADED status is
                // shown, depending on the AUTOPLAY extra.
                file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");

                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);

                        // Autoplay marks the cache entry PLAYING, together with the player's
                        // position when the player is bound, and starts the player on the shown
                        // track. This intent carries no SEEK_TO.
                        if (autoPlay) {
                            Intent serviceIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            setStatusText(CacheState.PLAYING);
                            if (file != null) {
                                if (audioCache != null && playlist != null) {
                                    // -1 stands for no bound player; in that case only the state
                                    // is set.
                                    int seekPosition = -1;

                                    if (audioService != null) {
                                        seekPosition = audioService.getPosition();
                                    }

                                    if (seekPosition != -1) {
                                        audioCache.putIntOfType(file, seekPosition, CacheState.PLAYING);
                                    } else {
                                        audioCache.setType(file, CacheState.PLAYING);
                                    }
                                }
                            }
                            serviceIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                            startAudioService(serviceIntent);
                        } else {
                            setStatusText(CacheState.DOWNLOADED);
                            if (file != null) {
                                if (audioCache != null && playlist != null) {
                                    int seekPosition = -1;

                                    if (audioService != null) {
                                        seekPosition = audioService.getPosition();
                                    }

                                    if (seekPosition != -1) {
                                        audioCache.putIntOfType(file, seekPosition, CacheState.DOWNLOADED);
                                    } else {
                                        audioCache.setType(file, CacheState.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
                file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // The deleted notice stays for 4.5 seconds. Then the status goes back to
                        // the player's playing or paused state, or else to the cache state, and
                        // the menu is updated.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else {
                                            if (audioCache != null) {
                                                setStatusText(audioCache.getType(getCurrentFileUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCache != null) {
                                            setStatusText(audioCache.getType(getCurrentFileUri()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast28579_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");

                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        setStatusText(CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");

                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under FILE rather than FROM_URI and the state by
                // name; an unparseable name changes nothing.
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");
                        CacheState type = parseCacheState(statusString);
                        if (type != null) {
                            setStatusText(type);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }
}
