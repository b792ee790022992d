/*
 * Shows one podcast episode from the current playlist and controls its playback and offline cache
 * through two bound services, AudioService and AudioCacheService. onStart binds both services and
 * registers three broadcast receivers. onStop saves the cache file, unbinds the services and
 * unregisters the receivers, so the service fields are non-null only between those two calls.
 * loadTrack fills the episode views for trackIndex and matches the controls to the service's
 * state. Broadcasts from the audio service, the cache service and the file downloader then update
 * the seek bar, status text, buttons and menu items, but only when they concern the track on
 * screen. A play request either sends a PLAY intent to AudioService or starts a cache download,
 * depending on the item kind, the cache contents and the chosen player type.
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

/**
 * Together, playlist and trackIndex identify the episode on screen. Almost every handler compares
 * them with the service's playlist and currentTrackIndex before it changes the UI.
 */
public class Podcast28576_Episode extends MivorioActivity {
	/**
	 * -1 means the app id has not been resolved yet, so onCreate resolves it once and keeps it for
	 * the rest of the instance's life.
	 */
	int appId = -1;

	private Playlist playlist;
	/**
	 * -1 means no episode is loaded. The value is saved under "Track" in onSaveInstanceState. It
	 * is also compared with the service's currentTrackIndex to decide whether playback broadcasts
	 * apply to this screen.
	 */
	private int trackIndex = -1;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound is set only when
	 * the connection arrives. onStop unbinds if either flag is true, so a bind still in progress
	 * is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These two flags mirror serviceBound and serviceBinding, but for the cache service
	 * connection.
	 */
	private boolean audioCacheBound = false;
	private boolean audioCacheBindRequested = false;
	/**
	 * Flipped by the blink runnable on each run. It decides whether the next run shows or hides
	 * the current-time text.
	 */
	private boolean blinkVisible;
	private boolean shareVisible = false;
	/**
	 * Holds the last vibrant swatch color applied to the control and header backgrounds.
	 */
	private int swatchColor;
	/**
	 * These menu item references are filled in onCreateOptionsMenu and stay null until the menu is
	 * inflated. Every visibility update checks them for null first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * While this is false, onPrepareOptionsMenu hides the download, cancel and delete items. The
	 * context menu also leaves out the two download entries.
	 */
	private static boolean downloadEnabled = false;

	// Default toolbar content tint, updatable at runtime.
	private int contentColor = 0xDFFFFFFF;

