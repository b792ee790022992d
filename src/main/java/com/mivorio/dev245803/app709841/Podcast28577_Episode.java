/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, AudioService for playback and AudioCacheService for downloads and
 * saved positions. onStart loads the playlist, shows the track, binds both services and registers
 * three broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so these
 * two calls must stay paired. The service connections and receivers feed showTrack,
 * syncPlaybackUi, setStatusState and updateDownloadMenuItems, which redraw the episode text, seek
 * bar, play and pause buttons, status line and menus. trackIndex is the episode on screen. Play,
 * pause and seek act on the service only when its playlist matches this one and its
 * currentTrackIndex equals trackIndex.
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

import java.util.Date;

public class Podcast28577_Episode extends MivorioActivity {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static NavigationChecker parentChecker = new NavigationChecker();

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * These four menu items are captured when the options menu is inflated and stay null until
	 * then, so each use checks them for null first.
	 */
	private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

	// Index of the selected item in the playlist
	private int trackIndex = -1;

    /**
     * Taken from the binder in onServiceConnected. It is set back to null on disconnect and in
     * onStop, so every use must check it for null.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested is set before bindService returns, so onStart does not bind a second
     * time while a connection is still pending. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound;
	private boolean serviceBindRequested;

    /**
     * Follows the same bound and requested pattern as the playback service, through
     * cacheConnection. It is null until the cache service connects.
     */
    private AudioCacheService audioCache = null;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * The blink runnable flips this flag on each run, so successive runs alternately show and hide
     * the current time text.
     */
    private boolean captionVisible;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of pinning it to the
	 * toolbar.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Resolved once in onCreate while it still holds -1. Only used to build a page name from the
	 * app name.
	 */
	int pageId = -1;
	/**
	 * Comes from Podcast28577_PlaylistManager, or from the service when the service is already
	 * playing an equal playlist. Many methods treat null as "nothing to show" and return early.
	 */
	private Playlist playlist;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
	private ProgressBar downloadProgress;
    private TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * While false, onPrepareOptionsMenu hides the download, cancel and delete items, and the
	 * context menu leaves out the two download entries.
	 */
	private static boolean downloadFeatureEnabled = false;

    private SeekBar seekBar;

	/**
	 * Starts playback in the mode stored in playbackSource, which onStart reads from the
	 * preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playbackSource);

            getActivityTitleForAnalytics();
		}
	}

	/**
	 * Used both by the pause button and by the buttons area while the track is playing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
            pausePlayback();
		}
	}

	/**
	 * Starts as STREAM and is replaced in each onStart by PodcastPreferences.getDefaultPlayMode.
	 * startPlayback uses it only when the remote file is not yet cached.
	 */
	private PlayerType playbackSource = PlayerType.STREAM; 
	
	/**
	 * Created with the activity on the main thread. Runnables posted to it can touch the views
	 * directly, as the delayed status refresh after a deletion does.
	 */
	private final Handler uiHandler = new Handler();

    /**
     * Colour used to tint the play and pause icons and the text views. applyToolbarColor
     * overwrites it, with either the given colour or the toolbar theme's text colour.
     */
    private int toolbarSwatch = 0xdfffffff;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Keeps the last tintColor from onToolbarSwatchReady that was not -1; that colour is applied
	 * to the controls and header backgrounds.
	 */
	private int iconTint;

