/*
 * Shows one podcast episode from the shared playlist and drives its playback and offline caching
 * through two bound services. onStart loads the playlist, picks the track from saved state or the
 * launching intent, binds the audio service and the audio cache service, and registers three
 * broadcast receivers; onStop saves the cache file, unbinds and unregisters, so service and
 * receiver references are set only between those two calls. User actions go out as service calls
 * or intents. Playback state, position, download progress and cache changes come back as
 * broadcasts, which are filtered to the displayed track before they touch the seek bar, status
 * line and menus. The cache service also stores a seek position per URI, which restores the bar
 * when the audio service is not on this track.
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

import com.mivorio.dev245803.app709841.AudioService.PlaybackState;
import com.mivorio.dev245803.app709841.CacheItem.CacheState;

import java.util.Date;

/**
 * Overrides setContentView(), the toolbar hooks and the analytics hooks of MivorioActivity near
 * the end. Several view fields below are looked up lazily because onStop clears some of them and
 * they must be found again on the next use.
 */
public class Podcast28569_Episode extends MivorioActivity
{
    /**
     * Static and false here: while it is false, onPrepareOptionsMenu hides the download, cancel
     * and delete items, and onCreateContextMenu skips the two download entries, whatever the cache
     * state.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Stays -1 until onCreate resolves it from the app id string; onCreate resolves it only while
     * it is still -1, and showTrack passes it to AppIdResolver.getAppName.
     */
    int analyticsId = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();
    /**
     * Index of the displayed item in playlist, -1 while no track is shown. showTrack sets it only
     * after playlist.getItem has returned an item, and it is saved under the "Track" key when the
     * activity is recreated.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected runs. onStop checks it
     * together with audioServiceBound so a bind that is still pending gets unbound too, and
     * onStart checks it so it does not bind twice.
     */
    private boolean audioBindRequested;
    private boolean audioServiceBound;
    /**
     * Set by audioServiceConnection and cleared on disconnect or in onStop. Each use is
     * null-checked because broadcasts and clicks can arrive while the service is unbound.
     */
    private AudioService audioService;
    /**
     * Taken from Podcast28569_PlaylistManager or adopted from the audio service. When both
     * describe the same list, onServiceConnected swaps in the service's instance, so the current
     * index shown here is the service's.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Same pair of bound and requested flags as for the audio service, used for the cache service
     * binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Holds the per-URI cache state and saved seek positions. It is null until
     * cacheServiceConnection connects; while it is null, the download and delete actions fall back
     * to intents sent with startService.
     */
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Preferred mode for the play button and the Play context entry. Every onStart replaces it
     * with the value from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Looked up lazily through getSeekBar and replaced in updateProgress. onStop sets it to null
     * so the next start finds the view again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Background colour from the toolbar swatch. It is kept only when it differs from the
     * 0xffffffff sentinel.
     */
    private int toolbarColor;

    /**
     * Runs the delayed status restore that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the play and pause images and colour for the time, status, track and date texts.
     * applyColors overwrites it; this default survives only while the theme lookup in applyColors
     * yields nothing.
     */
    private int highlightColor = 0xdfffffff;    // aRGB

    /**
     * One instance of each listener, so updatePlayPauseButtons can swap the listener on
     * buttonsView without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Visibility the next blink tick gives the current time text; it is flipped after each tick.
     */
    private boolean blinkVisible;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so each method that changes
     * their visibility checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Each tick shows the current time text when blinkVisible is set and hides it otherwise, then
     * flips the flag, so successive ticks alternate. A tick with no time view changes nothing, not
     * even the flag. startBlinking and stopBlinking start and stop the timer according to the
     * playback state.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It moves the seek bar only when the service
     * plays this activity's playlist at the displayed index; a position of 0 or less shows 0:00.
     * It reposts itself only while playing, so pausing or stopping ends the loop until
     * updateProgress posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Same as playlist != null && playlist.isSameAs(the service playlist), written as
                // a double negation.
                boolean playingPlaylist = !(playlist == null || !playlist.isSameAs(audioService.getPlaylist()));
                boolean ourTrack = (playingPlaylist && audioService.currentTrackIndex == trackIndex);
                if (ourTrack) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Posted on the seek bar with a delay of 1000 ms, so the next tick runs on the
                // view's message queue.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Finds the view on first use and again after onStop has cleared the field. Callers still
     * null-check the result because the layout may lack the view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Prefers the cache's own state over the caller's default. A cache reporting DOWNLOADED for
     * the URI gives DOWNLOADED, while a missing cache service or a NONE entry gives the default,
     * such as PLAYING from the playing branch of the state handlers.
     */
    private CacheState getCacheStatus(String uri, CacheState defaultStatus) {
        CacheState type, status = CacheState.NONE;
        if (audioCache != null) {
            type = audioCache.getType(uri);
            if (type != CacheState.NONE)
                status = type;
        }

        if (status == CacheState.NONE)
            status = defaultStatus;

        return status;
    }