	/**
	 * Posts the delayed status restore that runs after a cached file has been deleted.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	/**
	 * Shared listener instances, so that setPlayingControls can swap the click listener on the
	 * buttons container between play and pause without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private AudioCacheService audioCacheService;

	/**
	 * Static, so every instance of this screen shares one checker for the parent-reachability
	 * test.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Button and view lookups below run after super.onCreate, so the layout must already be
		// set by then.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast28576_activity_title);

		// The play and pause buttons get click listeners and are registered for the context menu,
		// so a long press opens the play, download and cache menu built in onCreateContextMenu.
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

		// Registering the buttons container as well lets a long press anywhere on the control
		// strip open the same context menu.
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The app id is resolved only while it is still at the -1 sentinel.
		if (appId == -1)
			appId = AppIdResolver.resolve(this, "com.mivorio.dev245803.app709841.Podcast28576");

		// The saved index is applied here only when playlist is already set. Otherwise trackIndex
		// stays as restored, and onStart loads it after fetching the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// This block runs only when a playlist exists and no index was restored. The index then
		// comes from the launching intent's TRACK_INDEX extra.
		if (playlist != null && trackIndex == -1) {
			Intent startIntent = getIntent();
			if (startIntent != null) {
				int index = startIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28576_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// ad layout in content view
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyToolbarColor read the tint from the toolbar theme attribute.
		applyToolbarColor(-1);
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Does nothing unless the service is on this playlist and on this track, so pressing pause
	 * while another episode plays leaves that episode alone.
	 */
	private void pausePlayback() {
		if (isServicePlayingCurrentTrack()) {
			// Mark the item paused in the cache before asking the service to pause.
			if (audioCacheService != null)
				audioCacheService.setType(getCurrentUri(), CacheItem.CacheState.PAUSED);
			Intent pauseIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * A context menu can be built more than once for the same menu. findItem keeps each id from
	 * being added twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemID, int titleResId) {
		if (menu.findItem(itemID) == null)
			menu.add(Menu.NONE, itemID, Menu.NONE, titleResId);
	}

	/**
	 * Handles AudioService broadcasts for state, position, track changes and errors. Only the
	 * STATE_CHANGED and POSITION_CHANGED branches check that the broadcast is about the episode on
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
				String stateKey = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
				int serviceType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
				// The full playback UI is updated only for player type 2, and only when the
				// playlist's current index equals trackIndex and the broadcast item matches the
				// playlist's current item. Example: the screen shows index 3 while the service
				// reports index 5, so the else branch resets the progress and shows the play
				// button.
				if (serviceType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs the STATE extra to be the exact name of a PlaybackState
					// constant. Any other text throws IllegalArgumentException.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateKey);
					setPlayingControls(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						updatePlaybackUi();
						startBlinking();
						// A cache state other than NONE takes precedence over the plain PLAYING
						// label. For example, a stored STREAMING state is shown as STREAMING.
						setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusFromState(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							// "Buffering" is shown only for a remote item that the cache does not
							// hold, or when the cache service is not bound. Cached and local items
							// start without that text.
							if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.contains(currentItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// The go-to-track menu item is refreshed only on Playing, because that is when
					// the service's current track can differ from the one on screen.
					if (AudioService.PlaybackState.valueOf(stateKey) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// For a broadcast about another track or another player type, this screen
					// shows idle controls at position zero.
					resetProgress();
					setPlayingControls(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts name the file they concern. isCurrentTrack drops any
				// broadcast that does not match the URI on screen.
				String currentUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
				if (isCurrentTrack(currentUri)) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
					}
					// Storing each reported position in the cache lets updatePlaybackUi and
					// updateDownloadProgress put the seek bar back here when playback is not on
					// this track.
					if (audioCacheService != null)
						audioCacheService.putInt(currentUri, currentPosition);
				}
			} else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen.
			} else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
				// loadTrack is skipped when the index has not changed. An index with no playlist
				// item (for example the -1 default) leaves the screen as it is, because loadTrack
				// ignores it.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex)
					loadTrack(newTrackIndex);
			} else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
					setStatusFromState(CacheItem.CacheState.ERROR);
			}
		}

	}

	// Falls back to the given state when the cache has no state for the uri.
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
		// When the cache service is not bound, the state counts as NONE, so the caller's default
		// is used. For example, with no cache service, resolveCacheState(uri, STOPPED) returns
		// STOPPED.
		CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getType(uri) : CacheItem.CacheState.NONE;
		return (cacheState == CacheItem.CacheState.NONE) ? defaultState : cacheState;
	}

	// Apply a toolbar content color. Pass -1 to re-apply/resolve from current
	// theme attributes.
	private void applyToolbarColor(int color) {
		// If the theme attribute resolves to 0, contentColor keeps its current value and the views
		// are tinted with that value.
		if (color == -1) {
			int resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resource != 0)
				contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resource));
		} else
			contentColor = color;

		// Each view is looked up again on every call and skipped when it is missing from the
		// layout. The icons are tinted with SRC_IN and the text views are recolored.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null)
			timeCurrentTextView.setTextColor(contentColor);
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(contentColor);
		TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null)
			totalTextView.setTextColor(contentColor);
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(contentColor);
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(contentColor);
	}

	/**
	 * Handles AudioCacheService broadcasts. Apart from LOADED, each branch acts only when the
	 * broadcast's FROM_URI (or FILE, for STATUS_CHANGE) equals the URI on screen. Missing or blank
	 * values are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
				// Refresh the menu items once this podcast's cache file is loaded.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
				// Several podcasts can share the cache service, so only the load of this podcast's
				// own cache file refreshes the menu.
				if (filename != null && filename.equals("Podcast28576_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0 && cacheUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0 && cacheUri.equals(getCurrentUri())) {
					// The download progress bar is hidden once the file is in the cache, whether
					// the download just finished or the file was already there.
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
					// When AUTOPLAY is set, playback starts from the cache at once. The stored
					// state becomes PLAYING, or PLAYING together with the service's position when
					// the service is bound (the position is -1 when unbound, so only the type is
					// written).
					if (intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false)) {
						// Automatically play from cache now that the cache
						// download has completed.
						Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusFromState(CacheItem.CacheState.PLAYING);
						if (cacheUri != null && audioCacheService != null && playlist != null) {
							int position = (audioService != null) ? audioService.getPosition() : -1;
							if (position == -1)
								audioCacheService.setType(cacheUri, CacheItem.CacheState.PLAYING);
							else
								audioCacheService.putIntOfType(cacheUri, position, CacheItem.CacheState.PLAYING);
						}
						// The PLAY intent carries the track index and player type 2.
						// startAndBindAudio then binds the service if this screen is not bound
						// yet.
						playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
						startAndBindAudio(playIntent);
					} else {
						// Without AUTOPLAY, the item is marked DOWNLOADED in the UI and in the
						// cache. The same position rule is used as in the autoplay branch.
						setStatusFromState(CacheItem.CacheState.DOWNLOADED);
						if (cacheUri != null && audioCacheService != null && playlist != null) {
							int position = (audioService != null) ? audioService.getPosition() : -1;
							if (position == -1)
								audioCacheService.setType(cacheUri, CacheItem.CacheState.DOWNLOADED);
							else
								audioCacheService.putIntOfType(cacheUri, position, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0 && cacheUri.equals(getCurrentUri())) {

					// Show "Deleted" for awhile and then resume playback UI text state.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusFromState(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusFromState(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusFromState(audioCacheService.getType(getCurrentUri()));
								} else if (audioCacheService != null)
									setStatusFromState(audioCacheService.getType(getCurrentUri()));
								// The download, cancel and delete items are recomputed after the
								// delay, when the cache no longer holds the file.
								updateMenuItems();
							}
						}, 4500);
					}

					// The toast uses the activity as its context rather than the receiver's
					// context argument.
					Toast.makeText(Podcast28576_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0 && cacheUri.equals(getCurrentUri())) {
					setStatusFromState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0 && cacheUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					// A non-empty error message is shown inside the error_message format.
					// Otherwise the generic ERROR label from the cache state is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						setStatusFromState(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
				if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentUri())) {
					String stateKey = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");
					if (stateKey != null) {
						// The STATUS extra must be the exact name of a CacheState constant, or
						// valueOf throws IllegalArgumentException.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateKey);
						setStatusFromState(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, but only for the URI
	 * on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0 && cacheUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0);
					// When the total size is known, the status shows "x of y" and the bar is
					// determinate. When the total is 0 or missing, only the bytes received so far
					// are shown and the bar is left as it is.
					if (totalBytes > 0) {
						String format = context.getString(R.string.downloading_x_of_y_bytesize);
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, format));
						// Both byte counts go through the same toProgressUnits conversion, so the
						// bar's max and progress use the same units.
						int offset = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(offset);
							// The bar is hidden as soon as the progress reaches its max, so a
							// finished download leaves no full bar on screen.
							downloadProgress.setVisibility((offset < max) ? View.VISIBLE : View.GONE);
						}
					} else {
						String format = context.getString(R.string.downloading_x_bytesize);
						setStatusText(TimeFormatter.formatSize(context, progressBytes, format));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0 && cacheUri.equals(getCurrentUri())) {
					setStatusFromState(CacheItem.CacheState.CANCELLED);
					// A cancelled download hides the progress bar and resets the status to
					// CANCELLED.
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0 && cacheUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						setStatusFromState(CacheItem.CacheState.ERROR);
					// A download error also hides the progress bar, whatever message is shown.
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Connects to AudioService. On connect it shares the playlist between this screen and the
	 * service, or adopts the service's playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef points to the service.
			// If the reference has no service, the screen stays unbound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService != null) {
				serviceBound = true;
				// The UI is refreshed as soon as the service is available, before the playlists
				// are matched.
				updatePlaybackUi();

				// Take the playlist from the service instance if they match.
				if (playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0) {
						// If both playlists are the same, the service's instance is adopted, so
						// the index and state are shared. A different service playlist is replaced
						// only while it is not Preparing, Playing or Paused, so playback the user
						// started elsewhere is not cut off.
						if (playlist.isSameAs(serviceList))
							playlist = serviceList;
						else if (serviceList.playbackState != AudioService.PlaybackState.Preparing && serviceList.playbackState != AudioService.PlaybackState.Playing
								&& serviceList.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					} else {
						// The service has no playlist or an empty one, so this screen's playlist
						// is handed over along with player type 2.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu now that the go-to and cache items can be judged
					// against the bound service.
					supportInvalidateOptionsMenu();

					// If the service is paused on this exact item, the blinking started while the
					// service was unbound is stopped.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
							stopBlinking();
					}
				} else {
					// With no playlist of its own, the screen adopts the service's playlist only
					// for player type 2. The playlist's owner must match this class, either by its
					// exact class name or because the class name contains ownerName. The service's
					// current index is then loaded.
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
						String myClassName = Podcast28576_Episode.this.getClass().getName(), ownerClass = serviceList.ownerClassName, ownerFilter = serviceList.ownerName;
						if (myClassName.equals(ownerClass) || myClassName.contains(ownerFilter)) {
							playlist = serviceList;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// When the connection drops, the service reference and the bound flag are cleared, so
			// later handlers skip service calls.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connects to AudioCacheService, loads this podcast's cache file and shows the cached state of
	 * the current track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// The flag is set even when the reference has no service, so onStop still unbinds this
			// connection.
			audioCacheBound = true;
			if (audioCacheService != null) {
				// Loading the cache is asynchronous as far as this screen is concerned. The LOADED
				// broadcast later triggers updateMenuItems again.
				audioCacheService.requestCache("Podcast28576_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheState(item.uri);
						if (audioService != null) {
							// The position stored in the cache is restored only when the service
							// is not already on this track. Otherwise the service's live position,
							// shown by updatePlaybackUi, takes priority.
							boolean onTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
							if (!onTrack)
								updateDownloadProgress(item.uri);
						} else
							updateDownloadProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each receiver is registered with the default category and handed back to onStart, which
	 * keeps it so that onStop can unregister it.
	 */
	private AudioServiceReceiver createAudioServiceReceiver() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
		filter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		AudioServiceReceiver receiver = new AudioServiceReceiver();
		if (receiver != null)
			registerReceiver(receiver, filter);
		return receiver;
	}