    /**
     * Binds this activity to the playback service and settles which playlist the service should
     * hold. It can run after startPlayback has already handed the playlist over, so each branch
     * checks what the service currently has.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. If serviceRef no longer yields a
            // service, nothing below runs and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService != null) {
                serviceBound = true;

                // Update the seek bar and buttons from the service
                syncPlaybackUi();

                // There are three cases. If the service has no playlist, it gets this one. If it
                // has an equal one, this activity adopts the service's instance so current index
                // and state are shared. If it has a different one that is idle, it is replaced. A
                // service that is preparing, playing or paused on another playlist is left alone.
                if (playlist != null) {
                    // Get the current playlist
                    Playlist p = audioService.getPlaylist();

	                if (p == null || p.size() == 0) {
		                // Nothing has been set yet
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 2;
	                } else if (playlist.isSameAs(p)) {
	                    // Set the current playlist reference to the one the service is playing
	                    playlist = p;
	                } else if (p.playbackState != AudioService.PlaybackState.Preparing &&
			                   p.playbackState != AudioService.PlaybackState.Playing &&
			                   p.playbackState != AudioService.PlaybackState.Paused) {
	                    // Otherwise, if the service is no longer playing
	                    // then set it to the currently selected playlist
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 2;
	                }

                    supportInvalidateOptionsMenu();

					// When the service is paused on the track shown here, stopProgressTimer starts
					// the blinking of the time text. This is the same signal the paused branch of
					// showTrack gives.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							stopProgressTimer();
						}

					}
                } else {
                    // We don't have a playlist, so try to get one from the service
                    Playlist p = audioService.getPlaylist();

                    // Without a playlist of its own, the activity adopts the service's playlist
                    // only if it is non-empty, was set with player type 2, and names this class.
                    // The name test is an exact match with ownerClassName or a substring match
                    // with ownerName.
                    if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                        String myName = Podcast28577_Episode.this.getClass().getName();

                        if (myName.equals(p.ownerClassName) || myName.contains(p.ownerName)) {
                            // The service is playing a playlist belonging to this activity, so load it
                            playlist = p;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears both fields so later calls see an unbound service and skip service work until the
        // next bind.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Binds the cache service, asks it to load this screen's cache file, and then refreshes the
     * status line, seek bar and download items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Set before the null check, so a connection that yields no service still counts as
            // bound, and onStop will unbind it.
            cacheBound = true;

            if (audioCache != null) {
                // Load the cache
                audioCache.requestCache("Podcast28577_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        boolean currentFileIsPlaying = false;

                        if (audioService != null) {
                            Playlist p = audioService.getPlaylist();

                            // Tells apart the episode the service is playing right now, whose seek
                            // bar is driven by live positions, from an idle one that should show
                            // its saved position.
                            if (playlist.isSameAs(p) && audioService.currentTrackIndex == trackIndex) {
                                currentFileIsPlaying = true;
                            }
                        }

                        // Only an idle track takes the saved position; otherwise a cached value
                        // could jump the seek bar back behind the live position.
                        if (currentFileIsPlaying == false) {
                            // If the current item in the selected playlist isn't playing
                            // then show the saved position from the cache
                            refreshDownloadProgress(item.uri);
                        }
                    }

                    // Make sure to show download buttons if the current track isn't cached yet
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

    // Blinks the current time text
    private BlinkHandler blinkScheduler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility from the flag and then inverts the flag. When
            // captionVisible is true the text becomes visible and the next run hides it.
            if (currentTimeText != null) {
                if (captionVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);

                captionVisible = !captionVisible;
            }
        }
    });

    // Used to update the progress bar
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's message queue. Returns without rescheduling when views or the
            // service are gone, which ends the loop.
            if (seekBar == null || audioService == null) return;
        
	        // Stopped or preparing services do not move the bar, and since the reschedule below is
	        // skipped the loop ends here too.
	        if (!audioService.isPlaying() && !audioService.isPaused()) return;

	        // Only the service's current track on this same playlist moves the seek bar, so a
	        // different episode playing in the background leaves this screen's bar alone.
	        boolean currentTrackPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	        if (currentTrackPlaying) {
		        int position = audioService.getPosition();
		        // A zero or negative position shows 0:00 instead of a formatted value, matching
		        // resetSeekBar.
		        if (position > 0) {
			        seekBar.setProgress(position);
			        setCurrentTimeText(TimeFormatter.formatTime(position));
		        } else {
			        seekBar.setProgress(0);
			        setCurrentTimeText("0:00");
		        }
	        }
	        // Reschedules itself every 1000 ms only while playing. A pause ends the loop, and
	        // syncPlaybackUi posts it again once playback resumes.
	        if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the buttons, seek bar, time labels and episode text
        // looked up by id throughout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Looks up the controls, wires the click listeners and registers the play button, pause button
     * and buttons area for the context menu, so a long press on any of them calls
     * onCreateContextMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast28577_activity_title);

	    if (playButton == null)
		    playButton = (ImageButton) findViewById(R.id.play);

	    if (playButton != null) {
		    playButton.setOnClickListener(playClickListener);

		    // Register for a context menu on the play button
		    registerForContextMenu(playButton);
	    }

	    if (pauseButton == null)
		    pauseButton = (ImageButton) findViewById(R.id.pause);

	    if (pauseButton != null) {
		    pauseButton.setOnClickListener(pauseClickListener);

		    // Register for a context menu on the pause button
		    registerForContextMenu(pauseButton);
	    }

	    if (buttonsView == null)
		    buttonsView = findViewById(R.id.buttons);

	    if (buttonsView != null) {
		    // Register for a context menu on the buttons area
		    registerForContextMenu(buttonsView);
	    }

	    // pageId is resolved only once, from a fixed class-name key.
	    if (pageId == -1)
	        pageId = AppIdResolver.resolve(this, "com.mivorio.dev245803.app709841.Podcast28577");
	
        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState under "Track". Because trackIndex
            // is no longer -1, onStart will show this track instead of reading the intent extra.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

			if (playlist != null && trackIndex == -1) {
				Intent intent = getIntent();

				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					// Load the playlist
					playlist = Podcast28577_PlaylistManager.getPlaylist();

					showTrack(trackIndex);
				}
			}

        // The ad container is handed to AdLoader, which fills it if the layout has one.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.load(this, adLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // well-known Android behaviour.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // 0xffffffff is the value applyToolbarColor treats as "no colour given", so the first tint
	    // comes from the toolbar theme's text colour.
	    applyToolbarColor(0xffffffff);
    } 

    /**
     * Start playing the episode
     * @param playerType the type of player to use
     */
    private void startPlayback(PlayerType playerType) {
        // Does nothing unless a playlist is loaded and trackIndex is valid in it. No error is
        // shown in that case.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed to the service before the PLAY intent is sent, so the
            // TRACK_INDEX extra refers to this playlist's items.
            if (audioService != null) {
                // Hand this activity's playlist to the service
                audioService.setPlaylist(playlist);
	            audioService.playerType = 2;

	            audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets need no caching, so they are played at once. The start
                // position is taken from the seek bar, which may already show a saved position
                // from the cache, and that position is written back to the cache for this uri.
                if (item.isLocalFile() || item.isAsset() ) {
                    // Play these directly

                    Intent msg = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    msg.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                    msg.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);

                    // Resume playing where we left off
                    int start = getSeekPosition();
                    msg.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", start);
                    if (audioCache != null)
                        audioCache.putInt(item.uri, start);

                    setStatusState(CacheItem.CacheState.PLAYING);

                    startPlayerService(msg);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCache != null) {
                        // A true result from audioCache.isDownloaded for this uri is taken to mean the
                        // file is already cached, so it is played from there.
                        if (audioCache.isDownloaded(item.uri)) {
                            // If the file is in the cache already, play it from there

                            Intent msg = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            msg.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                            msg.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);

                            // Resume playing where we left off
                            int start = getSeekPosition();
                            msg.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", start);
                            audioCache.putInt(item.uri, start);

                            // The status reads STREAMING only when the service is already
                            // streaming this same file; otherwise the cached copy is reported as
                            // PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusState(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusState(CacheItem.CacheState.PLAYING);
                            }

                            startPlayerService(msg);
                        } else {
                            // If the file is not in the cache, stream it
	                        if (playerType == PlayerType.STREAM) {
		                        Intent msg = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		                        msg.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
		                        msg.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);

		                        // Resume where play was last left off
		                        int start = getSeekPosition();
		                        msg.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", start);
		                        // audioCache is known to be non-null on this path, because the
		                        // outer branch already checked it.
		                        audioCache.putInt(item.uri, start);

		                        // If the service is already playing this file from the cache, the
		                        // status keeps saying PLAYING instead of switching to STREAMING.
		                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
			                        setStatusState(CacheItem.CacheState.PLAYING);
		                        } else {
			                        setStatusState(CacheItem.CacheState.STREAMING);
		                        }