    /**
     * Sets highlightColor and applies it to the player controls and header texts. The value
     * 0xffffffff acts as a sentinel that means "take the text colour of the toolbar theme".
     * onCreate passes the sentinel before any swatch is known, and onToolbarSwatchReady later
     * passes the swatch text colour.
     */
    private void applyColors(int textColor) {
        if (textColor == 0xffffffff) {
            int res = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // If the theme attribute resolves to 0, highlightColor keeps whatever it held before,
            // which on the first call is the field default.
            if (res != 0)
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
        }
        else
            highlightColor = textColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the image's alpha and replaces its colour, so the icon shapes stay and only
        // their colour changes.
        if (imageView != null)
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(highlightColor);

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(highlightColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(highlightColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(highlightColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(highlightColor);
    }

    /**
     * Starts the audio service with the intent and binds it once. When it is already bound, no new
     * connection callback comes, so the seek bar and buttons are refreshed at once instead of
     * waiting for onServiceConnected.
     */
    private void startAudioService(Intent intent) {
        // We need to start the service BEFORE binding to it so that it will stay running after we unbind
        startService(intent);

        if (audioServiceBound == false) {
            // The request is marked before bindService so onStop can unbind even if the connection
            // never arrives.
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateProgress();
    }

    /**
     * Add a menu item only if it hasn't been added already.
     *
     * @param menu        The menu contain the items.
     * @param id          ID of the item.
     * @param stringResId Resource ID of the string for this item.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        // A duplicate id would show the entry twice, so an item that already exists with this id
        // is left as it is.
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, stringResId);
    }

    /**
     * Shows a blank status for STOPPED and READY, so an idle track shows no status; each other
     * state shows its label from CacheState.getLabel. The view is looked up lazily because onStop
     * clears the cached reference.
     */
    private void updateStatus(CacheState cacheState) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cacheState.getLabel(this));
        }
    }

    /**
     * Start playback of the specified track.
     *
     * The logic is:
     * 1) If it's local, play it without regard to caching.
     * 2) If it's streamable, play it without regard to caching.
     * 3) If it's downloaded and cached, play locally.
     * 4) If it's downloadable and streaming is preferred, stream it.
     * 5) If it's downloadable and streaming is not preferred, download it and play it when the download completes.
     *
     * @param type The Preferred player type.
     */
    private void startPlayback(PlayerType type) {
        // Does nothing without a playlist or with a trackIndex outside it, so a play tap before
        // onStart has loaded the playlist is ignored.
        if (playlist == null || playlist.isValidIndex(trackIndex) == false)
            return;

        // Before the PLAY intent, a bound service receives the playlist and the player type 2 that
        // the receivers and intents also use. An unbound service receives only the intent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem playItem = playlist.getItem(trackIndex);
        if (playItem == null)
            return;

        // Local files and live streams skip the cache lookup. The position shown on the seek bar
        // goes out as SEEK_TO and is also written to the cache under the item URI, so a bar
        // dragged to 65000 before tapping play starts playback there.
        if (playItem.isLocal() || playItem.isLiveStream()) {
            Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
            intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPos);
            // For these items the seek position is saved only when the cache service is bound.
            if (audioCache != null)
                audioCache.putInt(playItem.uri, seekPos);

            updateStatus(CacheState.PLAYING);

            startAudioService(intent);
        }
        else if (playItem.isLiveStream() == false && playItem.isRemote()) {
            if (audioCache != null) {
                if (audioCache.contains(playItem.uri)) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPos);
                    audioCache.putInt(playItem.uri, seekPos);

                    // The label depends on how the service already handles this file: STREAMING if
                    // it is streaming the displayed URI, PLAYING otherwise.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        updateStatus(CacheState.STREAMING);
                    else
                        updateStatus(CacheState.PLAYING);

                    startAudioService(intent);
                }
                else if (type == PlayerType.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPos);
                    audioCache.putInt(playItem.uri, seekPos);

                    // The reverse of the cached branch: PLAYING if the service already plays this
                    // file from the cache, STREAMING otherwise.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                        updateStatus(CacheState.PLAYING);
                    else
                        updateStatus(CacheState.STREAMING);

                    startAudioService(intent);
                }
                else if (canDownload(playItem.uri)) {
                    String downloadUrl = playItem.uri;

                    if (downloadUrl != null && downloadUrl.length() > 0) {
                        // Checked before the download, so a missing external store produces a
                        // toast instead of a download request.
                        if (CachePrefs.isStorageAvailable()) {
                            // The bar position is saved first so playback after the download can
                            // resume from it.
                            audioCache.putInt(playItem.uri, getSeekPosition());
                            if (audioCache.download(downloadUrl, false, true) == false)
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays with the preferred mode read in onStart. onCreate attaches it to the play button, and
     * updatePlayPauseButtons attaches it to buttonsView while nothing plays.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Attached to the pause button, and to buttonsView while playing. pausePlayback ignores the
     * tap unless the service is on the displayed track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Shows exactly one of the two buttons and points the buttonsView click at the matching
     * action, so a tap anywhere in the controls pauses while playing and plays otherwise. Each
     * missing view is skipped on its own.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false without a cache service, and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * entries. Any other state, including NONE and STREAMING, allows a download.
     */
    private boolean canDownload(String uri) {
        boolean valid = false;

        if (audioCache != null) {
            CacheState type = audioCache.getType(uri);
            valid = type != CacheState.QUEUED && type != CacheState.DOWNLOADING &&
                    type != CacheState.DOWNLOADED && type != CacheState.PLAYING;
        }

        return valid;
    }

    /**
     * Displays the playlist item at the given index and syncs the controls with it. It returns
     * early, without changing trackIndex, when there is no playlist or no item at that index. The
     * order of steps is: texts, then cache status and saved position, then duration and menus, and
     * last the service's playback state.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String displayDate = "";
        if (item.date != null && item.date.length() > 0) {
            // A parsed date is shown relative to now, at minute resolution, with abbreviated
            // units. A date DateParser cannot read is shown as the raw string, and an empty one
            // hides the date view.
            Date releaseDate = DateParser.parse(item.date);
            Date nowDate = new Date();
            if (releaseDate != null)
                displayDate = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                displayDate = item.date;
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        String trackText = "";
        if (this.trackIndex != -1 && playlist != null) {
            // The counter is one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
            // x_of_y string.
            trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            textView = (TextView) findViewById(R.id.track_text);
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            textView = (TextView) findViewById(R.id.track_text);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (displayDate != null && displayDate.length() > 0) {
            if (textView != null) {
                textView.setText(displayDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            if (description != null)
                textView.setText(description);
            else
                textView.setText(getString(R.string.no_description));
        }

        TextView headingTextView = (TextView)findViewById(R.id.artist_heading);
        View headingView = (View)findViewById(R.id.artist_line);
        TextView contentTextView = (TextView) findViewById(R.id.artist_text);
        // The artist line is always empty, so the artist views stay hidden
        String artistLine = "";

        if (artistLine.length() > 0) {
            if (headingTextView != null)
                headingTextView.setVisibility(View.VISIBLE);
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (contentTextView != null) {
                contentTextView.setText(artistLine);
                contentTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingTextView != null)
                headingTextView.setVisibility(View.GONE);
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (contentTextView != null)
                contentTextView.setVisibility(View.GONE);
        }

        // Cache state and saved position are applied before the duration, so the bar shows the
        // stored position of the new track before its maximum is set from item.duration.
        refreshCacheStatus(item.uri);
        restoreProgress(item.uri);

        if (item.duration > 0) {
            // The maximum is item.duration times 1000, so a duration of 90 gives a maximum of
            // 90000.
            setTotalTime(TimeFormatter.formatDuration(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        updateGotoVisibility();
        updateMenuItems();
        // Uses the same state mapping as the STATE_CHANGED broadcast handler, so a track opened
        // while the service is already running shows the right buttons, status and blinking at
        // once.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == PlaybackState.Playing) {
                updateProgress();
                startBlinking();
                updateStatus(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
            }
            else if (playbackState == PlaybackState.Paused) {
                stopBlinking();
                updateStatus(CacheState.PAUSED);
            }
            else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                updateStatus(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
            }
            else if (playbackState == PlaybackState.Preparing) {
                startBlinking();

                // Buffering is shown only for remote items that have no cached copy.
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(this.trackIndex);
                    if (playItem != null && playItem.isRemote() && (audioCache == null || audioCache.contains(playItem.uri) == false))
                        showStatus(getString(R.string.buffering));
                }
            }
        }

        getActivityTitleForAnalytics();
        String screenName = "Podcast (" + AppIdResolver.getAppName(this, analyticsId) + ")";
    }

    /**
     * Pauses only when the service is on this activity's playlist at the displayed index. The
     * cache entry is marked PAUSED before the PAUSE intent goes out, so a status later read from
     * the cache already says PAUSED.
     */
    private void pausePlayback() {
        boolean playingPlaylist = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        boolean ourTrack = (playingPlaylist && audioService.currentTrackIndex == trackIndex);
        if (ourTrack) {
            if (audioCache != null)
                audioCache.setType(getCurrentUri(), CacheState.PAUSED);

            // The PAUSE command goes to the service as an intent, like the PLAY and STOP commands.
            startService(new Intent("com.mivorio.dev245803.app709841.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Connection for the audio service. On connect it stores the instance, refreshes progress and
     * reconciles this activity's playlist with the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // When the reference yields null, nothing is marked bound; audioBindRequested stays
            // set, so onStop still unbinds.
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService != null) {
                audioServiceBound = true;
                updateProgress();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service receives this playlist. An equal playlist is replaced here
                    // by the service's instance. A different one replaces the service's list only
                    // when that list is not preparing, playing or paused, so a list that is in use
                    // elsewhere is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
                        // Only replace the service's playlist when it isn't preparing, playing or paused
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu is rebuilt so onPrepareOptionsMenu recomputes the go-to
                    // item against the new service state.
                    supportInvalidateOptionsMenu();
                    // Blinking stops when the service is paused on the displayed track, matching
                    // the Paused handling in showTrack and in the state receiver.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }
                else {
                    // With no playlist of its own, the activity adopts the service's list when
                    // that list is non-empty, has player type 2 and names this class as its owner,
                    // either by full class name or by containing ownerName. It then shows the
                    // service's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String name = getClass().getName();
                        if (name.equals(servicePlaylist.ownerClassName) || name.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // audioBindRequested is left as it is, so onStop still calls unbindService.
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for the cache service. It loads this screen's cache file, then refreshes status,
     * position and menus for the displayed track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service object
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // The same file name is matched against LOADED broadcasts and used by onStop when
                // it saves the cache.
                audioCache.requestCache("Podcast28569_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // Restore the saved position unless the service is on this track
                        boolean ourTrack = false;
                        if (audioService != null)
                            ourTrack = (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                        // When the audio service is on this track, its live position takes
                        // precedence, and updateProgress and progressUpdater drive the bar.
                        if (ourTrack == false)
                            restoreProgress(item.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        // Drops the cache reference; cacheBindRequested is left set, so onStop still unbinds.
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Receives the audio service broadcasts registered in onStart and maps them onto the controls
     * of the displayed track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Remember that this all runs in the UI thread

            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");

                // Only follow the service while it plays this activity's current track
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || currentItem.isSameAs(playlist.getCurrentItem()) == false) {
                    // Any other case, such as another player type or another track, resets the bar
                    // and time, shows the play button and starts blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }

                // The STATE extra has to be the exact name of a PlaybackState constant for valueOf
                // to map it.
                PlaybackState playbackState = PlaybackState.valueOf(state);

                updatePlayPauseButtons(playbackState == PlaybackState.Playing);

                // Playing blinks the time and takes the status from the cache, with PLAYING as
                // fallback. Paused stops blinking. Stopped resets the bar and blinks. Preparing
                // blinks and may show buffering.
                if (playbackState == PlaybackState.Playing) {
                    updateProgress();
                    startBlinking();
                    updateStatus(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
                }
                else if (playbackState == PlaybackState.Paused) {
                    stopBlinking();
                    updateStatus(CacheState.PAUSED);
                }
                else if (playbackState == PlaybackState.Stopped) {
                    resetProgress();
                    startBlinking();
                    updateStatus(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
                }
                else if (playbackState == PlaybackState.Preparing) {
                    startBlinking();

                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(trackIndex);
                        if (playItem != null && playItem.isRemote() && (audioCache == null || audioCache.contains(playItem.uri) == false))
                            showStatus(getString(R.string.buffering));
                    }
                }

                // The go-to item is rechecked only when a track is actually playing.
                if (playbackState == PlaybackState.Playing)
                    updateGotoVisibility();
            }
            else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the displayed URI are applied. The position is also stored in
                // the cache, so leaving and reopening the episode restores it.
                String file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");

                if (isCurrentFile(file) == false)
                    return;

                int position = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);

                if (getSeekBar() != null) {
                    // Always update the seekbar and the current time even if it's not playing this track
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }

                if (audioCache != null)
                    audioCache.putInt(file, position);
            }
            else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here
            }
            else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. The local trackIndex shadows the field, so
                // the comparison names the outer instance explicitly.
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast28569_Episode.this.trackIndex)
                    showTrack(trackIndex);
            }
            else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
                // Service errors are shown only while the service is bound.
                if (audioService != null)
                    updateStatus(CacheState.ERROR);
            }
        }
    }

    /**
     * Receives the file downloader broadcasts and updates the status, the progress bar and the
     * menus for the displayed URI only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Remember that this all runs in the UI thread

            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                // A missing or empty URI, or any other episode's URI, is ignored, so progress for
                // other files cannot overwrite this screen's status.
                if (uri == null || uri.length() <= 0 || uri.equals(getCurrentUri()) == false)
                    return;

                long bytesRead = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0);
                String sizeText;

                // A total of 0 means the size is unknown; then only the bytes read appear in the
                // status, and the progress bar is left as it is.
                if (totalBytes > 0) {
                    sizeText = TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                    showStatus(sizeText);

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

                    if (downloadProgress != null)
                    {
                        // Maximum, progress and the hide check all go through toProgressUnits, so
                        // they compare on the same scale. The bar hides once progress reaches the
                        // total.
                        downloadProgress.setMax(TimeFormatter.toProgressUnits(totalBytes));
                        downloadProgress.setProgress(TimeFormatter.toProgressUnits(bytesRead));
                        downloadProgress.setVisibility(TimeFormatter.toProgressUnits(bytesRead) < TimeFormatter.toProgressUnits(totalBytes) ? View.VISIBLE : View.GONE);
                    }
                }
                else {
                    sizeText = TimeFormatter.formatSize(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
                    showStatus(sizeText);
                }

                // Menu visibility follows the cache state, which changes as a download moves
                // through its states.
                updateMenuItems();
            }
            else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || uri.equals(getCurrentUri()) == false)
                    return;

                // Both cancel and error hide the progress bar. The error branch shows the message
                // from the broadcast when it has one, and the generic ERROR label otherwise.
                updateStatus(CacheState.CANCELLED);
                clearDownloadProgress(Podcast28569_Episode.this);
                updateMenuItems();
            }
            else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || uri.equals(getCurrentUri()) == false)
                    return;

                String errorStr = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");

                if (errorStr != null && errorStr.length() > 0)
                    showStatus(context.getString(R.string.error_message, errorStr));
                else
                    updateStatus(CacheState.ERROR);

                clearDownloadProgress(Podcast28569_Episode.this);
                updateMenuItems();
            }
        }
    }

    /**
     * Receives the cache service broadcasts. LOADED is matched by cache file name; each other
     * action is filtered to the displayed URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String archiveFileName;
            String from;

            // Remember that this all runs in the UI thread

            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
                // Other screens' cache files are ignored. Loading this one can change which
                // download items apply.
                archiveFileName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
                if (archiveFileName == null || archiveFileName.equals("Podcast28569_cache.dat") == false)
                    return;

                updateMenuItems();
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                from = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (from == null || from.length() <= 0 || from.equals(getCurrentUri()) == false)
                    return;

                updateMenuItems();
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                from = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (from == null || from.length() <= 0 || from.equals(getCurrentUri()) == false)
                    return;

                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar hides, and the
                // AUTOPLAY extra chooses between starting playback and only marking the file
                // downloaded.
                clearDownloadProgress(Podcast28569_Episode.this);
                updateMenuItems();
                // If this is for auto play, send an Intent to the play the downloaded file
                boolean shouldPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                if (shouldPlay) {
                    Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    updateStatus(CacheState.PLAYING);

                    if (from != null && audioCache != null && playlist != null) {
                        // -1 stands for "no service position". In that case only the state is set
                        // and any saved seek position stays; with a bound service, the service's
                        // current position is stored together with the state.
                        int currentPosition = (audioService != null) ? audioService.getPosition() : -1;
                        if (currentPosition != -1)
                            audioCache.putIntOfType(from, currentPosition, CacheState.PLAYING);
                        else
                            audioCache.setType(from, CacheState.PLAYING);
                    }

                    playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    // The PLAY intent carries only the track index and the player type, with no
                    // SEEK_TO. startAudioService binds the service if the activity is not yet
                    // bound.
                    startAudioService(playIntent);
                }
                else {
                    updateStatus(CacheState.DOWNLOADED);

                    if (from != null && audioCache != null && playlist != null) {
                        int currentPosition = (audioService != null) ? audioService.getPosition() : -1;
                        if (currentPosition != -1)
                            audioCache.putIntOfType(from, currentPosition, CacheState.DOWNLOADED);
                        else
                            audioCache.setType(from, CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
                from = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (from == null || from.length() <= 0 || from.equals(getCurrentUri()) == false)
                    return;

                // The deleted notice stays for 4500 ms. Then the runnable puts back a status taken
                // from the service first and from the cache second, and refreshes the menus.
                showStatus(context.getString(R.string.status_deleted));
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying())
                                    updateStatus(CacheState.PLAYING);
                                else if (audioService.isPaused())
                                    updateStatus(CacheState.PAUSED);
                                else if (audioCache != null)
                                    updateStatus(audioCache.getType(getCurrentUri()));
                            }
                            else if (audioCache != null)
                                updateStatus(audioCache.getType(getCurrentUri()));

                            updateMenuItems();
                        }
                    }, 4500);
                }

                // The toast appears in addition to the status line.
                Toast.makeText(Podcast28569_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
                from = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (from == null || from.length() <= 0 || from.equals(getCurrentUri()) == false)
                    return;

                // A cancelled cache download shows CANCELLED and refreshes the menus; this branch
                // does not touch the progress bar.
                updateStatus(CacheState.CANCELLED);
                updateMenuItems();
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
                from = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (from == null || from.length() <= 0 || from.equals(getCurrentUri()) == false)
                    return;

                String errorStr = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");

                // As in the downloader receiver, a message from the broadcast takes precedence
                // over the generic ERROR label.
                if (errorStr != null && errorStr.length() > 0)
                    showStatus(context.getString(R.string.error_message, errorStr));
                else
                    updateStatus(CacheState.ERROR);

                updateMenuItems();
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its file in the FILE extra, not in FROM_URI, and its STATUS
                // extra must be the name of a CacheState constant for valueOf.
                from = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
                if (from == null || from.length() <= 0 || from.equals(getCurrentUri()) == false)
                    return;

                String statusCode = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");

                if (statusCode != null) {
                    CacheState status = CacheState.valueOf(statusCode);
                    updateStatus(status);
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers and
     * isCurrentFile reject empty URIs, so no broadcast matches while no track is shown.
     */
    private String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Only a positive stored position moves the bar; 0 leaves the bar where it is.
     */
    private void restoreProgress(String uri) {
        if (audioCache != null) {
            int seekPos = audioCache.getInt(uri);
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatTime(seekPos));
            }
        }
    }

    /**
     * The item shows when the service plays this playlist but its current index differs from the
     * displayed track, for example the service on index 3 while index 5 is shown. The menu is
     * rebuilt only when the visibility actually changes.
     */
    private void updateGotoVisibility() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean mightBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() &&
                    (playlist != null && playlist.getCurrentIndex() == trackIndex ? false : true);
            if (visible != mightBeVisible) {
                gotoTrackItem.setVisible(mightBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Narrower than isPlayingPlaylist: the service must be on this playlist and at the displayed
     * index.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * True whenever the service holds an equal playlist, whatever track it is on; stop and rewind
     * use this test.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A null or empty URI does not match.
     */
    private boolean isCurrentFile(String uri) {
    return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    /**
     * QUEUED counts as downloading here, while updateMenuItems shows cancel only for DOWNLOADING.
     */
    private boolean isDownloading(String uri) {
        boolean valid = false;

        if (audioCache != null) {
            CacheState type = audioCache.getType(uri);
            valid = type == CacheState.QUEUED || type == CacheState.DOWNLOADING;
        }

        return valid;
    }

    /**
     * Hides the download progress bar of the given activity, looking the bar up first when the
     * field is still null.
     */
    private static void clearDownloadProgress(Podcast28569_Episode activity) {
        if (activity.downloadProgress == null)
            activity.downloadProgress = (ProgressBar)activity.findViewById(R.id.download_progress);

        if (activity.downloadProgress != null)
            activity.downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Returns 0 without a seek bar. Otherwise it returns the bar's progress, which the PLAY
     * intents send as SEEK_TO.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing without a cache service; otherwise shows the stored state of the URI.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCache != null)
            updateStatus(audioCache.getType(uri));
    }

    /**
     * Needs both the timer and the time view. The view is made visible at once, so blinking starts
     * from a shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Syncs the seek bar with the service, or else with the cached position, then installs the
     * seek listener and updates the buttons. The bar is looked up again because onStop clears it.
     * Without a bar or a service, nothing changes.
     */
    private void updateProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean playingPlaylist = !(playlist == null || !playlist.isSameAs(audioService.getPlaylist()));
        boolean ourTrack = (playingPlaylist && audioService.currentTrackIndex == trackIndex);
        // With a prepared service on this track, the service's duration becomes the maximum and
        // its position becomes the progress. progressUpdater is scheduled while the service plays.
        if (audioService.isPrepared() && ourTrack) {
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int dur = audioService.getDuration();
            if (dur > 0)
                setTotalTime(TimeFormatter.formatTime(dur));
            else
                setTotalTime("0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            // Otherwise the saved position of the displayed item is shown, or 0:00 when no
            // positive position is stored. Without a cache or an item, only the bar goes to 0.
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

            if (audioCache != null && item != null) {
                int seekPos = audioCache.getInt(item.uri);

                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        // A new listener replaces the old one on each call. A user drag seeks the service only
        // when it is on this track, but the time text and the cached position follow the drag in
        // every case, so the next play sends the dragged position as SEEK_TO.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser == true && audioService != null) {
                    boolean playingPlaylist = !(playlist == null || !playlist.isSameAs(audioService.getPlaylist()));
                    boolean ourTrack = (playingPlaylist && audioService.currentTrackIndex == trackIndex);
                    if (ourTrack)
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCache != null) {
                        String uri = getCurrentUri();
                        audioCache.putInt(uri, progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The pause button shows only when the service is playing this exact track.
        updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache, and invalidates the menu
     * only if one of them changed. After invalidation, onPrepareOptionsMenu recomputes them again
     * and also applies downloadsEnabled.
     */
    private void updateMenuItems() {
        boolean needUpdate = false;

        if (audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean remoteAndNotInCache = false;
            if (item != null && item.isRemote()) {
                remoteAndNotInCache = !audioCache.contains(uri);
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Download needs a remote item that is not cached and a state that canDownload
                // accepts.
                boolean mightBeVisible = remoteAndNotInCache && canDownload(uri);
                if (visible != mightBeVisible) {
                    downloadItem.setVisible(mightBeVisible);
                    needUpdate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel shows only while the cache reports DOWNLOADING for the URI.
                boolean mightBeVisible = remoteAndNotInCache && audioCache != null && audioCache.getType(uri) == CacheState.DOWNLOADING;
                if (visible != mightBeVisible) {
                    cancelDownloadItem.setVisible(mightBeVisible);
                    needUpdate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete shows only for remote items that the cache reports as downloaded.
                boolean mightBeVisible = item != null && item.isRemote() && audioCache.isDownloaded(uri);
                if (visible != mightBeVisible) {
                    deleteItem.setVisible(mightBeVisible);
                    needUpdate = true;
                }
            }
        }
        else {
            // Without a cache or a playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needUpdate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needUpdate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needUpdate = true;
            }
        }

        if (needUpdate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Both time setters look the view up lazily and do nothing when the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Moves the bar to 0 and sets the time text to 0:00. The maximum and the total time stay as
     * they are.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Shows any text, while updateStatus maps a CacheState to its label.
     */
    private void showStatus(String status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(status);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Wires the controls and restores the track index. The play and pause buttons and buttonsView
     * are registered for context menus, so a long press opens the playback menu built in
     * onCreateContextMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28569_activity_title);

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = (View) findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved at most once per instance.
        if (analyticsId == -1)
            analyticsId = AppIdResolver.resolve(this, "com.mivorio.dev245803.app709841.Podcast28569");

        // Reads the index under the same "Track" key that onSaveInstanceState writes. onStart
        // shows that track once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28569_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // AdLoader fills the contentAdLayout container, and the volume keys control the music
        // stream while this screen is in front.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme colour; onToolbarSwatchReady recolours when a swatch arrives.
        applyColors(0xffffffff);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved; the playlist comes from the playlist manager again in onStart.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows the track, reads the play mode, binds both services and registers
     * the receivers. onStop releases everything bound or registered here. The flags and null
     * checks keep a repeated onStart from binding or registering twice.
     */
    @Override
    protected void onStart(){
        super.onStart();
        if (playlist == null) {
            playlist = Podcast28569_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast28569_PlaylistManager.getCurrentPlaylist();
        }

        // A restored or already shown index takes precedence over the launching intent's
        // TRACK_INDEX.
        if (playlist != null) {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                        showTrack(track);
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent is used only to bind. startAudioService starts the service explicitly
        // later, when playback begins.
        if (audioServiceBound == false && audioBindRequested == false) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // These five actions are the ones AudioServiceReceiver handles.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, intentFilter);
        }

        if (cacheReceiver == null) {
            // DOWNLOADED and ALREADY_IN_CACHE share one branch in AudioCacheServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, intentFilter);
        }

        // Shows the cached position straight away. Once onServiceConnected calls updateProgress
        // again, the service position takes over.
        updateProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Releases everything taken in onStart. The cache is saved first, directly when the service is
     * bound and through a SAVE_CACHE intent otherwise, so positions written during this visit
     * reach the file.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioCache != null) {
            audioCache.saveCache("Podcast28569_cache.dat");
        }
        else {
            Intent saveIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28569_cache.dat");
            startService(saveIntent);
        }

        // Unbinding when a bind was only requested covers a connection that has not arrived yet.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // Cleared so that updateStatus and updateProgress look the views up again next time.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent replaces the stored one. The activity takes the manager's current playlist if
     * it has one, and switches to the intent's TRACK_INDEX when that is present.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast28569_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
                showTrack(track);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28569_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        // The 0xffffffff sentinel leaves the control and header backgrounds alone. The text colour
        // always goes through applyColors, where the same sentinel selects the theme colour.
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;

            // Set the background color of the controls
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);

            // Set the background color of the header
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(this.toolbarColor);
        }
        applyColors(swatchTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the four items that are toggled later and removes share while
        // shareEnabled is false. The base class completes menu creation with its extra flag set to
        // true.
        MenuInflater menuInflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // When sharing is on, the share item is pinned to the action bar with its share
                // icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes the toggled items each time the menu is prepared. Go to track needs the
        // service on this playlist at a valid index other than the displayed one.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean isCurrentTrack = currentIndex == trackIndex;

                gotoTrackItem.setVisible(playingPlaylist && currentIndex != -1 && !isCurrentTrack);
            }
            else
                gotoTrackItem.setVisible(false);
        }

        // The download items need downloadsEnabled, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean remoteAndNotInCache = false;
            if (item != null && item.isRemote())
                remoteAndNotInCache = !audioCache.contains(uri);

            if (downloadItem != null)
                downloadItem.setVisible(remoteAndNotInCache && canDownload(uri));

            // Here cancel also covers QUEUED, through isDownloading.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(remoteAndNotInCache && isDownloading(uri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.isDownloaded(uri));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.preferences:
                // A changed play mode takes effect at the next onStart, which reads playerMode
                // again.
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
            // Builds "title (artist, album, date)" with missing parts left out, then appends the
            // URI. For artist A, album B and a readable date the text is "Title (A, B, date) uri";
            // with only a date it is "Title (date) uri". Without a playlist the activity title
            // alone is used, and the listening_to string wraps the result.
            case R.id.share: {
                String text = "";
                String name = getTitle().toString();
                String url = "";
                String date = "";

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        name = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        date = item2.date;
                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);
                        if (haveArtist || haveAlbum || haveDate) {
                            name += " (";

                            if (haveArtist) {
                                name += artist;

                                if (haveAlbum)
                                    name += ", " + album;

                                if (haveDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null)
                                        name += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (haveAlbum) {
                                name += album;

                                if (haveDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null)
                                        name += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (haveDate) {
                                // A date that DateParser cannot read is skipped; if it was the
                                // only part, the parentheses stay empty.
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null)
                                    name += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            name += ")";
                        }

                        url = item2.uri;
                        text = name + " " + url;
                    }
                } else
                    text = name;

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(sharingIntent);
                return true;
            }
            case R.id.stop:
                // Stop applies whenever the service holds this playlist, on any track.
                if (isPlayingPlaylist())
                    startService(new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;
            case R.id.download:
                // Without the cache service, the download request goes as an intent with AUTOPLAY
                // false.
                if (audioCache != null)
                    audioCache.download(getCurrentUri(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                // Cancel needs the bound cache service; with none it does nothing.
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentUri());
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps the display to the service's current index in the shared playlist; -1
                    // means there is no current track, and a toast appears instead.
                    int curTrack = this.playlist.getCurrentIndex();
                    if (curTrack != -1) {
                        showTrack(curTrack);
                    } else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                // Rewinds whatever track the service plays in this playlist and saves 0 for the
                // playlist's current item, which may differ from the displayed one. The bar resets
                // only when the displayed track is the active one.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null)
                            audioCache.putInt(item2.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.delete:
                // Without the cache service the delete goes as an intent. The cache's DELETED
                // broadcast then updates the status and the menus.
                if (audioCache != null)
                    audioCache.deleteFile(getCurrentUri());
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu for the controls. A remote item that is not cached gets download,
     * cancel, stream, pause and stop entries as its states allow; other items get play, pause and
     * stop according to the service state. Rewind and delete depend on the bar position and the
     * cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, v, contextMenuInfo);

        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && audioCache.contains(getCurrentUri()) == false) {
                    if (downloadsEnabled && canDownload(getCurrentUri())) {
                        addMenuItem(contextMenu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, CONTEXT_MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                    }

                    if (isDownloading(getCurrentUri()))
                        addMenuItem(contextMenu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                    String uri = getCurrentUri();

                    boolean menuEnabled = false;
                    CacheState type;
                    if (audioCache != null) {
                        type = audioCache.getType(uri);
                        // Stream is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused.
                        menuEnabled = type != CacheState.STREAMING && type != CacheState.DOWNLOADING &&
                                type != CacheState.DOWNLOADED && type != CacheState.PLAYING && type != CacheState.PAUSED;
                    }

                    if (menuEnabled) {
                        addMenuItem(contextMenu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(contextMenu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);

                } else if (audioService != null) {
                    // With a service, Play is offered unless the displayed track is active and
                    // playing.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);

                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(contextMenu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                } else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    // Without a bound service, isCurrentTrackActive is false, so Play is added.
                    addMenuItem(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                // Rewind appears once the bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(contextMenu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

                if (audioCache.contains(getCurrentUri()))
                    addMenuItem(contextMenu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the selected context entry. STREAM forces streaming whatever the preference, while
     * PLAY uses playerMode.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                // Download and Play passes true as the third argument, and the intent fallback
                // sets AUTOPLAY to true.
                if (audioCache != null)
                    audioCache.download(getCurrentUri(), false, true);
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);

                    startService(intent);
                }

                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_DOWNLOAD_ONLY:
                if (audioCache != null)
                    audioCache.download(getCurrentUri(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentUri());

                return true;
            case CONTEXT_MENU_STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PLAY:
                startPlayback(playerMode);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                // Pause is applied only while the displayed track is the service's active one.
                if (isCurrentTrackActive())
                    pausePlayback();

                return true;
            case CONTEXT_MENU_STOP:
                if (isPlayingPlaylist())
                    startService(new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class));

                return true;
            case CONTEXT_MENU_REWIND:
                if (isPlayingPlaylist()) {
                    // Same rewind as the options menu item: the service goes to 0, the playlist's
                    // current item is saved at 0, and the bar resets only for the active track.
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null)
                            audioCache.putInt(item2.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case CONTEXT_MENU_DELETE:
                if (audioCache != null)
                    audioCache.deleteFile(getCurrentUri());
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Item ids for the context menu entries, used both when adding entries and when handling them
     * in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
}