	/**
	 * The filter lists four actions, while onReceive acts only on PROGRESS, CANCELLED and ERROR.
	 */
	private FileDownloaderReceiver createFileDownloaderReceiver() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		FileDownloaderReceiver receiver = new FileDownloaderReceiver();
		if (receiver != null)
			registerReceiver(receiver, filter);
		return receiver;
	}

	private AudioCacheServiceReceiver createAudioCacheReceiver() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
		filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
		filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
		filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		AudioCacheServiceReceiver receiver = new AudioCacheServiceReceiver();
		if (receiver != null)
			registerReceiver(receiver, filter);
		return receiver;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onStart uses the saved index to reload the same episode after the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The playlist is fetched from the playlist manager only when this instance has none. If
		// the manager also has none, the field stays null and no track is loaded.
		if (playlist == null) {
			playlist = Podcast28576_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast28576_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// An index that is already known wins over the intent's TRACK_INDEX. So after a
			// restart or rotation the episode on screen is kept, not the one first launched.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					int index = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}

		// The play mode is read from preferences on every start, so a change made in
		// PodcastPreferences applies when the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The START action with player type 2 is used for binding. BIND_AUTO_CREATE creates the
		// service if needed. The flags prevent a second bind while one is pending or active.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, audioCacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created only if onStop cleared it, so the same receiver is never
		// registered twice.
		if (audioServiceReceiver == null)
			audioServiceReceiver = createAudioServiceReceiver();
		if (fileDownloaderReceiver == null)
			fileDownloaderReceiver = createFileDownloaderReceiver();
		if (audioCacheReceiver == null)
			audioCacheReceiver = createAudioCacheReceiver();

		// Without a bound service this call returns early, and the real refresh comes from
		// onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast28576_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28576_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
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

	@Override
	protected void onStop() {
		// The cache is saved directly while bound. Otherwise a SAVE_CACHE intent asks the service
		// to save the named file.
		super.onStop();

		if (audioCacheService != null)
			audioCacheService.saveCache("Podcast28576_cache.dat");
		else {
			Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28576_cache.dat");
			startService(intent);
		}
		// Unbinding and clearing the flags here lets the next onStart bind again from scratch.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}
		// The receivers are unregistered and cleared, so onStart creates fresh ones and nothing
		// arrives while the screen is stopped.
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
		// The cached view references are cleared so that they are looked up again on the next use.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Callers check the return value and then use the seekBar field, which this method has just
	 * filled.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label from
	 * CacheState.getLabel.
	 */
	private void setStatusFromState(CacheItem.CacheState state) {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusTextView.setText("");
			else
				statusTextView.setText(state.getLabel(this));
	}

	private void setCurrentTimeText(String value) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(value);
	}

	private void setTotalTimeText(String value) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(value);
	}

	private void setStatusText(String value) {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setText(value);
	}

	/**
	 * Shows the playlist item at newIndex and syncs the controls with the audio service. If the
	 * playlist is null or has no item at that index, nothing changes, including trackIndex.
	 */
	private void loadTrack(int newIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newIndex);
			if (item != null) {
				trackIndex = newIndex;
				String titleText = item.title, detailText = item.description, dateText;
				// A parsable date is shown as a relative span at minute resolution with
				// abbreviated month and relative forms. An unparsable date is shown as written,
				// and a blank date hides the date view.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						CharSequence spanText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH
								| DateUtils.FORMAT_ABBREV_RELATIVE);
						dateText = spanText.toString();
					} else
						dateText = item.date;
				} else
					dateText = "";
				TextView title = (TextView) findViewById(R.id.title_text);
				if (title != null)
					title.setText(titleText);
				TextView track = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The "x of y" text is 1-based: trackIndex 0 in a 12-item playlist gives
					// arguments 1 and 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (track != null) {
						track.setText(trackText);
						track.setVisibility(View.VISIBLE);
					}
				} else if (track != null)
					track.setVisibility(View.GONE);
				TextView date = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (date != null) {
						date.setText(dateText);
						date.setVisibility(View.VISIBLE);
					}
				} else if (date != null)
					date.setVisibility(View.GONE);
				TextView detail = (TextView) findViewById(R.id.description_text);
				if (detail != null) {
					// A null description falls back to the no_description string, so the detail
					// view is never left with the previous episode's text.
					if (detailText != null)
						detail.setText(detailText);
					else
						detail.setText(getString(R.string.no_description));
				}

				String artistLabel = "";
				TextView label = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView artist = (TextView) findViewById(R.id.artist_text);
				if (artistLabel.length() > 0) {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(artistLabel);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}

				// The cache status and the stored position are applied first, so that the
				// service-state block below can overwrite them when the service is bound.
				updateCacheState(item.uri);
				updateDownloadProgress(item.uri);

				// The seek bar max is 1000 times item.duration; for example, 90 gives 90000. An
				// item with no positive duration keeps the previous max and total text.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				// Menu visibility depends on trackIndex, so it is recomputed after the index
				// changes.
				updateGotoItem();
				updateMenuItems();

				// Without a bound service, the controls stay as they were. When bound, the same
				// state branches as in the STATE_CHANGED handler are applied.
				if (audioService != null) {
					setPlayingControls(audioService.isPlaying());

					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Playing) {
						updatePlaybackUi();
						startBlinking();
						setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusFromState(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.contains(currentItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppIdResolver.getAppName(this, appId)).append(")");
			}
		}
	}

	/**
	 * True when the service is on this playlist, whatever its track. isServicePlayingCurrentTrack
	 * adds the condition that its track index equals trackIndex.
	 */
	private boolean isServiceOnPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isServicePlayingCurrentTrack() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	private boolean isCurrentTrack(String uri) {
		return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri());
	}

	/**
	 * Returns false when the cache service is not bound. Otherwise it is true for any state other
	 * than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, such as CANCELLED or ERROR.
	 */
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getType(uri);
			downloadable = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
					&& state != CacheItem.CacheState.PLAYING;
		}
		return downloadable;
	}

	/**
	 * Both QUEUED and DOWNLOADING count as downloading, so a queued file can already be cancelled
	 * from the menus.
	 */
	private boolean isDownloading(String uri) {
		boolean downloading = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getType(uri);
			downloading = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
		}
		return downloading;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.uri : "";
	}

	private int getSeekProgress() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Sets the seek bar and the elapsed time text to zero.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * The play and pause buttons swap visibility. The buttons container's click listener swaps as
	 * well, so a tap on it always does the opposite of the current state.
	 */
	private void setPlayingControls(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * startService keeps the service running after the screen unbinds. A bind is started only if
	 * none is active; otherwise the UI is refreshed right away.
	 */
	private void startAndBindAudio(Intent playIntent) {
		startService(playIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else
			updatePlaybackUi();
	}

	/**
	 * The parameter hides the field, so the stream item can force STREAM whatever the preferred
	 * mode. Local and asset items play directly. Remote items that are not live streams play from
	 * the cache if held, else stream in STREAM mode, else are downloaded. Other items do nothing.
	 */
	private void playTrack(PlayerType playerType) {

		// Before any intent is sent, the bound service is given this playlist, player type 2 and
		// cache use, so the index in the PLAY intent refers to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					// Playback starts at the seek bar's current position, and that position is
					// also stored in the cache for the item.
					int initialPosition = getSeekProgress();
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", initialPosition);
					if (audioCacheService != null)
						audioCacheService.putInt(item.uri, initialPosition);
					setStatusFromState(CacheItem.CacheState.PLAYING);
					startAndBindAudio(playIntent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.contains(item.uri)) {
							Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
							int initialPosition = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", initialPosition);
							audioCacheService.putInt(item.uri, initialPosition);
							// If the service is already streaming this URI, the status says
							// STREAMING rather than PLAYING.
							boolean playingAudio = (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming());
							setStatusFromState(playingAudio ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAndBindAudio(playIntent);
						} else if (playerType == PlayerType.STREAM) {
							Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
							int initialPosition = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", initialPosition);
							audioCacheService.putInt(item.uri, initialPosition);
							// If the service is already playing this URI from the cache, the
							// status says PLAYING rather than STREAMING.
							boolean playingAudio = (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache());
							setStatusFromState(playingAudio ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							startAndBindAudio(playIntent);
						} else if (isDownloadable(item.uri)) {
							String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								if (CachePrefs.isStorageAvailable()) {
									audioCacheService.putInt(item.uri, getSeekProgress());
									// The third argument is true, matching the AUTOPLAY=true
									// intent used by the download-and-play item. A false return
									// means the download did not start.
									if (!audioCacheService.download(uri, false, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								} else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					} else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Rebuilds the seek bar, time text and controls from the service. It returns early when the
	 * seek bar or the service is missing.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call, because onStop clears the cached
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;
		boolean correctTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
		// The service's duration and position are used only when the service is prepared and on
		// this track. Polling starts only while playing.
		if (audioService.isPrepared() && correctTrack) {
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
			if (duration > 0)
				setTotalTimeText(TimeFormatter.formatTime(duration));
			else
				setTotalTimeText("0:00");
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			// Otherwise the position last stored in the cache for this item is shown, so a
			// half-played episode opens where it stopped.
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && item != null) {
				int cachePosition = audioCacheService.getInt(item.uri);
				if (cachePosition > 0) {
					seekBar.setProgress(cachePosition);
					setCurrentTimeText(TimeFormatter.formatTime(cachePosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else
				seekBar.setProgress(0);
		}
		// The listener is replaced on every call. Only user drags are handled; a drag seeks the
		// service only when it is on this track. The position is always stored, so the next play
		// uses it as SEEK_TO.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean correctTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
					if (correctTrack)
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
					if (audioCacheService != null)
						audioCacheService.putInt(getCurrentUri(), progress);
				}
			}
		});
		// The pause button is shown only when the service is playing this track.
		setPlayingControls(audioService.isPlaying() && correctTrack);
	}

	/**
	 * Reschedules itself every second while the service is playing. A pause ends the loop after
	 * one final update, and updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// The seek bar moves only when the service is on this playlist and track, but
					// polling continues while the service is playing another track.
					boolean onTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
					if (onTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The blinking starts only after the current-time view has been looked up, and the view is
	 * made visible again when blinking starts.
	 */
	private void startBlinking() {
		if (blinkHandler != null && timeCurrentView != null) {
			blinkHandler.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinkHandler != null)
			blinkHandler.stop();
	}

	/**
	 * Each run shows or hides the current-time view and then flips blinkVisible, so consecutive
	 * runs alternate.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		// A vibrant color of -1 means there is no swatch, and the backgrounds keep their current
		// color. A muted color of -1 makes applyToolbarColor fall back to the theme.
		if (vibrantColor != -1) {
			swatchColor = vibrantColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
			LinearLayout trackInfo = (LinearLayout) findViewById(R.id.episode_header);
			if (trackInfo != null)
				trackInfo.setBackgroundColor(swatchColor);
		}
		applyToolbarColor(mutedColor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-track is shown when the service uses this same playlist and the playlist's current
		// index is set and differs from the one on screen.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean onSameList = playlist.isSameAs(audioService.getPlaylist());
				int serviceTrackIndex = playlist.getCurrentIndex();
				boolean canGoToTrack = onSameList && serviceTrackIndex != -1 && serviceTrackIndex != trackIndex;
				goToTrackItem.setVisible(canGoToTrack);
			} else
				goToTrackItem.setVisible(false);
		}
		// The download items are judged only when downloads are enabled and the cache service and
		// playlist are present. Otherwise all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items the cache does not hold. Delete needs
			// a remote item that the cache reports as downloaded.
			boolean isRemoteNotInCache = (item != null && item.isRemote() && !audioCacheService.contains(uri));
			if (downloadItem != null)
				downloadItem.setVisible(isRemoteNotInCache && isDownloadable(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isRemoteNotInCache && isDownloading(uri));
			if (deleteItem != null) {
				boolean canDelete = item != null && item.isRemote() && audioCacheService.isDownloaded(uri);
				deleteItem.setVisible(canDelete);
			}
		} else {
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
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			if (playlist != null) {
				// Jumps to the playlist's current index, or shows a toast when the index is -1 or
				// there is no playlist.
				int index = playlist.getCurrentIndex();
				if (index != -1)
					loadTrack(index);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.share: {
			// The message is the item title followed by its URI, with artist, album and date in
			// brackets when present. For example, title "Ep 4", artist "Host" and album "Show"
			// give "Ep 4 (Host, Show) " followed by the URI.
			String messageText = "";
			String activityTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String itemTitle = currentItem.title;
					String itemArtist = currentItem.artist, itemAlbum = currentItem.album, itemPubDate = currentItem.date;
					boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
					boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
					boolean hasPubDate = itemPubDate != null && itemPubDate.length() > 0;
					boolean showMetaData = hasArtist || hasAlbum || hasPubDate;
					if (showMetaData) {
						itemTitle = itemTitle + " (";
						if (hasArtist) {
							itemTitle += itemArtist;
							if (hasAlbum)
								itemTitle += ", " + itemAlbum;
							if (hasPubDate) {
								Date date = DateParser.parse(itemPubDate);
								if (date != null)
									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						} else if (hasAlbum) {
							itemTitle += itemAlbum;
							if (hasPubDate) {
								Date date = DateParser.parse(itemPubDate);
								if (date != null)
									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						} else if (hasPubDate) {
							Date date = DateParser.parse(itemPubDate);
							if (date != null)
								itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
						itemTitle = itemTitle + ")";
					}

					itemTitle += " ";
					itemTitle += currentItem.uri;
					messageText = itemTitle;
				}
			} else
				messageText = activityTitle;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String text = getString(R.string.listening_to, messageText);
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.rewind: {
			// Rewind seeks the service to zero and stores 0 for the playlist's current item. The
			// seek bar is reset only when the service is on this track.
			if (isServiceOnPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.putInt(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isServicePlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			handled = true;
			break;
		}
		case R.id.download:
			// When the cache service is not bound, a DOWNLOAD intent with AUTOPLAY false asks the
			// service to start the download itself.
			if (audioCacheService != null)
				audioCacheService.download(getCurrentUri(), false, false);
			else {
				Intent startIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				startIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
				startIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
				startService(startIntent);
			}
			handled = true;
			break;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUri());
			handled = true;
			break;
		case R.id.delete:
			// When unbound, the deletion is requested with a DELETE intent carrying the current
			// URI.
			if (audioCacheService != null)
				audioCacheService.deleteFile(getCurrentUri());
			else {
				Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			handled = true;
			break;
		case R.id.stop:
			// STOP is sent only when the service is on this playlist, whatever its track.
			if (isServiceOnPlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The item references are kept so that onPrepareOptionsMenu, updateMenuItems and
		// updateGotoItem can toggle their visibility later.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With shareVisible false, the share item is removed from the inflated menu.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem cacheItem = playlist.getItem(trackIndex);
				if (cacheItem != null && cacheItem.isRemote() && !audioCacheService.contains(getCurrentUri())) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItemIfMissing(menu, ContextId.DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, ContextId.DOWNLOAD_ID, R.string.audio_context_menu_download);
					}
					if (isDownloading(getCurrentUri()))
						addMenuItemIfMissing(menu, ContextId.CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);

					// Stream is offered only when the item is not already streaming, downloading,
					// downloaded, playing or paused.
					boolean canStream = false;
					String uri = getCurrentUri();
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getType(uri);
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
					}
					if (canStream)
						addMenuItemIfMissing(menu, ContextId.STREAM_ID, R.string.audio_context_menu_stream);
					if (isServicePlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfMissing(menu, ContextId.PAUSE_ID, R.string.audio_context_menu_pause);
					if (isServicePlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, ContextId.STOP_ID, R.string.audio_context_menu_stop);
				} else {
					// TODO this repeats some of the code above.
					if (audioService != null) {
						// Play is offered unless the service is playing this exact track.
						if (!isServicePlayingCurrentTrack() || !audioService.isPlaying())
							addMenuItemIfMissing(menu, ContextId.PLAY_ID, R.string.audio_context_menu_play);
						if (isServicePlayingCurrentTrack() && audioService.isPlaying())
							addMenuItemIfMissing(menu, ContextId.PAUSE_ID, R.string.audio_context_menu_pause);
						if (isServicePlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItemIfMissing(menu, ContextId.STOP_ID, R.string.audio_context_menu_stop);
					} else {
						if (!isServicePlayingCurrentTrack() || !audioService.isPlaying())
							addMenuItemIfMissing(menu, ContextId.PLAY_ID, R.string.audio_context_menu_play);
					}
				}
				// Rewind appears only when the seek bar is past zero. Delete appears only when the
				// cache holds the file.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItemIfMissing(menu, ContextId.REWIND_ID, R.string.audio_context_menu_rewind);
				if (audioCacheService.contains(getCurrentUri()))
					addMenuItemIfMissing(menu, ContextId.DELETE_ID, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each id here matches one added in onCreateContextMenu. When the cache service is not
		// bound, the download and delete entries fall back to service intents.
		switch (item.getItemId()) {
		case ContextId.DOWNLOAD_AND_PLAY_ID:
			// The third argument true, together with AUTOPLAY true in the intent fallback, makes
			// the file play once it has finished downloading.
			if (audioCacheService != null)
				audioCacheService.download(getCurrentUri(), false, true);
			else {
				Intent startIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				startIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
				startIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
				startService(startIntent);
			}
			getActivityTitleForAnalytics();
			return true;
		case ContextId.DOWNLOAD_ID:
			if (audioCacheService != null)
				audioCacheService.download(getCurrentUri(), false, false);
			else {
				Intent startIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				startIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
				startIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
				startService(startIntent);
			}
			return true;
		case ContextId.CANCEL_DOWNLOAD_ID:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUri());
			return true;
		case ContextId.PLAY_ID:
			playTrack(playerType);
			getActivityTitleForAnalytics();
			return true;
		case ContextId.STREAM_ID:
			// Forces streaming whatever the preferred play mode.
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case ContextId.PAUSE_ID:
			if (isServicePlayingCurrentTrack())
				pausePlayback();
			return true;
		case ContextId.STOP_ID:
			if (isServiceOnPlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case ContextId.REWIND_ID:
			// Same rewind steps as the options menu: seek to zero, store 0 for the playlist's
			// current item, and reset the bar when the service is on this track.
			if (isServiceOnPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.putInt(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isServicePlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case ContextId.DELETE_ID:
			if (audioCacheService != null)
				audioCacheService.deleteFile(getCurrentUri());
			else {
				Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private void updateGotoItem() {
		if (goToTrackItem != null) {
			// Visible when the service is on this playlist, an episode is loaded, and the
			// playlist's current index differs from it. The menu is rebuilt only when visibility
			// changes.
			boolean isVisible = goToTrackItem.isVisible(), setVisible = audioService != null && trackIndex != -1 && isServiceOnPlaylist()
					&& (playlist != null && playlist.getCurrentIndex() != trackIndex);
			if (isVisible != setVisible) {
				goToTrackItem.setVisible(setVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete visibility and rebuilds the menu only if at least
	 * one item changed. Calling it often is therefore cheap when nothing differs.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteNotInCache = (item != null && item.isRemote() && !audioCacheService.contains(uri));
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible(), setVisible = (isRemoteNotInCache && isDownloadable(uri));
				if (isVisible != setVisible) {
					downloadItem.setVisible(setVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Here cancel is shown only in the DOWNLOADING state, while onPrepareOptionsMenu
				// also shows it for QUEUED.
				boolean setVisible = isRemoteNotInCache && (audioCacheService != null && audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING);
				if (isVisible != setVisible) {
					cancelDownloadItem.setVisible(setVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean setVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(uri);
				if (isVisible != setVisible) {
					deleteItem.setVisible(setVisible);
					invalidate = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three items are hidden, and the menu is
			// rebuilt only if one of them was visible.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the cached state of uri as the status. Without the cache service, the status is left
	 * as it is.
	 */
	private void updateCacheState(String uri) {
		if (audioCacheService != null) {
			setStatusFromState(audioCacheService.getType(uri));
		}
	}

	/**
	 * Puts the seek bar and elapsed time at the position stored in the cache for uri. A stored
	 * value of zero or less leaves them as they are.
	 */
	private void updateDownloadProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getInt(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}

	// IDs for context menu items.
	private static class ContextId {
		/**
		 * Context menu item ids added with no group and checked in onContextItemSelected. Each
		 * value must stay distinct for the switch to work.
		 */
		public final static int DOWNLOAD_AND_PLAY_ID = 11;
		public final static int DOWNLOAD_ID = 12;
		public final static int CANCEL_DOWNLOAD_ID = 13;
		public final static int STREAM_ID = 14;
		public final static int PLAY_ID = 15;
		public final static int PAUSE_ID = 16;
		public final static int STOP_ID = 17;
		public final static int REWIND_ID = 18;
		public final static int DELETE_ID = 19;
	}
}
