/*
 * Shows one episode of a shared playlist, picked by trackIndex, and sends play, pause, stop,
 * rewind, download, cancel and delete commands to AudioService and AudioCacheService. Each command
 * goes either to a bound service directly or through a startService intent when that service is
 * not bound. onStart loads the playlist from Podcast28575_PlaylistManager, binds both services and
 * registers three broadcast receivers; onStop saves the cache file, unbinds and unregisters them,
 * so the two methods must stay paired. Broadcasts and connection callbacks feed back into
 * showTrack, refreshSeekBar, showCacheState and updateCacheMenuItems, which redraw the screen from
 * the shared fields playlist, trackIndex, audioService and audioCacheService. The listening
 * position of each episode is kept in the cache service under the item's uri through putInt and
 * getInt, so a later Play resumes from it.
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

public class Podcast28575_Episode extends MivorioActivity {
	/**
	 * Static, so it is shared by every instance; while false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items and the context menu leaves out its two download entries.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Shared across instances and used only by isParentReachable.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it through AppIdResolver only while it is still
	 * -1, and showTrack passes it to AppIdResolver.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown; it is saved under
	 * the "Track" key so it survives recreation.
	 */
	private int trackIndex = -1;
	/**
	 * Read only by onCreateOptionsMenu: when false, the share item is removed from the menu.
	 */
	private boolean shareEnabled = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Set only when the connection callback delivers a live service; serviceStartRequested is set
	 * earlier, when bindService is called, so the two can differ while a bind is pending.
	 */
	private boolean audioServiceConnected;
	private boolean serviceStartRequested;
	/**
	 * Same split as the audio service flags: cacheBindRequested marks a pending bindService call
	 * and cacheBound marks a delivered connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * These views are looked up lazily, on first use; onStop clears statusText and seekBar so they
	 * are looked up again after a restart.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private View buttonsView;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * onStart overwrites this from PodcastPreferences each time, so the Play button and the
	 * context Play entry follow the current preference; the context Stream entry always uses
	 * STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These four menu items stay null until onCreateOptionsMenu runs, and every user checks them
	 * for null before toggling visibility.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Created with the activity and used to post the delayed status restore after a DELETED cache
	 * broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint for playback icons and text; applyToolbarColor replaces it with the theme's
	 * toolbar text color or an explicit color.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Gets the seek bar. Initializes if necessary.
	 * @return the seek bar
	 */
	private SeekBar getSeekBar() {
		// Callers use the returned value only as a null check and then use the seekBar field
		// directly, so this call is what sets the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Uses the cache service's state for the file unless the service is unbound or reports NONE,
	 * in which case fallback is returned; for example, DOWNLOADED is shown as is, while NONE with
	 * fallback PLAYING shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallback) {
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getType(filename) : CacheItem.CacheState.NONE;
		return state != CacheItem.CacheState.NONE ? state : fallback;
	}

	private void applyToolbarColor(int color) {
		// -1 means no explicit color, so the text color of the theme named by R.attr.toolbar_theme
		// is used; if that attribute resolves to 0, the previous accentColor stays in force.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = color;
		}
		// SRC_IN recolors the icon shapes with accentColor, keeping their transparency; every view
		// is checked for null, so layouts without some of these ids still work.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(accentColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

    /**
     * See if we are currently playing this track
     * @return true if this episode is currently playing
     */
    private boolean isCurrentTrackActive() {
        // Stricter than isPlaylistActive: the service must hold the same playlist and its
        // currentTrackIndex must equal the shown track, so viewing track 4 while track 2 plays
        // returns false.
        return audioService != null  &&
                playlist != null  &&
                playlist.isSameAs(audioService.getPlaylist())  &&
                audioService.currentTrackIndex == trackIndex;
    }

	/**
	 * Checks whether the given filename is the file of the shown episode
	 * @return true if this filename is the current filename
	 */
	private boolean isCurrentFile(String filename) {
		// getCurrentFilename returns "" when nothing is shown, so null or empty names must never
		// count as a match.
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		String currentFilename = getCurrentFilename();
		return filename.equals(currentFilename);
	}

	private boolean isDownloadable(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getType(filename);
		// Only QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a download; NONE, STREAMING,
		// PAUSED and the other states allow one, and an unbound cache service always gives false.
		return (state != CacheItem.CacheState.QUEUED  &&
				state != CacheItem.CacheState.DOWNLOADING  &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING);
	}

	private boolean isDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getType(filename);
		// QUEUED counts as downloading, so a queued file also offers Cancel through this check.
		return state == CacheItem.CacheState.QUEUED  ||  state == CacheItem.CacheState.DOWNLOADING;
	}

	private String getCurrentFilename() {
		// Returns "" when no playlist is loaded or no item is at the shown index. Callers compare
		// against this value, so "" must never be treated as a real file.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		// Also returns "" when the item exists but has no uri? No: an existing item's uri is
		// returned unchanged, which may itself be null.
		return item != null ? item.uri : "";
	}

	private boolean isPlaylistActive() {
		// Same playlist check as isCurrentTrackActive, but without the track comparison, so stop
		// and rewind act whenever this playlist is loaded in the service.
		return audioService != null  &&
				playlist != null  &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean currentVisibility = gotoCurrentTrackItem.isVisible();
			// Visible only when the service is bound, a track is shown, this playlist is the
			// service's, and the playlist's current index differs from the shown one; for example,
			// current 3 with shown 5 makes it visible.
			boolean newVisibility = audioService != null  &&
					trackIndex != -1  &&
					isPlaylistActive() &&
					(playlist == null  ||  playlist.getCurrentIndex() != trackIndex);
			// The options menu is invalidated only when visibility actually flips, so repeated
			// showTrack or broadcast calls do not rebuild it each time.
			if (currentVisibility != newVisibility) {
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28575_activity_title);
        // Set up listeners for playback control buttons
        playButton = (ImageButton) findViewById(R.id.play);
        // playClickListener and pauseClickListener are field initializers, so they already exist
        // when onCreate runs.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, pause button or button container opens the menu
            // built in onCreateContextMenu.
            registerForContextMenu( playButton );
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu( pauseButton );
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu( buttonsView );
        }

        // Look up the id of this activity
        if (themeColor == -1) {
            // Resolved once per instance, since the guard skips it when themeColor has already
            // been set.
            themeColor = AppIdResolver.resolve( this, "com.mivorio.dev245803.app709841.Podcast28575" );
        }

        // Restore the saved instance state
        if (savedInstanceState != null) {
            // Reads the value written by onSaveInstanceState, which may be -1 when no episode was
            // shown.
            trackIndex = savedInstanceState.getInt("Track");

            // Show the track info
            if (playlist != null  &&  trackIndex != -1) {
                // showTrack needs a loaded playlist; onStart repeats the display once the playlist
                // manager has supplied one.
                showTrack( trackIndex );
            }
        }

        // If no track index was restored, take it from the intent
        if (playlist != null  &&  trackIndex == -1) {
            // Used only when no index was restored; TRACK_INDEX is the position in the manager's
            // current playlist, and -1 means the extra is missing.
            Intent intent = getIntent();

            if (intent != null) {
                int parentTrackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                playlist = Podcast28575_PlaylistManager.getCurrentPlaylist();

                // Show the track info
                showTrack(parentTrackIndex);
            }
        }

        // Load any content ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the contentAdLayout container, if the layout has one.
        AdLoader.load( this, contentAdLayout );

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Uses the theme's toolbar text color until onToolbarSwatchReady supplies a color from the
		// toolbar swatch.
		applyToolbarColor(-1);
	}

    /**
     * On start, see that we have loaded the latest playlist and try to bind the audio service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Try to load the playlist from the playlist manager
        if (playlist == null) {
            // Until the manager has a current playlist, the steps below that need one are skipped
            // and the screen stays empty.
            playlist = Podcast28575_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast28575_PlaylistManager.getCurrentPlaylist();
        }

        // If we have no track index to show, look at the intent for it
        if (playlist != null) {
            // An index already held from saved state, onNewIntent or an earlier showTrack wins
            // over the intent extra, so returning to the screen does not jump back to the launch
            // track.
            if (trackIndex != -1) {
                showTrack( trackIndex );
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int i = intent.getIntExtra( "TRACK_INDEX", -1 );
                    if (i != -1) {
                        showTrack( i );
                    }
                }
            }
        }

        // Read user preference for streaming/cached playback
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect if not yet connected to the music player service.
        if (!audioServiceConnected)	{
            // Try to bind the audio service
            if (!serviceStartRequested) {
                // Set before bindService so a second onStart before the connection arrives does
                // not bind twice; onStop clears it together with the binding.
                serviceStartRequested = true;

                // The START action carries player type 2; BIND_AUTO_CREATE creates the service if
                // needed, and the result arrives asynchronously in audioServiceConnection.
                Intent intent = new Intent( "com.mivorio.dev245803.app709841.audio.action.START", null, getApplicationContext(), AudioService.class );
                intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            }
		}

		// Connect if not yet connected to the audio cache service.
		if (!cacheBound)	{
			// Same guarded bind pattern for the cache service; cacheServiceConnection later
			// requests the saved cache file and refreshes the progress and menu items.
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				Intent cacheIntent = new Intent( "com.mivorio.dev245803.app709841.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
				bindService( cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE );
			}
		}

        // Register to handle events from the music player
        if (audioServiceReceiver == null) {
            // Receivers are created only while their field is null, and onStop unregisters them
            // and nulls the field, so each start and stop pair registers exactly once.
            IntentFilter iFilter;

            // First, register to receive events from AudioService
            iFilter = new IntentFilter( "com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED" );
            iFilter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
            // All three receivers filter on CATEGORY_DEFAULT as well as the action names listed.
            iFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver,iFilter);
            }
        }

        // Register to receive events from FileDownloader
        if (fileDownloaderReceiver == null) {
            // Download progress, completion, cancel and error from the file downloader update the
            // status text and progress bar of the shown episode only.
            IntentFilter iFilter = new IntentFilter( "com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED" );
            iFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
            iFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
            iFilter.addCategory( Intent.CATEGORY_DEFAULT );
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver,iFilter);
            }
        }

        // Register to handle events from the cache service
        if (audioCacheReceiver == null) {
            // Cache events cover the cache file being loaded and each file's download, delete,
            // cancel, error and status changes.
            IntentFilter iFilter;

            // Register to receive events from AudioCacheService
            iFilter = new IntentFilter( "com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED" );
            iFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
            iFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
            iFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver,iFilter);
            }
        }

        // Returns early while audioService is still null; audioServiceConnection calls it again
        // once the bind completes.
        refreshSeekBar();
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
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, for example in onStart, see the new TRACK_INDEX;
		// the playlist is replaced only when the manager has one.
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast28575_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				// A missing extra gives -1, which leaves the shown episode unchanged.
				showTrack(newTrackIndex);
			}
		}
	}

	/**
     * We got to the stop and so will have to remove listeners to events.
     */
    @Override
    protected void onStop() {
        super.onStop();  // Always call the superclass method first

		// Persists the cache state to Podcast28575_cache.dat: directly when bound, otherwise
		// through a SAVE_CACHE intent, so the stored positions are kept in both cases.
		if (audioCacheService != null) {
			audioCacheService.saveCache( "Podcast28575_cache.dat" );
		} else {
			Intent saveIntent = new Intent( "com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class );
			saveIntent.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28575_cache.dat");
			startService( saveIntent );
		}

        // If the audio service is connected, disconnect before we close the activity.
        if (audioServiceConnected  ||  serviceStartRequested) {
            // Unbinds even when only a bind request is pending, because the connection is
            // registered from the bindService call onward.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            serviceStartRequested = false;
            audioService = null;
        }

		// If the cache service is connected, disconnect before we close the activity.
		if (cacheBound  ||  cacheBindRequested) {
			// Clearing both flags lets the next onStart bind again from scratch.
			unbindService( cacheServiceConnection );
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

        // Stop listening for future events from Audio Player Service
        if (audioServiceReceiver != null) {
            // Receivers are unregistered here, so no broadcast updates this screen while it is
            // stopped.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for more download progress
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

		// Stop listening for events from the Audio Cache Service
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

        // Remove member state
		statusText = null;
        // The seek bar field is cleared so positionUpdater stops reposting itself on its next run
        // and the next start looks the view up again.
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the key that onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // References to these items are kept so updateGotoItem and updateCacheMenuItems can toggle
        // them later without rebuilding the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.podcast_episode_options_menu, menu);

        // Get references to the MenuItem's.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Only show the share item if sharing is enabled
        if (shareEnabled) {
            // When sharing is enabled the item is always placed in the action bar with the share
            // icon; otherwise it is removed, so findItem(R.id.share) finds nothing.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconResourceId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconResourceId);
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // Delegates to a three-argument overload in MivorioActivity with the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Set whether the Goto Current track menu item is visible or not
        if (gotoCurrentTrackItem != null) {
            // Here the visibility is rebuilt from the playlist's current index: hidden when it is
            // -1 or equal to the shown track, or when the service or playlist is missing.
            if (this.playlist != null  &&  audioService != null) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = this.playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistActive  &&
						currentTrackIndex != -1  &&
						currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

		// All three cache items are hidden unless downloads are enabled, the cache service is
		// bound and a playlist is loaded.
		if (downloadsEnabled  &&  audioCacheService != null  &&  playlist != null) {
			String filename = getCurrentFilename();
			boolean downloadable = false;
			AudioItem audioItem = playlist.getItem( trackIndex );
			// Download and cancel are only considered for remote items for which isDownloaded on
			// the cache service returns false.
			downloadable = audioItem != null
					&&  audioItem.isRemote()  &&  !audioCacheService.isDownloaded( filename );

			// Update Download MenuItem
			if (downloadItem != null) {
				// Example: a remote item in state NONE gives downloadable true and isDownloadable
				// true, so Download is shown; once it is QUEUED, Download hides and Cancel
				// appears.
				downloadItem.setVisible(downloadable  &&  isDownloadable( filename ));
			}

			// Update Cancel Download Menu Item
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable  &&  isDownloading( filename ));
			}

			// Update Delete Menu Item
			if (deleteItem != null) {
				// Delete does not use the downloadable flag; it needs a remote item that the cache
				// already holds.
				deleteItem.setVisible(audioItem != null  &&  audioItem.isRemote()  &&  audioCacheService.isDownloaded( filename ));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible( false );
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible( false );
			}
			if (deleteItem != null) {
				deleteItem.setVisible( false );
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            // Jumps the screen to the playlist's current track, with a toast when there is none
            // (-1) or no playlist is loaded.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int i = playlist.getCurrentIndex();
                    if (i != -1) {
                        showTrack( i );
                    } else {
                        Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop goes to the service as a STOP intent rather than a method call, and
                    // only when this playlist is the one loaded in the service.
                    intent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService( intent );
                }
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Rewinds the service and clears the stored position of the playlist's current
                    // item; the seek bar and time text are reset only when the shown track is the
                    // one playing.
                    audioService.seekTo( 0 );
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.putInt(audioItem.uri, 0);
                            }
                        }
                    }
                    // getSeekBar sets the seekBar field, which the next lines use directly.
                    if (getSeekBar() != null  &&  isCurrentTrackActive()) {
                        seekBar.setProgress( 0 );
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.preferences:
                intent = new Intent( this, PodcastPreferences.class);
                startActivity( intent );
                break;
            case R.id.share:
                // Builds "Title (artist, album, date) uri" from the shown item, leaving out empty
                // parts; for example, title T, artist A and album B give "T (A, B) " followed by
                // the uri.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    // Get data for the current track from the playlist, if we can
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String currentTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateStr = audioItem.date;

                        // The parenthesis is added only when at least one of artist, album or date
                        // is non-empty; a date that DateParser cannot parse is left out.
                        boolean haveArtistOrAlbumOrDate = (artist != null  &&  artist.length() > 0)  ||
                                (album != null  &&  album.length() > 0)  ||
                                (dateStr != null  &&  dateStr.length() > 0);

                        if (haveArtistOrAlbumOrDate) {
                            currentTitle += " (";
                            if (artist != null  &&  artist.length() > 0) {
                                currentTitle += artist;

                                if (album != null  &&  album.length() > 0) {
                                    currentTitle += ", " + album;
                                }
                                if (dateStr != null  &&  dateStr.length() > 0) {
                                    Date date = DateParser.parse( dateStr );
                                    if (date != null) {
                                        currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                            } else if (album != null  &&  album.length() > 0) {
                                currentTitle += album;

                                if (dateStr != null  &&  dateStr.length() > 0) {
                                    Date date = DateParser.parse( dateStr );
                                    if (date != null) {
                                        currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                            } else if (dateStr != null  &&  dateStr.length() > 0) {
                                Date date = DateParser.parse( dateStr );
                                if (date != null) {
                                    currentTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                }
                            }
                            currentTitle += ")";
                        }
                        // The trailing space separates the description from the appended uri.
                        title = currentTitle + " ";
                        shareText = title + audioItem.uri;
                    }
                } else {
                    // With no playlist loaded, only the activity title is shared.
                    shareText = title;
                }

                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                // The composed text is inserted into the listening_to format string and sent as
                // plain text to any app that handles ACTION_SEND.
                intent.putExtra( Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText) );
                startActivity( intent );
                break;
			// Starts a download without autoplay, either through the bound cache service or
			// through a DOWNLOAD intent carrying FROM_URI and AUTOPLAY false.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download( getCurrentFilename(), false, false );
				} else {
					Intent downloadIntent = new Intent( "com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFilename() );
					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
					startService( downloadIntent );
				}
				break;
			// Cancel has no intent fallback, so it only acts while the cache service is bound.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload( getCurrentFilename() );
				}
				break;
			// Delete works through the bound service or a DELETE intent; the DELETED broadcast
			// then updates the status text and menu.
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile( getCurrentFilename() );
				} else {
					Intent deleteIntent = new Intent( "com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					deleteIntent.putExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFilename() );
					startService( deleteIntent );
				}
				break;
            default:
                // Unhandled items go to the base class, whose result is returned.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle( R.string.audio_context_menu_title );

			// Only the header is set unless the cache service is bound and a playlist is loaded.
			if (audioCacheService != null  &&  playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				// Remote items not yet downloaded get download, cancel, stream, pause and stop
				// entries; local or downloaded items get play, pause and stop; with no audio
				// service, only play.
				if (audioItem != null  &&  audioItem.isRemote()  &&  !audioCacheService.isDownloaded(getCurrentFilename())) {
					// If downloads are enabled, show them
					if (downloadsEnabled  &&  isDownloadable( getCurrentFilename() )) {
						// These ids, 11 to 19, are the cases handled in onContextItemSelected.
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					// Cancel a file download
					if (isDownloading(getCurrentFilename())) {
						// isDownloading also accepts QUEUED, so a download still waiting in the
						// queue can be cancelled.
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					// Cached playback options
					String filename = getCurrentFilename();
					CacheItem.CacheState state;
					// state is assigned inside the first comparison and reused by the rest; Stream
					// is hidden while the file is streaming, downloading, downloaded, playing or
					// paused.
					boolean showStreamOption = audioCacheService != null  &&
							(state = audioCacheService.getType(filename)) != CacheItem.CacheState.STREAMING  &&
							state != CacheItem.CacheState.DOWNLOADING  &&
							state != CacheItem.CacheState.DOWNLOADED  &&
							state != CacheItem.CacheState.PLAYING  &&
							state != CacheItem.CacheState.PAUSED;

					if (showStreamOption) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// Pause
					if (isCurrentTrackActive()  && audioService.isPlaying()) {
						// Pause and Stop need the shown track to be the active one in the service;
						// Stop also covers the paused state.
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive()  &&  (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					// Play is offered unless this exact track is already playing.
					if (!isCurrentTrackActive()  ||  !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive()  && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive()  &&  (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!isCurrentTrackActive()  ||  !audioService.isPlaying()) {
					// In this branch audioService is null, so isCurrentTrackActive returns false
					// and the short circuit never calls audioService.isPlaying.
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// If we are not at the start of a file, show the Rewind option
				if (seekBar != null  &&  seekBar.getProgress() > 0) {
					// Uses the seekBar field without a lookup, so Rewind appears only once the bar
					// has been found and has progress above zero.
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete is offered for any file the cache holds, in every branch above.
				if (audioCacheService.isDownloaded( getCurrentFilename() )) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Stream always forces STREAM, whatever the preference stored in playerType.
			case 14: // Stream
				startPlayback(PlayerType.STREAM);
				// Used for analytics
                getActivityTitleForAnalytics();
				break;
			case 15: // Play
				startPlayback( playerType );
				// Used for analytics
                getActivityTitleForAnalytics();
				break;
			// Autoplay true here; when the cache later broadcasts DOWNLOADED or ALREADY_IN_CACHE
			// with AUTOPLAY set, AudioCacheServiceReceiver starts playback.
			case 11: // Download and play
				if (audioCacheService != null) {
					audioCacheService.download( getCurrentFilename(), false, true );
				} else {
					Intent downloadIntent = new Intent( "com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFilename() );
					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
					startService( downloadIntent );
				}
                getActivityTitleForAnalytics();
				break;
			case 12: // Download
				if (audioCacheService != null) {
					audioCacheService.download( getCurrentFilename(), false, false );
				} else {
					Intent downloadIntent = new Intent( "com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFilename() );
					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
					startService( downloadIntent );
				}
				break;
			case 13: // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload( getCurrentFilename() );
				}
				break;
			case 19: // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteFile( getCurrentFilename() );
				} else {
					Intent deleteIntent = new Intent( "com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					deleteIntent.putExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFilename() );
					startService( deleteIntent );
				}
				break;
			// Pause is ignored unless the shown track is the one active in the service.
			case 16: // Pause
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			case 17: // Stop
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService( intent );
				}
				break;
			// Same rewind steps as the options menu item.
			case 18: // Rewind
				if (isPlaylistActive()) {
					audioService.seekTo( 0 );
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.putInt(audioItem.uri, 0);
							}
						}
					}
                    if (getSeekBar() != null  &&  isCurrentTrackActive()) {
                        seekBar.setProgress( 0 );
                        setCurrentTime("0:00");
                    }
				}
				break;
			default:
				result = super.onContextItemSelected(item);
		}

		return result;
	}

	private void startPlayback( PlayerType playType ) {
		// Nothing happens unless the shown index is valid in the loaded playlist.
		if (playlist != null  &&  playlist.isValidIndex( trackIndex ) ) {
			// The shown playlist is handed to the service, with player type 2 and caching on,
			// before the PLAY intent, so the service resolves TRACK_INDEX against this playlist.
			if (audioService != null) {
			    audioService.setPlaylist( playlist );
				audioService.playerType = 2;
                audioService.setUseCache(true);
			}
			// Live streams, and items that are neither local, asset nor remote, reach none of the
			// branches below and start nothing.
			AudioItem audioItem = playlist.getItem( trackIndex );
			if (audioItem != null) {
				// Local file: play it directly
				if (audioItem.isLocalFile()  ||  audioItem.isAsset()) {
					// Local files and assets play at once at the seek bar's current position,
					// which is also stored for the uri so the cache and the service start from the
					// same point.
					Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					// In the same units as the seek bar progress; for example, a bar at 90000
					// sends SEEK_TO 90000 and stores 90000 for this uri.
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.putInt(audioItem.uri, seekPos);
					}
					// The status is shown before the service confirms; a later STATE_CHANGED
					// broadcast corrects it.
					showCacheState(CacheItem.CacheState.PLAYING);
					startAndBind( intent );
					return;
				}

				// Remote items need the cache service: without it a toast is shown and nothing
				// plays.
				if (!audioItem.isLiveStream()  &&  audioItem.isRemote()) {
					if (audioCacheService != null) {
						// Already downloaded: plays from the cache, labelled STREAMING only when
						// the service's current item is this file and is still streaming.
						if (audioCacheService.isDownloaded(audioItem.uri)) {
							Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPos);
							audioCacheService.putInt(audioItem.uri, seekPos);
							if (audioService != null  &&  isCurrentFile( audioService.getCurrentItem().uri )  &&  audioService.isStreaming()) {
								showCacheState(CacheItem.CacheState.STREAMING);
							} else {
								showCacheState(CacheItem.CacheState.PLAYING);
							}
							startAndBind( intent );
						} else {
							// Downloadable file not found in cache
							if (playType == PlayerType.STREAM) {
								// Not downloaded and the STREAM mode was chosen: plays over the
								// network, labelled PLAYING only if the service already plays this
								// file from the cache.
								Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPos);
								audioCacheService.putInt(audioItem.uri, seekPos);
								if (audioService != null  &&  isCurrentFile( audioService.getCurrentItem().uri )  &&  audioService.isPlayingFromCache()) {
									showCacheState(CacheItem.CacheState.PLAYING);
								} else {
									showCacheState(CacheItem.CacheState.STREAMING);
								}
								startAndBind( intent );
							} else if (isDownloadable( audioItem.uri )) {
								// Any other mode downloads first with autoplay, after checking
								// storage; playback then starts from the cache's DOWNLOADED
								// broadcast.
								String filename = audioItem.uri;
								if (filename!=null  &&  filename.length()>0) {
									// Check storage
									if (CachePrefs.isStorageAvailable()) {
										// The position is stored before the download starts so the
										// later autoplay has it on record for this file.
										audioCacheService.putInt(audioItem.uri, getSeekPosition());
										// Try to start the download
										if (!audioCacheService.download(filename, false, true)) {
											// download returns false when it cannot start, which
											// is shown as a toast.
											Toast.makeText(this,R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										// Storage not available
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// We have no cache service
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pausePlayback() {
		// The file is marked PAUSED in the cache before the PAUSE intent goes out, so the cache
		// state changes even before the service broadcasts.
		if (audioService != null  &&  playlist != null  &&  isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.setType( getCurrentFilename(), CacheItem.CacheState.PAUSED );
			}
			Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService( intent );
		}
	}

	private void setStatusText( String status ) {
		if (statusText == null) {
			// Looked up lazily because onStop clears the field.
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void showCacheState(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line; every other state shows its own label from
			// getLabel.
			if (state == CacheItem.CacheState.STOPPED  ||  state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel( this ));
			}
		}
	}

	private void showTrack( int trackArg ) {
		String displayDate = "";
		// Returns early with no playlist or no item at the index, so callers can pass -1 or a
		// stale index and the shown episode stays as it was.
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackArg);
		if (audioItem == null) {
			return;
		}
		// trackIndex is updated only after the item lookup succeeds.
		this.trackIndex = trackArg;

		// Get the title, description and date for this episode
		String title = audioItem.title;
		String desc = audioItem.description;
		String date = audioItem.date;

		// A parseable date is shown relative to now, with minute resolution and abbreviated; an
		// unparseable string is shown as stored.
		if (date != null  &&  date.length() > 0) {
			Date dateObj = DateParser.parse(date);
			Date now = new Date();
			if (dateObj != null) {
				displayDate = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				displayDate = date;
			}
		}

		// Show title
		TextView t = (TextView) findViewById(R.id.title_text);
		if (t != null) {
			t.setText(title);
		}

		// Show track number
		TextView trackX = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1  &&  playlist != null) {
		    int playlistSize = playlist.size();
            // One-based position; for example, trackIndex 0 in a 12-item playlist gives "1 of 12".
            String str = getString(R.string.x_of_y, (this.trackIndex + 1), playlistSize);
            if (trackX != null) {
                trackX.setText(str); //Track x of y
				trackX.setVisibility(View.VISIBLE);
            }
		} else {
			if (trackX != null) {
				trackX.setVisibility(View.GONE);
			}
		}

		// Show date
		TextView dateText = (TextView) findViewById(R.id.date_text);
		// The date row is hidden when no date text could be produced.
		if (displayDate != null && displayDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(displayDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else if (dateText != null) {
            dateText.setVisibility(View.GONE);
        }

		// Load episode description and display it
		TextView descText = (TextView) findViewById(R.id.description_text);
		if (descText != null) {
			// A null description shows the no_description string instead.
			if (desc != null) {
				descText.setText(desc);
			} else {
				descText.setText( getString( R.string.no_description ) );
			}
		}

		// Show artist info
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artistStr = "";
		if (artistStr.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility( View.VISIBLE );
			}
			if (artistLine != null) {
				artistLine.setVisibility( View.VISIBLE );
			}
			if (artistText != null) {
				artistText.setText(artistStr);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility( View.GONE );
			}
			if (artistLine != null) {
				artistLine.setVisibility( View.GONE );
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// Update the cache state
		updateCacheState(audioItem.uri);

		// Restore progress on this file
		restoreProgress( audioItem.uri );

		// Update total time text
		if (audioItem.duration > 0) {
			setTotalTime( TimeFormatter.formatDuration(audioItem.duration) );

			// Update track duration and progress
			if (getSeekBar() != null) {
				// The maximum is duration times 1000; for example, 1800 gives 1,800,000, and
				// refreshSeekBar later replaces it with the service's own duration.
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

        // Update the Go To Current Track Menu item
        updateGotoItem();

		// Update the cache menu commands
		updateCacheMenuItems();

		// Update the controls and seek bar
		if (audioService != null) {
			// The play or pause button follows whether the service is playing, not whether it is
			// playing this track.
			showPlaybackControls( audioService.isPlaying() );
            AudioService.PlaybackState state = audioService.getPlaybackState();
            // The handling of each state matches the STATE_CHANGED branch in AudioServiceReceiver.
            if (state == AudioService.PlaybackState.Playing) {
				refreshSeekBar();
				startBlink();
				// The cache's state wins when it has one, so a downloaded file shows DOWNLOADED
				// instead of PLAYING.
				showCacheState(resolveCacheState(getCurrentFilename(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				showCacheState( CacheItem.CacheState.PAUSED );
            } else if (state == AudioService.PlaybackState.Stopped) {
				// Stopped rewinds the display to zero, but the position stored in the cache is
				// left as it is.
				resetProgress();
				startBlink();
				showCacheState( resolveCacheState(getCurrentFilename(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// The buffering text is shown only for remote items for which isDownloaded on the
					// cache service returns false.
					if (item != null  &&  item.isRemote()  &&  (audioCacheService == null  ||  !audioCacheService.isDownloaded(item.uri))) {
						// Buffering text is shown only when the file is not in the cache, because
						// cached files do not buffer from the network.
						setStatusText( getString( R.string.buffering ) );
					}
				}
			}
		}

		// Build the analytics label for this screen
        getActivityTitleForAnalytics( );
        new StringBuilder("Podcast (").append(AppIdResolver.getAppName( this, themeColor)).append(")");
	}

	/**
	 * Show/Hide whether the Play or Pause button is showing
	 * @param playbackVisible - true if we should show the pause button
	 */
	private void showPlaybackControls( boolean playbackVisible ) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// Set a click listener on the play/pause button
		if (buttonsView != null) {
			// The whole button container acts as the visible button, so tapping it pauses while
			// playing and plays otherwise.
			buttonsView.setOnClickListener( (playbackVisible ? pauseClickListener : playClickListener) );
		}

		// Show or hide the play and pause buttons
		if (playButton != null) {
			playButton.setVisibility( (playbackVisible ? View.GONE : View.VISIBLE) );
		}
        if (pauseButton != null) {
			pauseButton.setVisibility( (!playbackVisible ? View.GONE : View.VISIBLE) );
        }
	}

	/**
	 * Start the music player service with the given intent and bind to it if not yet bound.
	 */
	private void startAndBind( Intent intent ) {
		// Startup the player so we can bind to it
		startService( intent );

		// Bind to the service. If the service is not already bound, creates the service.
		if (!audioServiceConnected) {
			serviceStartRequested = true;
			// Binding with the same intent; if already bound, no new connection callback comes, so
			// the seek bar is refreshed here instead.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		} else {
			refreshSeekBar();
		}
	}

	private void setCurrentTime( String time ) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime( String time ) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void resetProgress() {
        if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // Only the shown position is reset; the position stored in the cache is kept.
            seekBar.setProgress(0);
        }
		setCurrentTime("0:00");
	}

	/**
	 * Restore cached progress information for the given file
	 * @param filename - name of the file to restore the progress for
	 */
	private void restoreProgress(String filename) {
		if (audioCacheService != null) {
			int pos = audioCacheService.getInt(filename);
			// A stored position of 0 or below leaves the seek bar as it is rather than resetting
			// it.
			if (pos > 0  &&  getSeekBar() != null) {
				seekBar.setProgress( pos );
				setCurrentTime( TimeFormatter.formatTime(pos) );
			}
		}
	}

	private int getSeekPosition() {
		// Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Polls the service position once a second while playing; refreshSeekBar posts it first, and
	 * it reposts itself on the seek bar.
	 */
	private Runnable positionUpdater = new Runnable() {

		public void run() {
			// The chain stops when the seek bar field is cleared, the service is unbound, or the
			// player is neither playing nor paused.
			if (seekBar != null  &&  audioService != null  &&  (audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistIsPlaying = playlist != null  &&  playlist.isSameAs(audioService.getPlaylist());
				boolean trackIsPlaying = playlistIsPlaying  &&  audioService.currentTrackIndex == trackIndex;
				// Only the shown track moves the bar; if another track plays, the loop keeps
				// running but leaves the display alone.
				if (trackIsPlaying) {
					int curTime = audioService.getPosition();
					if (curTime > 0) {
						seekBar.setProgress( curTime );
						setCurrentTime( TimeFormatter.formatTime(curTime) );
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// When paused, one last update is made and then the loop ends; the next Playing
				// state calls refreshSeekBar again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private void refreshSeekBar() {
		// Make sure we have a seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Unlike getSeekBar, this always looks the view up again; without a bound service nothing
		// is refreshed.
		if (seekBar == null  ||  audioService == null) {
			return;
		}

		// See if this track is the current track
		boolean playlistIsPlaying = playlist != null  &&  playlist.isSameAs(audioService.getPlaylist());
		// The track counts as playing only when both the playlist and the service's track index
		// match.
		boolean trackIsPlaying = playlistIsPlaying  &&  audioService.currentTrackIndex == trackIndex;

		// If the player is prepared with this track
		if (audioService.isPrepared()  &&  trackIsPlaying) {
	        // A prepared player on this track supplies the maximum and live position, overriding
	        // the values from showTrack.
	        seekBar.setMax( audioService.getDuration() );
			int curTime = audioService.getPosition();
			if (curTime > 0) {
				seekBar.setProgress( curTime );
				setCurrentTime( TimeFormatter.formatTime(curTime) );
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// Set the total time for the track
			int dur = audioService.getDuration();
			if (dur > 0) {
				setTotalTime( TimeFormatter.formatTime(dur) );
			} else {
				setTotalTime("0:00");
			}

			// If we are playing, start the progress timer
			if (audioService.isPlaying()) {
				// Starts the one-second positionUpdater chain.
				seekBar.postDelayed(positionUpdater, 1000);
			}
		} else {
			// Otherwise get the progress from the cache
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			// Otherwise the last stored position for the shown uri is displayed.
			if (audioCacheService != null  &&  audioItem != null) {
				int pos = audioCacheService.getInt(audioItem.uri);
				if (pos > 0) {
					seekBar.setProgress( pos );
					setCurrentTime( TimeFormatter.formatTime(pos) );
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// Without the cache service only the bar is reset; the time text is left as it
				// was.
				seekBar.setProgress(0);
			}
		}

		// Listen for drags on the seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	        // Save the new position and seek the current file
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        	// Only user drags act; programmatic setProgress calls from the updater and
	        	// broadcasts are ignored.
	        	if (fromUser && audioService != null) {
					// See if this track is the current track
					boolean playlistIsPlaying =
							playlist != null && playlist.isSameAs( audioService.getPlaylist() );
					boolean trackIsPlaying =
							playlistIsPlaying && audioService.currentTrackIndex == trackIndex;

		        	// The service seeks only when this track is playing, but the position is
		        	// always stored, so a later Play starts there through getSeekPosition.
		        	if (trackIsPlaying) {
		        		audioService.seekTo( progress );
					}
					setCurrentTime( TimeFormatter.formatTime(progress) );
					if (audioCacheService != null) {
						audioCacheService.putInt(getCurrentFilename(), progress);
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

		// Show the pause button only if this track is playing
		showPlaybackControls(audioService.isPlaying() && trackIsPlaying);
	}


	/**
	 * Start the blink handler and show the current time indicator
	 */
	private void startBlink() {
		// Needs timeCurrentView, which is set only after setCurrentTime has run once; before that,
		// no blink starts.
		if (blinkHandler != null  &&  timeCurrentView != null) {
			blinkHandler.start();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Stop the blink handler
	 */
	private void stopBlink() {
		// Stops the toggling; the time indicator may be left visible or hidden, depending on the
		// last toggle.
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
	}

	// Track visibility of the current time indicator
	private boolean blinkVisible = false;

	// Toggles the visibility of the current time indicator on each run
	private BlinkHandler blinkHandler = new BlinkHandler( new Runnable() {
		@Override
		public void run() {
			// Each run flips the current time view between visible and invisible; the flag changes
			// only while the view is known.
			if (timeCurrentView != null) {
				// Set visibility on/off
				if (blinkVisible) {
					timeCurrentView.setVisibility( View.VISIBLE );
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				// Toggle track visibility
				blinkVisible = !blinkVisible;
			}
		}
	} );



	/**
	 * Sets the state of a media cache menu item (e.g. download) based on the state of the cache.
	 */
	private void updateCacheMenuItems() {
		// Collects whether any visibility changed so the options menu is invalidated at most once
		// per call.
		boolean menuChanged = false;
		if (audioCacheService != null  &&  playlist != null) {
			boolean downloadable = false;
			// Has a URL, so look in the cache. If in the cached, check if it can be deleted
			String filename = getCurrentFilename();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Same rule as onPrepareOptionsMenu: only remote items for which isDownloaded on the cache
			// service returns false count as downloadable.
			downloadable = audioItem != null
					&&  audioItem.isRemote()  &&  !audioCacheService.isDownloaded( filename );

			// Update Download Menu Item
			if (downloadItem != null) {
				// Uses the same rule as onPrepareOptionsMenu, so the two stay in agreement.
				boolean visible = downloadable  &&  isDownloadable( filename );
				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					menuChanged = true;
				}
			}

			// Update Cancel Download Menu Item
			if (cancelDownloadItem != null) {
				// Here only DOWNLOADING counts, while onPrepareOptionsMenu uses isDownloading,
				// which also accepts QUEUED.
				boolean visible = downloadable  &&
						(audioCacheService != null  &&  audioCacheService.getType( filename ) == CacheItem.CacheState.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					menuChanged = true;
				}
			}

			// Update Delete Menu Item
			if (deleteItem != null) {
				// Delete needs a remote item already held by the cache.
				boolean visible = audioItem != null  &&  audioItem.isRemote()  &&  audioCacheService.isDownloaded( filename );
				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					menuChanged = true;
				}
			}

		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					menuChanged = true;
					downloadItem.setVisible( false );
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					menuChanged = true;
					cancelDownloadItem.setVisible( false );
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					menuChanged = true;
					deleteItem.setVisible( false );
				}
			}
		}
		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		// Check if the menu item exists
		if (menu.findItem(id) == null) {
			// An id already in the menu is skipped, so repeated calls never add a duplicate entry.
			menu.add(0, id, 0, titleId);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		// These overrides set base-class options: toolbar on, no custom window color, and
		// detail-screen behavior.
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Returns the activity title string; callers that only need the side effect ignore the
		// value.
		return getString(R.string.Podcast28575_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Passes this activity and the "material" key to the shared checker.
		return navigationChecker.isReachable( this, "material" );
	}

	@Override
	protected void setContentView() {
		// Called by the base class to set this screen's layout.
		setContentView( R.layout.audio_episode_main );
	}

	@Override
	protected void onToolbarSwatchReady(int rgbColor, int textColor) {
		// -1 means no swatch, so the backgrounds keep their color, but textColor is still applied;
		// a textColor of -1 makes applyToolbarColor use the theme.
		if (rgbColor != -1) {
			toolbarSwatch = rgbColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Last swatch color used for the control and header backgrounds; 0 until the first swatch
	 * arrives.
	 */
	private int toolbarSwatch;
	/**
	 * The main service listener for this view. Listens for events from the music service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from AudioService while registered between onStart and
         * onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.STATE" );
				int playType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
				// Handled only for player type 2 when the playlist's current index is the shown
				// track and the broadcast item matches it; anything else shows this track as not
				// playing.
				if (playType == 2  &&
						playlist != null  &&
						audioItem != null  &&
						playlist.getCurrentIndex() == trackIndex  &&
						audioItem.isSameAs(playlist.getCurrentItem())) {
					// stateStr must be the exact name of a PlaybackState constant, because
					// Enum.valueOf throws otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					showPlaybackControls(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						startBlink();
				    	showCacheState( resolveCacheState(getCurrentFilename(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();
						showCacheState( CacheItem.CacheState.PAUSED );
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
				    	showCacheState( resolveCacheState(getCurrentFilename(), CacheItem.CacheState.STOPPED) );
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem( trackIndex );
							if (item != null  &&  item.isRemote()  &&  (audioCacheService == null  ||  !audioCacheService.isDownloaded(item.uri))) {
								setStatusText( getString( R.string.buffering ) );
							}
						}
					}

					// Update the goto item menu item if the track/state changed to Playing
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
				        updateGotoItem();
					}
				} else {
					// For example, viewing track 4 while track 2 plays resets the bar and shows
					// Play on each state change.
					resetProgress();
					showPlaybackControls(false);
					startBlink();
				}
            } else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied and stored only for the shown file; the stored
				// value lets the bar resume after restarts.
				String file = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.FILE" );
				if (isCurrentFile(file)) {
					int pos = intent.getIntExtra( "com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0 );
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.putInt(file, pos);
					}
				}
            } else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track; showTrack ignores an index with no item,
                // such as the -1 default.
                int newTrackIndex = intent.getIntExtra( "com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1 );
                if (newTrackIndex != trackIndex) {
                    showTrack( newTrackIndex );
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
                // Errors change the status only while the audio service is bound.
                if (audioService != null) {
					showCacheState( CacheItem.CacheState.ERROR );
                }
            }
        }
    }

	/**
	 * Handles AudioCacheService broadcasts; most branches act only when FROM_URI names the shown
	 * episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// LOADED refreshes the menu only for the cache file requested on connection and saved
			// in onStop.
			if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
				if (cacheFilename != null  &&  cacheFilename.equals("Podcast28575_cache.dat")) {
			        updateCacheMenuItems();
				}
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI" );
				// An empty or missing uri never matches, since getCurrentFilename returns "" when
				// nothing is shown.
				if (fromUri != null  &&  fromUri.length()>0  &&  fromUri.equals(getCurrentFilename())) {
			        updateCacheMenuItems();
				}
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action)  ||  "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI" );
                if (fromUri != null  &&  fromUri.length()>0  &&  fromUri.equals(getCurrentFilename())) {
                    // Hide the download progress bar
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility( View.GONE );
					}

                    // Update cache menu items
                    updateCacheMenuItems();

                    // Start playback if autoplay was requested
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    // Autoplay marks the file PLAYING, storing the service position with the type
                    // when known (-1 means unbound), then plays the shown track through
                    // startAndBind.
                    if (autoPlay) {
                        Intent cachedStreamserviceIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheState( CacheItem.CacheState.PLAYING );
						if (fromUri != null  &&  audioCacheService!=null  &&  playlist != null) {
							int curTime = audioService != null ? audioService.getPosition() : -1;
							if (curTime != -1) {
								audioCacheService.putIntOfType(fromUri, curTime, CacheItem.CacheState.PLAYING);
							} else {
								audioCacheService.setType(fromUri, CacheItem.CacheState.PLAYING);
							}
						}
                        // No SEEK_TO extra is added here, so the start position is left to the
                        // service.
                        cachedStreamserviceIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX",trackIndex);
						cachedStreamserviceIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                        startAndBind( cachedStreamserviceIntent );
                    } else {
						// Without autoplay the file is marked DOWNLOADED, with the position stored
						// the same way.
						showCacheState( CacheItem.CacheState.DOWNLOADED );
						if (fromUri != null  &&  audioCacheService!=null  &&  playlist != null) {
							int curTime = audioService != null ? audioService.getPosition() : -1;
							if (curTime != -1) {
								audioCacheService.putIntOfType(fromUri, curTime, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setType(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted notice, then 4.5 seconds later restores the real status and menu
                // items.
                String fromUri = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI" );
                if (fromUri != null  &&  fromUri.length()>0  &&  fromUri.equals(getCurrentFilename())) {
					// Update status text
					setStatusText( context.getString( R.string.status_deleted ) );

                    // Restore the status text and update the cache menu items later
					if (handler != null) {
						// The delayed restore reads the service and cache state at run time, not
						// at the time of the broadcast.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// If we're playing, reset the status
								if (audioService != null) {
									// Playing or paused playback takes priority over the cache
									// state; otherwise the cache's state for the shown file is
									// shown.
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState( CacheItem.CacheState.PAUSED );
									} else if (audioCacheService != null) {
										showCacheState( audioCacheService.getType(getCurrentFilename()) );
									}
								} else if (audioCacheService != null) {
									showCacheState( audioCacheService.getType(getCurrentFilename()) );
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast28575_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI" );
                // A cancelled download shows CANCELLED and refreshes the menu items.
                if (fromUri != null  &&  fromUri.length()>0  &&  fromUri.equals(getCurrentFilename())) {
					showCacheState( CacheItem.CacheState.CANCELLED );

					// Update cache menu items
					updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI" );
                // A non-empty message is shown formatted; otherwise the generic ERROR label is
                // used.
                if (fromUri != null  &&  fromUri.length()>0  &&  fromUri.equals(getCurrentFilename())) {
					String errorMsg = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE" );
					if (errorMsg != null  &&  errorMsg.length()>0) {
						setStatusText( context.getString(R.string.error_message, errorMsg) );
					} else {
						showCacheState( CacheItem.CacheState.ERROR );
					}

					// Update cache menu items
					updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE identifies the file with the FILE extra rather than FROM_URI, and
				// STATUS must name a CacheState constant.
				String filename = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.FILE" );
                if (filename != null  &&  filename.length()>0  &&  filename.equals(getCurrentFilename())) {
					String stateStr = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.STATUS" );
					if (stateStr != null) {
						CacheItem.CacheState state = CacheItem.CacheState.valueOf( stateStr );
						showCacheState( state );

						// Update cache menu items
						updateCacheMenuItems();
					}
                }
            }
        }
    }

	/**
	 * Class FileDownloaderReceiver. Receives messages from the File Downloader service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader broadcasts for the shown episode's uri only.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (fromUri != null  &&  fromUri.length()>0  &&  fromUri.equals(getCurrentFilename())) {
                    long bytesDownloaded = intent.getLongExtra( "com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0 );
                    long totalBytes = intent.getLongExtra( "com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0 );
					if (totalBytes > 0) {
						setStatusText( TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString( R.string.downloading_x_of_y_bytesize )) );

						// Get progress values
						int curProgress = TimeFormatter.toProgressUnits(bytesDownloaded);
						// Both values go through toProgressUnits so they fit the ProgressBar's int
						// range.
						int maxProgress = TimeFormatter.toProgressUnits(totalBytes);

						// Update progress bar max/progress
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
						}
						if (downloadProgress != null) {
							// The bar hides once progress reaches the maximum; for example, 5 of
							// 20 units stays visible, while 20 of 20 is hidden.
							downloadProgress.setMax( maxProgress );
							downloadProgress.setProgress( curProgress );

							// If we are done, hide the download progress
							downloadProgress.setVisibility( (curProgress < maxProgress) ? View.VISIBLE : View.GONE );
						}
					} else {
						// When the total size is unknown (0), only the downloaded size is shown
						// and the bar is left alone.
						setStatusText( TimeFormatter.formatSize(context, bytesDownloaded, context.getString( R.string.downloading_x_bytesize)) );
					}

                    // Update cache menu items
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI" );
                if (fromUri != null  &&  fromUri.length()>0  &&  fromUri.equals(getCurrentFilename())) {
					// A cancelled download hides the progress bar and refreshes the menu items.
					showCacheState( CacheItem.CacheState.CANCELLED );

                    // Hide the download progress bar
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility( View.GONE );
					}

                    // Update cache menu items
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.FROM_URI" );
                // A non-empty message is shown formatted, otherwise the generic ERROR label; the
                // progress bar is then hidden.
                if (fromUri != null  &&  fromUri.length()>0  &&  fromUri.equals(getCurrentFilename())) {
					String errorMsg = intent.getStringExtra( "com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE" );
					if (errorMsg != null  &&  errorMsg.length()>0) {
						setStatusText( context.getString(R.string.error_message, errorMsg) );
					} else {
						showCacheState( CacheItem.CacheState.ERROR );
					}

                    // Hide the download progress bar
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility( View.GONE );
					}

                    // Update cache menu items
                    updateCacheMenuItems();
                }
            }
        }
    }

	/**
	 * Handler for the Play button.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays in the mode from preferences, as the context Play entry does.
			startPlayback( playerType );
			// Used for analytics
			getActivityTitleForAnalytics( );
		}
	}

	/**
	 * Handler for the Pause button.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// pausePlayback ignores the tap unless the shown track is the active one.
			pausePlayback();
		}
	}

    // Listener for the Play button
    private PlayClickListener playClickListener = new PlayClickListener();
    // Listener for the Pause button
    private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Handler for music service connection events.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder holds a reference to the service; if that reference is empty, nothing is set
        // up and audioServiceConnected stays false.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
				audioServiceConnected = true;
                // The seek bar can now read the live position, since the service exists.
                refreshSeekBar();
                if (playlist != null) {
	                Playlist currentPlaylist = audioService.getPlaylist();
	                // An empty service playlist takes ours; the same playlist is adopted from the
	                // service so both share one instance; a different one is replaced only when
	                // not preparing, playing or paused.
	                if (currentPlaylist == null  || currentPlaylist.size() == 0) {
	        			audioService.setPlaylist( playlist );
					    audioService.playerType = 2;
	                } else if (playlist.isSameAs( currentPlaylist )) {
	                    	// Using the service's instance keeps current indexes and playback
	                    	// state shared between the two.
	                    	playlist = currentPlaylist;
	                } else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing  &&  currentPlaylist.playbackState != AudioService.PlaybackState.Playing  && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
	        			audioService.setPlaylist( playlist );
					    audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();

					if (audioService != null) {
						// A paused current track stops the blink, matching the Paused handling of
						// STATE_CHANGED.
						boolean trackIsPlaying = playlist.getCurrentIndex() == trackIndex;
						if (trackIsPlaying  &&  audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null  &&  item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
                } else {
                    // Take over the service's playlist if it belongs to this activity
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // With no playlist of its own, the screen adopts the service's playlist of
                    // type 2 when its owner is this class, then shows its current track.
                    if (currentPlaylist != null  &&  currentPlaylist.size() > 0  &&  audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast28575_Episode.this.getClass().getName();
                        if (activityClassName.equals(currentPlaylist.ownerClassName)  ||  activityClassName.contains(currentPlaylist.ownerName)) {
                            playlist = currentPlaylist;
                            showTrack( playlist.getCurrentIndex() );
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService is cleared so every later check treats the service as gone until a new
            // bind delivers it.
            audioServiceConnected = false;
            audioService = null;
        }
    };

	/**
	 * Handler for file caching and download events.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		  @Override
		  public void onServiceConnected(ComponentName name, IBinder service) {
			  audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			  cacheBound = true;
			  // cacheBound is set even when the reference is empty; requestCache loads the saved
			  // file, and its LOADED broadcast refreshes the menu again.
			  if (audioCacheService != null) {
				  // Load cache state
				  audioCacheService.requestCache("Podcast28575_cache.dat");

				  // Restore progress indicator
				  if (playlist != null) {
					  AudioItem item = playlist.getItem(trackIndex);
					  if (item != null) {
						  updateCacheState( item.uri );

						  // The stored position is restored only when the shown track is not
						  // playing, so a live position is not overwritten.
						  boolean trackIsPlaying = audioService != null && isCurrentTrackActive();
						  if (!trackIsPlaying) {
							  restoreProgress( item.uri );
						  }
					  }
					  updateCacheMenuItems();
				  }
			  }
		  }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService is cleared so commands fall back to intents until the service is
            // bound again.
            cacheBound = false;
            audioCacheService = null;
        }
    };

	/**
	 * Shows the state of the Audio Cache Service for the given file.
	 * @param filename - name of file to get cache state for, usually the current filename
	 */
	private void updateCacheState(String filename) {
		// No-op while the cache service is unbound; the status then keeps its last value.
		if (audioCacheService != null) {
			showCacheState( audioCacheService.getType(filename) );
		}
	}
}