		                        startPlayerService(msg);
	                        } else {
		                        // Otherwise start downloading it
		                        if (isDownloadable(item.uri)) {
			                        String uri = item.uri;
			                        // Make sure the URL is valid
			                        if (uri != null && uri.length() > 0) {
				                        // Download the file
				                        if (CachePrefs.isStorageAvailable()) {
					                        // The seek bar position is saved first, so once the
					                        // download finishes and autoplay starts, playback can
					                        // resume from the saved position.
					                        int start = getSeekPosition();
					                        audioCache.putInt(item.uri, start);

					                        // Plays automatically when its done
					                        if (!audioCache.download(uri, false, true)) {
						                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					                        }
				                        } else {
					                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				                        }

			                        }
		                        }
	                        }
                        }
	                } else {
	                    // Reached when the cache service has not connected yet. A remote file can
	                    // be neither checked nor downloaded without it.
	                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	                }
                }
            }
        }
    }

    /**
     * startService runs first so the service keeps running even after this activity unbinds in
     * onStop. Binding is what lets the activity read state straight from the service.
     */
    private void startPlayerService(Intent intent) {
        // Make sure to start the service in case it hasn't been started yet
        startService(intent);

        // Then make sure to bind to it if its not already bound
        // so we can listen in on its status updates
        if (serviceBound == false) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * Acts only when the service is on this playlist and at this track. Pausing from another
     * episode's screen has no effect.
     */
    private void pausePlayback() {
        if (audioService != null) {
            boolean serviceIsInThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean currentTrackPlaying = serviceIsInThisPlaylist && audioService.currentTrackIndex == trackIndex;

            if (currentTrackPlaying) {
                if (audioCache != null) {
                    // Marks the uri PAUSED in the cache before the service is told, so status
                    // lookups through the cache show paused.
                    audioCache.setType(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }

                Intent msg = new Intent("com.mivorio.dev245803.app709841.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(msg);
            }
        }
    }

    /**
     * Shows free text such as buffering or download progress. The status view is looked up lazily,
     * because onStop clears it.
     */
    private void setStatusMessage(String message) {
	    if (statusText == null)
		    statusText = (TextView) findViewById(R.id.status_text);

	    if (statusText != null) {
		    statusText.setText(message);
	    }
    }

    /**
     * STOPPED and READY show an empty line. Every other state shows the label that the CacheState
     * itself supplies.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
        }
    }


    /**
     * Falls back to defaultState when the cache has no entry or is not bound. For example, an
     * unbound cache with a default of PLAYING gives PLAYING; a cache reporting DOWNLOADED gives
     * DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCache != null) {
            state = audioCache.getType(url);
        }

        if (state == CacheItem.CacheState.NONE)
            state = defaultState;

        return state;
    }

    /**
     * Returns an empty uri when the playlist has no item at trackIndex. Without a playlist the uri is
     * empty, which isCurrentFile never accepts.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Used as the resume point for new playback, so playback starts where the seek bar shows. The
     * seek bar may hold a saved cache position or the user's last drag, and gives 0 when it is
     * missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return getSeekBar().getProgress();
        else
            return 0;
    }

    /**
     * Rejects null and empty names, so broadcasts without a file name never match the empty uri
     * returned when no track is shown.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }

    /**
     * True when the service holds a playlist equal to this one, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares playlist and index only, so it is also true while the service is paused or stopped
     * on this track.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Counts both waiting and active downloads, which is when a cancel entry is offered. Without a
     * bound cache it reports false.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean isQueued = false;
        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getType(uri);
            isQueued = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
        }
        return isQueued;
    }

    /**
     * Without a bound cache it is false. With one, a state of NONE or CANCELLED gives true, while
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING give false.
     */
    private boolean isDownloadable(String uri) {
        boolean isDownloadable = false;
        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getType(uri);
            isDownloadable = (state != CacheItem.CacheState.QUEUED &&
                              state != CacheItem.CacheState.DOWNLOADING &&
                              state != CacheItem.CacheState.DOWNLOADED &&
                              state != CacheItem.CacheState.PLAYING);
        }

        return isDownloadable;
    }

    /**
     * Works out visibility for the download, cancel and delete items, sets only the items whose
     * visibility changed, and invalidates the menu once. Invalidating makes Android call
     * onPrepareOptionsMenu again, which decides the final visibility.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;

        if (audioCache != null && playlist != null) {
            String currentFileUri = getCurrentFileUri();
            AudioItem track = playlist.getItem(trackIndex);
            // Only remote tracks for which audioCache.isDownloaded returns false count as downloadable.
            // Non-remote tracks hide all three items.
            boolean downloadable = track != null && track.isRemote() && audioCache.isDownloaded(currentFileUri) == false;

            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean newVisibility = downloadable && isDownloadable(currentFileUri);
                if (oldVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = downloadable && (audioCache != null && audioCache.getType(currentFileUri) == CacheItem.CacheState.DOWNLOADING);

                if (oldVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean newVisibility = false;

                if (track != null && track.isRemote()) {
                    newVisibility = audioCache.isDownloaded(getCurrentFileUri());
                }

                if (oldVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    changed = true;
                }
            }
        } else {
            // Hide all the download items
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the "go to current track" item when the service plays another track of this same
     * playlist. For example, it is shown when the service is on index 3 and this screen shows
     * index 1.
     */
    private void updateGotoTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean oldVisibility = goToCurrentTrackItem.isVisible();
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistActive() && playlist.getCurrentIndex() != trackIndex;

            if (oldVisibility != newVisibility) {
                goToCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

	/**
	 * Looks the view up lazily, because onStop sets seekBar to null and syncPlaybackUi looks it up
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

    /**
     * Puts the bar and the current time label back at zero, as done when playback of this track
     * stops.
     */
    private void resetSeekBar() {
	    if (seekBar == null)
		    seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

	    setCurrentTimeText("0:00");
    }

    /**
     * Starts the blink handler, so the current time label flashes. It is called when this track is
     * paused.
     */
    private void stopProgressTimer() {
        if (blinkScheduler != null)
            blinkScheduler.start();
    }

    /**
     * Stops the blinking and forces the label visible, so it is never left hidden half-way through
     * a blink. It does nothing when the label has not been looked up yet.
     */
    private void startProgressTimer() {
	    if (blinkScheduler != null && currentTimeText != null) {
	        blinkScheduler.stop();

	        currentTimeText.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Exactly one of play and pause is visible. A tap on the buttons area does the opposite of the
     * current state: it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            // When the user presses anywhere on the buttons view
            // switch to the opposite of the current state, eg. play to pause
            // or pause to play
            View.OnClickListener listener = playing ? pauseClickListener : playClickListener;

            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Does nothing when the playlist has no item at newIndex; trackIndex changes only for a real
	 * item. It then fills the text views, seek bar, status and menus for that item and mirrors the
	 * service's state.
	 */
	private void showTrack(int newIndex) {
		if (playlist != null) {
            AudioItem item = playlist.getItem(newIndex);

            if (item != null) {
	            trackIndex = newIndex;

	            String title = item.title;
	            String description = item.description;

	            String displayDate = "";
	            String artist = "";

	            // A date that parses is shown as a relative span with minute resolution and
	            // abbreviated units and months. One that does not parse is shown as the raw
	            // string.
	            if (item.date != null && item.date.length() > 0) {
					long eventDate;
					long currentDate = new Date().getTime();

					Date itemDate = DateParser.parse(item.date);
		            if (itemDate != null) {
			            eventDate = itemDate.getTime();
			            CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(eventDate, currentDate, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
			            displayDate = relativeDate.toString();
		            } else {
			            displayDate = item.date;
		            }
	            }

	            TextView textView;

	            // Show the title
	            textView = (TextView) findViewById(R.id.title_text);
	            if (textView != null)
		            textView.setText(title);

	            // Show the track position within the playlist
	            textView = (TextView) findViewById(R.id.track_text);
	            if (trackIndex != -1 && playlist != null) {
	                // The position is shown one-based. Index 0 in a playlist of 12 passes 1 and 12
	                // to the x_of_y format.
	                String trackText = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	                if (textView != null) {
	                    textView.setText(trackText);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            } else if (textView != null) {
	                textView.setVisibility(View.GONE);
	            }

	            // Show the date
	            textView = (TextView) findViewById(R.id.date_text);
	            if (displayDate != null && displayDate.length() > 0) {
	                if (textView != null) {
	                    textView.setText(displayDate);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            } else if (textView != null) {
	                textView.setVisibility(View.GONE);
	            }

	            // Show the description
	            textView = (TextView) findViewById(R.id.description_text);
	            if (textView != null) {
	                if (description != null) {
	                    textView.setText(description);
	                } else {
	                    textView.setText(getString(R.string.no_description));
	                }
	            }

	            // Set the artist
	            boolean showArtist = artist != null && artist.length() > 0;
	            // The artist heading, its divider line and the artist text are shown or hidden
	            // together, following showArtist.
	            textView = (TextView) findViewById(R.id.artist_heading);
	            View artistLine = findViewById(R.id.artist_line);
	            TextView artistText = (TextView) findViewById(R.id.artist_text);
	            if (showArtist) {
	                if (textView != null) {
	                    textView.setVisibility(View.VISIBLE);
	                }
	                if (artistLine != null) {
	                    artistLine.setVisibility(View.VISIBLE);
	                }
	                if (artistText != null) {
                        artistText.setText(artist);
	                    artistText.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (textView != null) {
	                    textView.setVisibility(View.GONE);
	                }
	                if (artistLine != null) {
	                    artistLine.setVisibility(View.GONE);
	                }
	                if (artistText != null) {
	                    artistText.setVisibility(View.GONE);
	                }
	            }

	            // Show the download status if any
	            refreshCacheStatus(item.uri);
	            refreshDownloadProgress(item.uri);

	            // Show the track duration
	            if (item.duration > 0) {
	                setTotalTimeText(TimeFormatter.formatDuration(item.duration));

	                if (getSeekBar() != null) {
	                    seekBar.setMax(item.duration * 1000);
	                }
	            }

	            updateGotoTrackItem();
	            updateDownloadMenuItems();

	            // Follows the same branches as the state broadcast in AudioServiceReceiver, so
	            // opening a track while the service is already busy shows the same controls that a
	            // live update would.
	            if (audioService != null) {
		            updatePlayPauseButtons(audioService.isPlaying());

		            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		            if (playbackState == AudioService.PlaybackState.Playing) {
			            syncPlaybackUi();

			            startProgressTimer();

			            setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
		            } else if (playbackState == AudioService.PlaybackState.Paused) {
			            stopProgressTimer();

			            setStatusState(CacheItem.CacheState.PAUSED);
		            } else if (playbackState == AudioService.PlaybackState.Stopped) {
			            resetSeekBar();
			            startProgressTimer();
		            
			            setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
		            } else if (playbackState == AudioService.PlaybackState.Preparing) {
			            startProgressTimer();

			            // "Buffering" is shown only for remote items for which audioCache.isDownloaded
			            // returns false, or when no cache is bound.
			            if (playlist != null) {
				            // item is reused here and reloaded from trackIndex, which showTrack
				            // has just set to newIndex.
				            item = playlist.getItem(trackIndex);
				            if (item != null && item.isRemote() && (audioCache == null || audioCache.isDownloaded(item.uri) == false)) {
					            setStatusMessage(getString(R.string.buffering));
				            }
			            }
		            }
	            }

	            String pageTitle = getActivityTitleForAnalytics();
	            pageTitle = "Podcast (" + AppIdResolver.getAppName(this, pageId) + ")";
            }
		}
	}

    /**
     * Lazy lookup because the label may not have been found yet. When the layout has no such view,
     * the text is silently not shown.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Shows the cache's stored state for the uri and skips the update while the cache is unbound.
     */
    private void refreshCacheStatus(String itemUri) {
        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getType(itemUri);
            setStatusState(state);
        }
    }

    /**
     * Only positive saved positions are applied. A stored 0 leaves the seek bar as it was, since
     * resetting is up to the caller.
     */
    private void refreshDownloadProgress(String itemUri) {
        if (audioCache != null) {
            int savedPosition = audioCache.getInt(itemUri);
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
            }
        }
    }

    /**
     * This is the main listener for updates relating to the playing item
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles broadcasts from the playback service about state, position, track changes
            // and errors. It is registered in onStart and unregistered in onStop, so it only runs
            // while the activity is started.
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because valueOf is applied
                // to it in every branch below.
                String state = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");

                // If its the current playlist and the current item, then update the UI
                if (playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        syncPlaybackUi();
                        startProgressTimer();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        stopProgressTimer();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startProgressTimer();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        startProgressTimer();

                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCache == null || audioCache.isDownloaded(item.uri) == false)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Something else is playing, so reset this track's controls
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startProgressTimer();
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");

                // Make sure its the current track we're dealing with
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    // Save the position again
                    if (audioCache != null) {
                        audioCache.putInt(filename, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
                // Error status is shown only while the playback service is bound to this screen.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * This is the listener for download progress updates
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles broadcasts from the file downloader. Each branch ignores every uri except
            // the shown track's.
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0);

                    // With a known total, the message shows bytes out of the total and the bar is
                    // scaled through toProgressUnits. The bar hides once progress reaches the
                    // total, and an unknown total shows only the downloaded size.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressValue = TimeFormatter.toProgressUnits(progressBytes);
                        int totalValue = TimeFormatter.toProgressUnits(totalBytes);

	                    if (downloadProgress == null)
		                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
	                        downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // If we don't know the total length, just show the progress length
                        setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);

	                if (downloadProgress == null)
		                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

	                if (downloadProgress != null) {
		                downloadProgress.setVisibility(View.GONE);
	                }

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");

                    // A supplied error text is shown inside the error_message format. Without one,
                    // the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

	                if (downloadProgress == null)
		                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

	                if (downloadProgress != null) {
		                downloadProgress.setVisibility(View.GONE);
	                }

                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * This is the listener for status updates coming from the Audio Cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles broadcasts from the cache service about loading, status changes, downloads,
            // deletions, cancellations and errors. As with the other receivers, only events for
            // the shown track or this screen's cache file cause updates.
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");

                // Only the load of this screen's own cache file refreshes the menu. Loads of other
                // cache files are ignored.
                if (cacheFilename != null && cacheFilename.equals("Podcast28577_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String newFilename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");

                if (newFilename != null && newFilename.length() > 0 && newFilename.equals(getCurrentFileUri())) {
                    String newStatus = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");
                    if (newStatus != null) {
                        // The STATUS extra must name a CacheState constant, because valueOf is
                        // applied to it.
                        CacheItem.CacheState type = CacheItem.CacheState.valueOf(newStatus);

                        setStatusState(type);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
	                if (downloadProgress == null)
		                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

	                if (downloadProgress != null) {
		                downloadProgress.setVisibility(View.GONE);
	                }

                    updateDownloadMenuItems();

                    // With autoplay, a finished or already-cached download starts playback at
                    // once; without it, the uri is only marked DOWNLOADED. Both paths record a
                    // position from the service when one is bound, and otherwise only the state.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Send an intent to start playing
                        Intent play = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        setStatusState(CacheItem.CacheState.PLAYING);

                        // Set the start position
                        if (uri != null && audioCache != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            }

                            if (position != -1) {
                                audioCache.putIntOfType(uri, position, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCache.setType(uri, CacheItem.CacheState.PLAYING);
                            }
                        }

                        // Start the AudioService
                        play.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                        play.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                        startPlayerService(play);
                    } else {
                        setStatusState(CacheItem.CacheState.DOWNLOADED);

                        if (uri != null && audioCache != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            }

                            if (position != -1) {
                                audioCache.putIntOfType(uri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCache.setType(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
	                // Shows a deleted message first, then after 1.5 times 3000, that is 4500 ms,
	                // replaces it with the live playback state or the cache state, and refreshes
	                // the menu items.
	                setStatusMessage(context.getString(R.string.status_deleted));

	                if (uiHandler != null) {
		                uiHandler.postDelayed(new Runnable() {
			                @Override
			                public void run() {
				                if (audioService != null) {
					                if (audioService.isPlaying()) {
						                setStatusState(CacheItem.CacheState.PLAYING);
					                } else if (audioService.isPaused()) {
						                setStatusState(CacheItem.CacheState.PAUSED);
					                } else if (audioCache != null) {
						                setStatusState(audioCache.getType(getCurrentFileUri()));
					                }
				                } else if (audioCache != null) {
					                setStatusState(audioCache.getType(getCurrentFileUri()));
				                }

				                updateDownloadMenuItems();
			                }
		                }, (long) (1.5 * 3000));
	                }

                    Toast.makeText(Podcast28577_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cache-side cancellations and errors mirror those from the downloader, but there
                // is no progress bar to hide here.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, keeps the four items that other methods show and hide, and then
        // either pins share to the toolbar with its icon or removes it.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keep references to the menu items
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

	    if (shareEnabled) {
	    	// Show the share button in the toolbar
		    MenuItem share = menu.findItem(R.id.share);
		    if (share != null) {
			    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (share != null) {
				    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					    share.setIcon(R.drawable.ic_share_black_24dp);
				    }
			    }
	    } else {
			// Remove the share button from the menu
			menu.removeItem(R.id.share);
	    }
			
        // Passes the inflater, menu and true to an overload defined on MivorioActivity.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = false;

                boolean serviceIsInThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (serviceIsInThisPlaylist) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    // A current index of -1 means the service's playlist has no current track yet,
                    // so the item stays hidden.
                    if (currentTrackIndex != -1 && currentTrackIndex != trackIndex) {
                        visible = true;
                    }
                }

                goToCurrentTrackItem.setVisible(visible);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadFeatureEnabled && audioCache != null && playlist != null) {
            String currentFileUri = getCurrentFileUri();
	        AudioItem track = playlist.getItem(trackIndex);
	        // Uses the same downloadable test as updateDownloadMenuItems, but cancel here also
	        // covers queued downloads, not only active ones.
	        boolean downloadable = track != null && track.isRemote() && audioCache.isDownloaded(currentFileUri) == false;

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentFileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileUri));
            }

            if (deleteItem != null) {
	            deleteItem.setVisible(track != null && track.isRemote() && audioCache.isDownloaded(currentFileUri));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Jumps to the track the shared playlist marks as current, with a toast when there is
            // none or no playlist is loaded.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                       showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
	        case R.id.share: {
	        		String link = "";
	            if (playlist != null) {
		            AudioItem episode = playlist.getItem(trackIndex);
		            if (episode != null) {
			            String title = episode.title;
			            String artist = episode.artist;
			            String album = episode.album;
			            String date = episode.date;

			            boolean showArtist = artist != null && artist.length() > 0;
			            boolean showAlbum = album != null && album.length() > 0;
			            boolean showDate = date != null && date.length() > 0;

			            // Appends the parts that are present in parentheses after the title. For
			            // example, title Episode 5, artist Host, no album and a parseable date
			            // give Episode 5 (Host, formatted date) followed by a space and the uri. A
			            // date that does not parse is left out.
			            if (showArtist || showAlbum || showDate) {
				            title += " (";
				            if (showArtist) {
				            	title += artist;
				            	if (showAlbum)
				            		title += ", " + album;
				            	if (showDate) {
						            Date eventDate = DateParser.parse(date);
						            if (eventDate != null) {
							            long eventTime = eventDate.getTime();
							            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
							            title += ", " + DateUtils.formatDateTime(this, eventTime, flags);
						            }
					            }
				            } else if (showAlbum) {
				            	title += album;

				            	if (showDate) {
						            Date eventDate = DateParser.parse(date);
						            if (eventDate != null) {
							            long eventTime = eventDate.getTime();
							            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
							            title += ", " + DateUtils.formatDateTime(this, eventTime, flags);
						            }
					            }
				            } else if (showDate) {
				            	Date eventDate = DateParser.parse(date);
					            if (eventDate != null) {
						            long eventTime = eventDate.getTime();
						            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
						            title += DateUtils.formatDateTime(this, eventTime, flags);
					            }
                            }

				            title += ")";
			            }

			            link = title + " " + episode.uri;
		            }
	            } else {
		            // Without a playlist, the activity title is shared instead of an episode.
		            link = getTitle().toString();
	            }

	            Intent sendIntent = new Intent();
	            sendIntent.setAction(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, link));
	            startActivity(sendIntent);
	        	return true;
	        }
            // Rewinds the service's current item to 0 and stores 0 for that item's uri. The seek
            // bar on screen moves only when the service's current track is the one shown.
            case R.id.rewind:
	            if (isPlaylistActive()) {
		            audioService.seekTo(0);

		            if (audioCache != null && playlist != null) {
			            // Remember that we want the file to start from the beginning
			            AudioItem current = playlist.getCurrentItem();
			            if (current != null)
			                audioCache.putInt(current.uri, 0);
		            }

		            if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	            }
                return true;
            case R.id.preferences:
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);

                return true;
	        // Downloads without autoplay. If the cache service is not bound, the same request goes
	        // out as a DOWNLOAD intent to start it.
	        case R.id.download:
		        if (audioCache != null) {
			        audioCache.download(getCurrentFileUri(), false, false);
		        } else {
			        Intent downloadRequest = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        downloadRequest.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
			        downloadRequest.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
			        startService(downloadRequest);
		        }
				
				return true;
		    // Deletes through the bound cache, or through a DELETE intent when unbound. The
		    // DELETED broadcast then updates this screen.
		    case R.id.delete:
		        if (audioCache != null) {
		            audioCache.deleteFile(getCurrentFileUri());
		        } else {
		            Intent deleteRequest = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            deleteRequest.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
		            startService(deleteRequest);
		        }
		        return true;
	        // Stop is sent only when the service is on this playlist, so another playlist's
	        // playback is not interrupted.
	        case R.id.stop:
		        if (isPlaylistActive()) {
			        Intent stopMsg = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			        startService(stopMsg);
		        }
		        return true;
	        // Cancel needs a bound cache, and no intent fallback is sent.
	        case R.id.cancel_download:
		        if (audioCache != null) {
			        audioCache.cancelDownload(getCurrentFileUri());
		        }
		        return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);

        // Read back in onCreate, so a recreated activity reopens on the same track.
        save.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle restore) {
        super.onRestoreInstanceState(restore);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Each start reloads what onStop released. It reads the playlist and track to show,
        // refreshes the play mode, binds the two services and registers the three receivers.
        super.onStart();
        if (playlist == null) {
            playlist = Podcast28577_PlaylistManager.getPlaylist();
	        playlist = Podcast28577_PlaylistManager.getPlaylist();	// Load the playlist
        }

        if (playlist != null) {
            // A restored or previously shown index comes before the intent's TRACK_INDEX extra. An
            // extra of -1 leaves nothing shown until a service callback supplies a track.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on each start, so a change made in the preferences screen applies on return.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with a START action rather than PLAY. The bind only connects to the service and
        // leaves playback as it is.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindSvcIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, getApplicationContext(), AudioService.class);
            bindSvcIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            bindService(bindSvcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop nulls the
        // fields after unregistering, which keeps registrations paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }

        // Pulls the current playback state right away. Until onServiceConnected runs, this only
        // covers the saved position, because audioService is still null.
        syncPlaybackUi();
    }

    /**
     * Null whenever the receiver is not registered. onStart and onStop test these fields to decide
     * whether to register or unregister.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the one in onStart, read the new extras.
        // The shown track changes only when the intent carries a TRACK_INDEX other than -1.
        if (intent != null) {
        	// Set the new intent so references to the old intent don't cause a problem
        	setIntent(intent);

            Playlist p = Podcast28577_PlaylistManager.getPlaylist();

            // Use the playlist manager's playlist if there is one
            if (p != null)
                playlist = p;

            // Check if there is a new track index
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears it. Then shows either the
     * service's live position for this track or the position saved in the cache, attaches the drag
     * listener and sets the play and pause buttons.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean serviceIsInThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean currentTrackPlaying = serviceIsInThisPlaylist && audioService.currentTrackIndex == trackIndex;

            // Live values are used only when the service is prepared and on this track. For
            // example, a prepared service at 65000 out of 180000 sets max 180000, progress 65000
            // and both time labels.
            if (audioService.isPrepared() && currentTrackPlaying) {
                // Set the total duration
                seekBar.setMax(audioService.getDuration());

                // Set the current position
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
	                seekBar.setProgress(seekPosition);
	                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                } else {
	                seekBar.setProgress(0);
	                setCurrentTimeText("0:00");
                }

                // Set the total length
                int duration = audioService.getDuration();
                if (duration > 0) {
	                setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
	                setTotalTimeText("0:00");
                }

                // Starts the once-a-second progress loop, which keeps itself going only while
                // playing.
                if (audioService.isPlaying()) {
                    // Update the progress bar automatically
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
	            AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                // When the track is not live, its saved cache position is shown, or 0:00 when none
                // was saved. Without a cache, the bar goes to 0 and the label is left unchanged.
                if (audioCache != null && item != null) {
                    int savedPosition = audioCache.getInt(item.uri);
                    if (savedPosition > 0) {
	                    seekBar.setProgress(savedPosition);
	                    setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int seekValue, boolean fromUser) {
		                // Only user drags act, because programmatic setProgress calls also trigger
		                // this callback. The service seeks only when it is on this track, but the
		                // position is always saved to the cache so a later play resumes there.
		                if (fromUser) {
                            if (audioService != null) {
	                            boolean serviceIsInThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
	                            boolean currentTrackPlaying = serviceIsInThisPlaylist && audioService.currentTrackIndex == trackIndex;

	                            if (currentTrackPlaying) {
		                            audioService.seekTo(seekValue);
	                            }

	                            setCurrentTimeText(TimeFormatter.formatTime(seekValue));

                                // Store the position the user sought to as well
                                if (audioCache != null) {
	                                audioCache.putInt(getCurrentFileUri(), seekValue);
	                            }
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

            // The pause button shows only when the service is playing this exact track. A
            // different episode playing leaves the play button visible.
            updatePlayPauseButtons((audioService.isPlaying() && currentTrackPlaying));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the ids 11 to 19 that onCreateContextMenu adds, and hands anything else to the
        // superclass.
        switch (item.getItemId()) {
            // Like 12 below but with autoplay: the third download argument and the AUTOPLAY extra
            // are true, so playback starts when the file is ready.
            case 11: { // Download then play
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, true);
                } else {
                    Intent downloadRequest = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadRequest.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    downloadRequest.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                    startService(downloadRequest);
                }

                getActivityTitleForAnalytics();

                return true;
            }
            case 12: { // Download
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    Intent downloadRequest = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadRequest.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    downloadRequest.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    startService(downloadRequest);
                }

                return true;
            }
            case 13: { // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            // Always streams, whatever the preferred mode, while 15 follows the mode read from the
            // preferences.
            case 14: { // Stream
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                return true;
            }
            case 15: { // Default player mode preference
                startPlayback(playbackSource);

                getActivityTitleForAnalytics();
                return true;
            }
            case 16: { // Pause
	            if (isCurrentTrackPlaying()) {
		            pausePlayback();
	            }
                return true;
            }
            case 17: { // Stop
	            if (isPlaylistActive()) {
		            Intent stopMsg = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            startService(stopMsg);
	            }
                return true;
            }
            // Same steps as the rewind options item: the service's current item goes back to 0 and
            // the seek bar resets only when it shows that item.
            case 18: { // Rewind
	            if (isPlaylistActive()) {
		            audioService.seekTo(0);
		            if (audioCache != null && playlist != null) {
			            // Remember that we want the file to start from the beginning
			            AudioItem current = playlist.getCurrentItem();
			            if (current != null)
		                    audioCache.putInt(current.uri, 0);
		            }
		            if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	            }
                return true;
            }
            case 19: { // Delete audio
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentFileUri());
                } else {
                    Intent deleteRequest = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteRequest.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteRequest);
                }
                return true;
            }
	        default:
                return super.onContextItemSelected(item);
        }
    }	
	
	/**
	 * Context menus can be built again for the same long press. Checking the id first keeps each
	 * entry from appearing twice. Entries go into group 0 with order 0.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int textID) {
		// Only add the menu item if it doesn't exist in the menu already
		if (menu.findItem(menuItemId) == null) {
			menu.add(0, menuItemId, 0, textID);
		}
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
	            AudioItem episodeInfo = playlist.getItem(trackIndex);
	            boolean downloadable = episodeInfo != null && episodeInfo.isRemote() && audioCache.isDownloaded(getCurrentFileUri()) == false;

                if (!downloadable) {
                    if (audioService == null) {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Pause is offered only while this track is playing, and stop while it is
                    // playing or paused.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // Pause
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // For example, a remote episode in state QUEUED with downloading disabled gets
                    // cancel, because it is queued, and stream, because QUEUED is not among the
                    // blocked states, but no download entries.
                    if (downloadFeatureEnabled && isDownloadable(getCurrentFileUri())) {
	                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
	                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFileUri())) {
	                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String currentFileUri = getCurrentFileUri();
                    boolean streamable = false;
                    if (audioCache != null) {
                        CacheItem.CacheState state = audioCache.getType(currentFileUri);
                        // Streaming is offered unless the uri is already streaming, downloading,
                        // downloaded, playing or paused in the cache.
                        streamable = state != CacheItem.CacheState.STREAMING &&
                                     state != CacheItem.CacheState.DOWNLOADING &&
                                     state != CacheItem.CacheState.DOWNLOADED &&
                                     state != CacheItem.CacheState.PLAYING &&
                                     state != CacheItem.CacheState.PAUSED;
                    }

                    if (streamable) {
	                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // Pause
	                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop
	                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind appears only once the seek bar is past zero, whether that position is
                // live or saved.
                if (seekBar != null && seekBar.getProgress() > 0) {
	                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }

                // audioCache is non-null inside this block, so delete is offered when isDownloaded
                // returns true for the current uri.
                if (audioCache.isDownloaded(getCurrentFileUri())) {
	                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes itself before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Saves the cache to the same file name that was requested on connect, through the bound
        // service or, when unbound, a SAVE_CACHE intent. Then it releases everything onStart
        // acquired.
        super.onStop();        // The activity is no longer visible (it is now stopped)

        // Save cache information
        if (audioCache != null) {
            audioCache.saveCache("Podcast28577_cache.dat");
        } else {
            Intent saveMsg = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveMsg.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28577_cache.dat");
            startService(saveMsg);
        }

        // A pending bind counts as well, so a connection requested in onStart is always released.
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested =  false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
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

	    // Dropping these view references makes setStatusState, getSeekBar and syncPlaybackUi look
	    // them up again after a restart.
	    statusText = null;
	    seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the toolbar colors are known
     *
     * @param tintColor      background color for the controls and header, or -1
     * @param customColor    color for the buttons and text, or -1 to use the theme's color
     */
    @Override
    protected void onToolbarSwatchReady(int tintColor, int customColor) {
        // -1 leaves the controls and header backgrounds unchanged. Any other colour is stored in
        // iconTint and painted on both.
        if (tintColor != -1) {
            iconTint = tintColor;

            LinearLayout controlsArea = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsArea != null) {
                controlsArea.setBackgroundColor(iconTint);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(iconTint);
            }
        }

	    // In Java, -1 and 0xffffffff are the same int, so a customColor of -1 takes the theme
	    // branch in applyToolbarColor.
	    applyToolbarColor(customColor);
    }

	/**
	 * Modify the color of the buttons and texts on this page
	 * @param swatchColor ARGB to apply
	 */
	private void applyToolbarColor(int swatchColor) {
		// 0xffffffff means no colour was given. The toolbar theme's text colour is then used, and
		// if the theme attribute does not resolve (id 0), the previous toolbarSwatch is kept.
		if (swatchColor == 0xffffffff) {
			// No color given, so use the toolbar theme's background color
			int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				toolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
			}
		} else {
			toolbarSwatch = swatchColor;
		}

		// SRC_IN keeps each icon's shape and replaces its colour with the swatch. The five time,
		// status, track and date labels get the same colour as text.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarSwatch, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarSwatch, PorterDuff.Mode.SRC_IN);

		// Tint the text views

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarSwatch);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(toolbarSwatch);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(toolbarSwatch);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(toolbarSwatch);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(toolbarSwatch);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// A fixed type label for analytics, the same for every episode.
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Returns the activity's title string resource, not the episode's title.
		String pageTitle = this.getString(R.string.Podcast28577_activity_title);

        return pageTitle;
	}	
}
