/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart chooses the playlist and
 * the track (the saved index, else the TRACK_INDEX extra), binds both services and registers three
 * broadcast receivers; onStop saves the cache file, unbinds and unregisters them. Taps on the play
 * and pause buttons and on the options and context menus become direct service calls when a
 * service is bound, and startService intents otherwise. Broadcasts from the player, the downloader
 * and the cache update the status text, seek bar, download bar and menu visibility, each filtered
 * to the uri of the episode shown.
 */
package com.mivorio.dev245803.app709841;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

public class Podcast28573_Episode extends MivorioActivity {

	/**
	 * -1 means not resolved yet; onCreate resolves it once and loadTrack uses it to look up the
	 * app name.
	 */
	int podcastId = -1;
	/**
	 * The playlist held here can be replaced by the audio service's own instance when both
	 * describe the same list (see audioConnection), so index changes made by the player are seen
	 * directly through this reference.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode shown, -1 until loadTrack accepts one. Only loadTrack changes it, and
	 * only to an index that has an item. It is saved under "Track" and compared with the service's
	 * currentTrackIndex to decide whether player updates apply to this screen.
	 */
	private int trackIndex = -1;
	/**
	 * View references are looked up lazily by the setters below; onStop clears statusTextView and
	 * seekBar so the next lookup finds the current views.
	 */
	private TextView statusTextView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
    private TextView timeTotalView;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu is inflated, so every later use
	 * checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * The whole button area; updatePlayPauseButtons swaps its click listener so a tap anywhere on
	 * it pauses while playing and plays otherwise.
	 */
	private View buttonsView;
	/**
	 * While false, onCreateOptionsMenu removes the share item entirely.
	 */
	private boolean showShare = false;
	private int toolbarColor;
	/**
	 * Play mode used by the play button and by context item 15; onStart reloads it from
	 * preferences each time. STREAM plays a remote file without downloading it first, while other
	 * modes download it first if it is downloadable.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	// Toggles the current time text while playback is paused.
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// blinkVisible starts false, so the first tick hides the time, the next shows it,
				// and so on; stopBlinking forces the view visible again whatever phase it stopped
				// in.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Posts the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible;
    /**
     * Null while unbound; set from the binder in audioConnection and cleared on disconnect or in
     * onStop, so every use checks it or relies on a helper that does.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only after onServiceConnected; serviceStarting is true from the
     * bindService call until onStop, so onStart and startAudioIntent never bind twice in one
     * visible period.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Tint for the controls and texts; applyToolbarColor keeps this starting value when the theme
     * has no toolbar theme attribute.
     */
    private int tintColor = 0xDFFFFFFF;
	/**
	 * Gates the download, cancel and delete options items and the two download context items.
	 */
	private static boolean offlineEnabled = false;
	private static MivorioActivity.NavigationChecker themeHelper = new MivorioActivity.NavigationChecker();
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Plays the same role for the cache binding that serviceStarting plays for the audio binding.
     */
    private boolean cacheBindPending;
    private AudioCacheServiceReceiver cacheReceiver;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28573_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish() is called before the superclass handles the back press, so this screen closes
		// whatever the parent class does with the press.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 11 to 19 are the context items added by onCreateContextMenu through addContextItem.
		// Each calls the bound service directly when it is available; for download and delete, an
		// unbound cache service gets the same request as a startService intent.
		switch (item.getItemId()) {
			case 11:
				// Download with autoplay: the cache service later broadcasts DOWNLOADED with
				// AUTOPLAY set, and AudioCacheServiceReceiver then starts playback of this track.
				if (cacheService != null) {
					cacheService.download(getCurrentFileUri(), false, true);
				} else {
					Intent svcIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
					svcIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
					startService(svcIntent);
				}
				getActivityTitleForAnalytics();
				return true;
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentFileUri(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case 13:
				// Cancelling needs the bound cache service; without it the item does nothing.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case 14:
				// Streams even when the preferred mode would download first.
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15:
				startPlayback(playbackMode);
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pauses only when the episode shown is the player's current track; otherwise a
				// pause here would affect a different episode.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17:
				// The stop request always goes as an intent, even when the service is bound, and
				// only when the player holds this screen's playlist.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					// isPlaylistActive guarantees audioService is non-null here. The saved
					// position of the playlist's current item is also reset to 0, so a later load
					// or refreshPlaybackUi does not bring the old position back.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.putInt(currentItem.uri, 0);
						}
					}
					// The seek bar is reset only when the shown episode is the one being rewound.
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFileUri());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setToolbarTitle(R.string.Podcast28573_activity_title);
        // Buttons get both a click listener and a context menu, so a long press opens the playback
        // menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
		if (podcastId == -1) {
			podcastId = AppIdResolver.resolve(this, "com.mivorio.dev245803.app709841.Podcast28573");
		}
		// The index saved by onSaveInstanceState; onStart uses it in preference to the intent
		// extra when reloading the episode.
		if (icicle != null) {
			trackIndex = icicle.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent pendingIntent = getIntent();
			if (pendingIntent != null) {
				int trackIdx = pendingIntent.getIntExtra("TRACK_INDEX", -1);
				Playlist pendingPlaylist = Podcast28573_PlaylistManager.getCurrentPlaylist();
				playlist = pendingPlaylist;
				loadTrack(trackIdx);
			}
		}
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
		// this screen is shown.
		setVolumeControlStream(3);
		// -1 makes applyToolbarColor take the text colour from the toolbar theme until a palette
		// swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			boolean enableStream = false;
			// Items are offered only when the cache service is bound and a playlist is set,
			// because every choice below depends on the cache state of the shown uri.
			if (cacheService != null && playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				// A remote episode that is not yet downloaded gets the download-oriented set of
				// items; a local, asset or already downloaded one gets plain play, pause and stop.
				boolean canDownload = currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(getCurrentFileUri());
				if (canDownload) {
					if (offlineEnabled && isDownloadable(getCurrentFileUri())) {
						addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addContextItem(menu, 12, R.string.audio_context_menu_download);
					}
					// isQueued is true for both QUEUED and DOWNLOADING, so cancel is offered while
					// waiting as well as while transferring.
					if (isQueued(getCurrentFileUri())) {
						addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String currentUri = getCurrentFileUri();
					if (cacheService != null) {
						CacheItem.CacheState state = cacheService.getType(currentUri);
						// Streaming is offered only when the cache state is none of these five;
						// for example NONE or QUEUED still allow it, while DOWNLOADED hides it
						// because the file can be played locally.
						enableStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
					}
					if (enableStream) {
						addContextItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addContextItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addContextItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addContextItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addContextItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addContextItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind appears only once the seek bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addContextItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// cacheService is non-null here because of the check that guards this block.
				if (cacheService.isDownloaded(getCurrentFileUri())) {
					addContextItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Keeping these items lets onPrepareOptionsMenu, updateGotoItem and updateMenuItems toggle
		// them without searching the menu again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which places share on the toolbar instead
				// of in the overflow.
				shareItem.setShowAsAction(2);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras.
			setIntent(intent);
			// The manager's playlist replaces the held one only when it exists; a null result
			// keeps the current playlist.
			Playlist pendingPlaylist = Podcast28573_PlaylistManager.getCurrentPlaylist();
			if (pendingPlaylist != null) {
				playlist = pendingPlaylist;
			}
			int pendingTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 means no index was passed, and then the episode shown stays as it is.
			if (pendingTrackIndex != -1) {
				loadTrack(pendingTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFileUri());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFileUri(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the player's current index in this playlist; -1 means the playlist
					// has no current track, which is reported with a long toast (duration 1 is
					// Toast.LENGTH_LONG).
					int gotoIndex = playlist.getCurrentIndex();
					if (gotoIndex != -1) {
						loadTrack(gotoIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, 1).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
				return true;
			case R.id.rewind:
				// Same steps as context item 18: seek the player to 0, clear the saved position
				// and reset the seek bar when this episode is the one playing.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							String currentUri = currentItem.uri;
							cacheService.putInt(currentUri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.share:
				// The text is "title (album, artist, date) uri", leaving out the parts that are
				// empty. For example title "Ep", album "A", artist "B" and no date give "Ep (A, B)
				// " followed by the uri. Without a playlist it is the activity title; with a
				// playlist but no item at trackIndex it stays "".
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String itemTitle = currentItem.title;
						String itemAuthor = currentItem.album;
						String itemSubtitle = currentItem.artist;
						String itemDate = currentItem.date;
						boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
						boolean hasSubtitle = itemSubtitle != null && itemSubtitle.length() > 0;
						boolean hasDate = itemDate != null && itemDate.length() > 0;
						// The parentheses are added only when at least one of album, artist or
						// date is present.
						if (hasAuthor || hasSubtitle || hasDate) {
							itemTitle = itemTitle + " (";
							if (hasAuthor) {
								itemTitle = itemTitle + itemAuthor;
								if (hasSubtitle) {
									itemTitle = itemTitle + ", " + itemSubtitle;
								}
								if (hasDate) {
									// The date is appended only when DateParser returns a non-null
									// date, so a date it cannot read adds nothing, not even its
									// comma.
									Date date = DateParser.parse(itemDate);
									if (date != null) {
										itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasSubtitle) {
								itemTitle = itemTitle + itemSubtitle;
								if (hasDate) {
									Date date = DateParser.parse(itemDate);
									if (date != null) {
										itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(itemDate);
								if (date != null) {
									itemTitle = itemTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							itemTitle = itemTitle + ")";
						}
						itemTitle = itemTitle + " ";
						shareText = itemTitle + currentItem.uri;
					}
				} else {
					shareText = title;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The composed text is placed into the listening_to string and offered to any app
				// that accepts plain text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			// Go-to is shown when the player holds this playlist, has a current track and that
			// track is not the one shown; with the player on index 3, showing index 1 makes it
			// visible and showing index 3 hides it.
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isActive && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Download, cancel and delete are shown only when offline mode is on and the cache service
		// is bound; otherwise all three are hidden.
		if (offlineEnabled && cacheService != null && playlist != null) {
			String currentUri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// enabled means a remote episode not yet downloaded, the only case in which download
			// or cancel make sense.
			boolean enabled = currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(currentUri);
			if (downloadItem != null) {
				if (enabled && isDownloadable(currentUri)) {
					downloadItem.setVisible(true);
				} else {
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				if (enabled && isQueued(currentUri)) {
					cancelDownloadItem.setVisible(true);
				} else {
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				// Delete is offered only for a remote episode that already has a downloaded file.
				if (currentItem != null && currentItem.isRemote() && cacheService.isDownloaded(currentUri)) {
					deleteItem.setVisible(true);
				} else {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back as icicle.getInt("Track") in onCreate; -1 is saved when no episode was loaded.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The manager's playlist is taken only when none is held, so one passed by onNewIntent or
		// adopted from the service is kept.
		if (playlist == null) {
			playlist = Podcast28573_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast28573_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track index already set (restored or loaded earlier) wins over the TRACK_INDEX
			// extra of the starting intent.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					int startTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (startTrackIndex != -1) {
						loadTrack(startTrackIndex);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// The guard flags make sure only one bind is outstanding per connection; onStop releases
		// it whether or not the connection has completed.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The same player type value is sent with every PLAY intent here and is the only type
			// AudioServiceReceiver accepts for STATE_CHANGED.
			intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and set to null in onStop after
		// unregistering, so the null checks pair registration with removal.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, cacheFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		// Does nothing until the audio service is bound; audioConnection calls it again once the
		// binding completes.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache is saved under the same file name that cacheConnection requests and the LOADED
		// filter checks, through the bound service when it is available and otherwise by an
		// intent.
		if (cacheService != null) {
			cacheService.saveCache("Podcast28573_cache.dat");
		} else {
			Intent saveIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28573_cache.dat");
			startService(saveIntent);
		}
		// Unbinding is also needed while the bind is only pending, since bindService was already
		// called with this connection.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the next lookups find the views again instead of holding on to these
		// references.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch; the control and header backgrounds then keep their colours, but the
		// text tint is still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int textColor) {
		// With -1 the tint comes from the text colour of the toolbar theme; if the theme has no
		// such attribute (0), the previous tintColor is kept.
		if (textColor == -1) {
			int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				Context resId = ThemeUtils.getThemedContext(this, themeAttr);
				int color = ThemeUtils.getTextColor(resId);
				tintColor = color;
			}
		} else {
			tintColor = textColor;
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN replaces the icon colours with the tint while keeping the icon shape.
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    /****************************************************************************************
     *  Convenience logic used throughout the activity
     ****************************************************************************************/

    private String getCurrentFileUri() {
        // Returns "" when there is no playlist or no item at the index. isCurrentFile and the
        // receivers reject empty uris, so "" never matches a broadcast.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    private boolean isCurrentFile(String fromUri) {
        // Empty and null uris never match, so a broadcast without a uri is not applied to the
        // episode shown.
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
    }

    /**
     * True when the player holds this playlist, whichever track it is on; isCurrentTrackPlaying
     * also requires the player's index to equal trackIndex. Despite its name, it does not check
     * that audio is actually playing.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns false without a bound cache service; otherwise any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING counts as downloadable, so NONE or PAUSED allow a download.
     */
    private boolean isDownloadable(String fromUri) {
        boolean downloadable = false;
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getType(fromUri);
            downloadable = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
        }
        return downloadable;
    }

    /**
     * Counts both waiting (QUEUED) and active (DOWNLOADING) downloads, and returns false without a
     * bound cache service.
     */
    private boolean isQueued(String fromUri) {
        boolean queued = false;
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getType(fromUri);
            queued = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }
        return queued;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The menu is invalidated only when the visibility actually flips, which avoids rebuilding it
     * on every broadcast. Invalidating runs onPrepareOptionsMenu, which applies its own rule for
     * this item.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean isVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist != null && playlist.getCurrentIndex() != trackIndex);
            if (wasVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Runs after cache and download events. It collects every visibility change and invalidates
     * the menu once at the end, and not at all if nothing changed. Here cancel is shown only for
     * the DOWNLOADING state.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false;
        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean enabled = currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(currentUri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = enabled && isDownloadable(currentUri);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = enabled && cacheService != null && cacheService.getType(currentUri) == CacheItem.CacheState.DOWNLOADING;
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = false;
                if (currentItem != null && currentItem.isRemote()) {
                    isVisible = cacheService.isDownloaded(getCurrentFileUri());
                }
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    refreshMenu = true;
                }
            }
        } else {
            // Without a cache service or a playlist, all three items are hidden, but only those
            // that are currently visible count as a change.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }
        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void stopBlinking() {
        // Only acts once the time view has been found, and then forces it visible so blinking
        // never leaves it hidden.
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private int getSeekPosition() {
        // 0 when the seek bar cannot be found, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The same area toggles between pausing and playing, matching the button that is
            // visible.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies player broadcasts to this screen. State changes count only when they concern the
     * shown track of this playlist; any other state change resets the controls to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
                int receivedPlayerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
                // All must hold: the player type sent by this screen, this playlist's current
                // index equal to the shown track, and the broadcast item equal to that current
                // item. Otherwise another episode or player is active.
                if (receivedPlayerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws NullPointerException for a null name and
                    // IllegalArgumentException for a name that is not a PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        // The cache state is shown when it is known; NONE falls back to PLAYING,
                        // and a downloaded file thus shows its cache label.
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            // Buffering is shown only for remote files with no downloaded copy,
                            // since a local file does not buffer.
                            if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Reached for a different player type, track or item: the seek bar goes to
                    // 0:00, the play button shows and blinking stops.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
                String positionFile = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
                // Positions are applied and stored only for the shown uri, so the cache keeps a
                // resume point for this episode.
                if (isCurrentFile(positionFile)) {
                    int seekToPosition = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekToPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekToPosition));
                    }
                    if (cacheService != null) {
                        cacheService.putInt(positionFile, seekToPosition);
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes.
            } else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);
                // loadTrack ignores an index for which the playlist has no item, so -1 from a
                // missing extra changes nothing when getItem returns null for it.
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies the downloader's progress, cancel and error broadcasts, each only when the FROM_URI
     * extra matches the shown uri, and then refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadFromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (downloadFromUri != null && downloadFromUri.length() > 0 && downloadFromUri.equals(getCurrentFileUri())) {
                    long transferredBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0);
                    // A known total gives "x of y" text and a progress bar scaled by
                    // toProgressUnits; the bar hides as soon as progress reaches max, for example
                    // when transferred bytes equal total bytes. A total of 0 or less means
                    // unknown, so only the transferred size is shown.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, transferredBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(transferredBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context, transferredBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadFromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (downloadFromUri != null && downloadFromUri.length() > 0 && downloadFromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadFromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (downloadFromUri != null && downloadFromUri.length() > 0 && downloadFromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    // An error message supplied with the broadcast is preferred over the generic
                    // ERROR label.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts for the shown uri: load completion, download start and
     * finish, cancel, delete, errors and state changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
                // Only the load of this screen's cache file matters; other cache files are
                // ignored.
                if (cacheFile != null && cacheFile.equals("Podcast28573_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadFromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (downloadFromUri != null && downloadFromUri.length() > 0 && downloadFromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // ALREADY_IN_CACHE is handled like a finished download: the progress bar hides and
                // the menu updates.
                String downloadFromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (downloadFromUri != null && downloadFromUri.length() > 0 && downloadFromUri.equals(getCurrentFileUri())) {
                    updateProgressBar();
                    updateMenuItems();
                    // AUTOPLAY is set for downloads started with autoplay (context item 11 or
                    // startPlayback in download mode); the file is then marked PLAYING and a PLAY
                    // intent for the shown track is sent.
                    if (intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false)) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING);
                        if (downloadFromUri != null && cacheService != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            }
                            // -1 means no audio service was bound to report a position, and then
                            // only the state is recorded.
                            if (position != -1) {
                                cacheService.putIntOfType(downloadFromUri, position, CacheItem.CacheState.PLAYING);
                            } else {
                                cacheService.setType(downloadFromUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                        startAudioIntent(playIntent);
                    } else {
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (downloadFromUri != null && cacheService != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                cacheService.putIntOfType(downloadFromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setType(downloadFromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
                String downloadFromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (downloadFromUri != null && downloadFromUri.length() > 0 && downloadFromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
                final String downloadFromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (downloadFromUri != null && downloadFromUri.length() > 0 && downloadFromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The "deleted" message stays for 4500 ms; then the status returns to
                        // playing, paused or the cache state, and the menu is refreshed so delete
                        // disappears and download can come back.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getType(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getType(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(Podcast28573_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
                String downloadFromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (downloadFromUri != null && downloadFromUri.length() > 0 && downloadFromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in the FILE extra, not FROM_URI.
                String downloadFromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
                if (downloadFromUri != null && downloadFromUri.length() > 0 && downloadFromUri.equals(getCurrentFileUri())) {
                    String statusText = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");
                    if (statusText != null) {
                        // Enum.valueOf throws for a status name that is not a CacheState; a null
                        // status is skipped by the check above.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusText);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Each id is added once; if the menu already holds it, nothing is added, so repeated branches
     * do not duplicate an item.
     */
    private static void addContextItem(ContextMenu menu, int itemId, int titleResId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            item = menu.add(0, itemId, 0, titleResId);
        }
    }

    private void updateCacheStatus(String fromUri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getType(fromUri);
            setStatusText(state);
        }
    }

    private void updateProgressFromCache(String fromUri) {
        if (cacheService != null) {
            // Only a positive saved position moves the seek bar; 0 leaves it where it is.
            int position = cacheService.getInt(fromUri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * Hides the download bar, for example after the download has finished.
     */
    private void updateProgressBar() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState fallback) {
        // Returns the cache state unless it is NONE or no cache service is bound, in which case
        // the fallback is used: a downloaded file returns DOWNLOADED, an unknown one returns the
        // fallback.
        CacheItem.CacheState state = cacheService != null ? cacheService.getType(fromUri) : CacheItem.CacheState.NONE;
        return state == CacheItem.CacheState.NONE ? fallback : state;
    }

    private void setStatusText(CacheItem.CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            // STOPPED and READY clear the text, so an idle episode shows no status.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void resetProgress() {
        // Moves the seek bar and the time text back to the start, for example when the player
        // stops.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Plays the shown track. Local and asset items get a PLAY intent straight away. For remote
     * items that are not live streams, a downloaded copy plays at once; STREAM mode streams; other
     * modes download first, with autoplay, if the state allows it. The cache service must be bound
     * for remote items.
     */
    private void startPlayback(PlayerType playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The player is given this playlist before any PLAY intent, so the intent's
                // TRACK_INDEX refers to the same list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocal() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (cacheService != null) {
                            if (cacheService.isDownloaded(item.uri)) {
                                // Already downloaded: play the cached file.
                                Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                                // The starting position is also stored in the cache, so status
                                // updates and later reloads agree with what the player was told.
                                cacheService.putInt(item.uri, seekTo);
                                // If the player is already streaming this same file, the status
                                // stays STREAMING even though a downloaded copy exists.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                }
                                startAudioIntent(playIntent);
                            } else if (playMode == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                                cacheService.putInt(item.uri, seekTo);
                                // Likewise, a player already playing this file from the cache
                                // keeps the PLAYING status instead of STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                }
                                startAudioIntent(playIntent);
                            } else if (isDownloadable(item.uri)) {
                                String playUri = item.uri;
                                if (playUri != null && playUri.length() > 0) {
                                    if (CachePrefs.isStorageAvailable()) {
                                        boolean autoplay = true;
                                        cacheService.putInt(item.uri, getSeekPosition());
                                        boolean downloading = cacheService.download(playUri, false, autoplay);
                                        // A false result from download means no download started,
                                        // which is reported to the user.
                                        if (!downloading) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
                        }
                    }
                } else {
                    // Local and asset items need no cache, so they play at once; their position is
                    // stored only if the cache service is bound.
                    Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.putInt(item.uri, seekTo);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioIntent(playIntent);
                }
            }
        }
    }

    private void pausePlayback() {
        // Same test as isCurrentTrackPlaying; the cache is marked PAUSED before the PAUSE intent,
        // so the cached state is already PAUSED when the player's broadcasts arrive.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setType(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Binding the audio service decides which playlist is shared. The service's list is adopted
     * when it matches this one, and replaced only when it is empty or not in use; when this screen
     * has no list, it adopts the service's own if the owner matches.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service that may give null, in which case the
            // connection leaves the state unchanged.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                refreshPlaybackUi();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Try to avoid replacing the service playlist if it might be
                    // in use.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // Reopening the screen on a paused track resumes the blinking time display.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem pausedCurrentItem = playlist.getCurrentItem();
                        if (pausedCurrentItem != null && pausedCurrentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service's list is adopted only for the same player type and when its
                    // owner is this class, by exact name or by ownerName contained in it; the
                    // player's current track then becomes the shown track.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className1 = getClass().getName();
                        if (className1.equals(servicePlaylist.ownerClassName) || className1.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;

                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service reference is dropped when the connection is lost; serviceStarting stays
            // set, so a new bind waits for onStop to clear it.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Binding the cache service requests this screen's cache file, then shows the cache status,
     * restores the saved position and updates the menu for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // Loading finishes later with a LOADED broadcast for this file name, which
                // refreshes the menu again.
                cacheService.requestCache("Podcast28573_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        // Restore the saved position unless the player is on this track.
                        if (audioService != null) {
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                            if (!isCurrentTrack) {
                                updateProgressFromCache(currentItem.uri);
                            }
                        } else {
                            updateProgressFromCache(currentItem.uri);
                        }
                    }
                    // The menu is refreshed even when the playlist has no item at trackIndex, so
                    // stale items are hidden.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Polls the player once a second while it plays. Positions are applied only when the shown
     * track is current, and polling stops once the player is paused or stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isActivePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int position = audioService.getPosition();
                        // A position of 0 or less shows 0:00.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Reschedules itself only while playing; a pause or stop ends the cycle,
                        // and refreshPlaybackUi starts it again.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Synchronises the seek bar, times and buttons with the player. When the shown track is the
     * prepared current track, it uses the player's position and duration and starts polling;
     * otherwise it shows the position saved in the cache.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, since onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActivePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                final SeekBar timeSeekBar = getSeekBar();
                if (timeSeekBar != null) {
                    // The player's duration becomes the seek bar maximum, so progress and player
                    // positions share one scale.
                    timeSeekBar.setMax(audioService.getDuration());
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
                        timeSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;

                // Without a cache service or an item, the bar goes to 0 and the time text is left
                // as it was.
                if (cacheService != null && currentItem != null) {
                    int position = cacheService.getInt(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on every refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act. The player seeks only when the shown track is current,
                    // but the position is always saved in the cache, so dragging a track that is
                    // not playing sets where it will start.
                    if (fromUser && audioService != null) {
                        boolean isActivePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.putInt(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The pause button shows only when the player is playing this exact track.
            boolean isCurrentTrackPlaying = audioService.isPlaying() && isCurrentTrack;
            updatePlayPauseButtons(isCurrentTrackPlaying);
        }
    }

    /**
     * Shows the episode at newTrackIndex and brings the status, position, menu and buttons up to
     * date. An index with no item leaves everything as it was, including trackIndex.
     */
    private void loadTrack(int newTrackIndex) {
        if (playlist != null) {
            final AudioItem currentItem = playlist.getItem(newTrackIndex);
            if (currentItem != null) {
                trackIndex = newTrackIndex;
                String title = currentItem.title;
                String description = currentItem.description;
                String date = currentItem.date;
                if (date != null && date.length() > 0) {
                    Date pubDate = DateParser.parse(date);
                    Date now = new Date();
                    if (pubDate != null) {
                        // Published dates become relative text measured in minutes or larger
                        // units; a date that DateParser cannot read is shown as stored.
                        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = relativeTime.toString();
                    }
                } else {
                    date = "";
                }
                TextView titleView;
                titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackText;
                trackText = (TextView) findViewById(R.id.track_text);
                String trackTxt;
                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown 1-based: index 0 in a playlist of 5 formats the string
                    // with 1 and 5.
                    trackTxt = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackTxt);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView;
                dateTextView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText;
                descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A missing description shows the no_description text instead of an empty
                    // view.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading;
                artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine;
                artistLine = findViewById(R.id.artist_line);
                TextView artistText;
                artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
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
                // The cache status and saved position are shown first; for a current track the
                // player state below can overwrite them.
                updateCacheStatus(currentItem.uri);
                updateProgressFromCache(currentItem.uri);
                // The seek bar maximum is the item duration times 1000, for example 90 becomes
                // 90000; with no positive duration, the maximum and total time stay unchanged.
                if (currentItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(currentItem.duration));
                    final SeekBar timeSeekBar = getSeekBar();
                    if (timeSeekBar != null) {
                        timeSeekBar.setMax(currentItem.duration * 1000);
                    }
                }
                updateGotoItem();
                updateMenuItems();
                if (audioService != null) {
                    // The same state handling as in STATE_CHANGED is applied here, so a track
                    // loaded while the player runs shows the right status and blinking at once.
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem1 = playlist.getItem(trackIndex);
                            if (currentItem1 != null && currentItem1.isRemote() && (cacheService == null || !cacheService.isDownloaded(currentItem1.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                String activityName = "Podcast (" + AppIdResolver.getAppName(this, podcastId) + ")";
            }
        }
    }

    private void startAudioIntent(Intent intent) {
        // The intent is also used to bind when no bind is in progress, so audioConnection
        // refreshes the UI once the service is connected; when already bound, the refresh happens
        // straight away.
        startService(intent);
        if (serviceBound) {
            refreshPlaybackUi();
        } else {
            serviceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred play mode loaded in onStart.
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing unless the shown track is the player's current one.
            pausePlayback();
        }
    }
}
