/*
 * Shows one podcast episode from the shared loaded playlist and lets the user play, pause, seek,
 * stream, download, cancel and delete it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for downloads and saved positions, and registers three
 * broadcast receivers; onStop saves the cache file, unbinds both services and unregisters the
 * receivers. Service callbacks and broadcasts change the screen only when they concern the item at
 * trackIndex, matched by playlist identity, current index or the URI from getCurrentUri. loadTrack
 * fills the views and syncs the buttons, status text and seek bar with both services. Every seek
 * bar position the user or the service reports is written back into the cache, so the next
 * playback starts from there.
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

public class Podcast28572_Episode extends MivorioActivity
{
    /**
     * Static, so all instances of this screen share one checker; it is used only by
     * isParentReachable.
     */
    private static NavigationChecker navigationChecker = new NavigationChecker();
	/**
	 * Gates the download, cancel and delete entries in onPrepareOptionsMenu and the two download
	 * entries of the context menu; while it is false those entries stay hidden there.
	 */
	private static boolean cacheEnabled = false;

	private Playlist playlist;
	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences. In startPlayback it
	 * decides whether a remote item that is not cached is streamed (STREAM) or downloaded first.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * -1 means no episode is shown. Only loadTrack assigns it, and only when the playlist has an
	 * item at that index; onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Each flag is true from a successful onServiceConnected until onServiceDisconnected or
	 * onStop.
	 */
	private boolean audioBound, cacheBound;
	/**
	 * Resolved once in onCreate and then used to build the analytics label in loadTrack.
	 */
	int appId = -1;
	private ProgressBar downloadProgress;
	/**
	 * Fallback text color; applyColors keeps it when the toolbar theme attribute cannot be
	 * resolved.
	 */
	private int textColor = -536870913;

	/**
	 * Captured in onCreateOptionsMenu. They stay null until the menu is inflated, so every user
	 * checks them for null before toggling visibility.
	 */
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
    /**
     * Created on the thread that builds the activity, so delayed runnables posted to it run there
     * and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Drives the blinking elapsed-time text while playback is paused. Each run flips
     * timeCurrentView between VISIBLE and INVISIBLE; stopBlink forces it back to VISIBLE.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override public void run()
		{
			if (timeCurrentView != null)
			{
				// The flag says what this tick shows; flipping it afterwards makes the next tick
				// show the opposite.
				if (blinkState)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
    private boolean blinkState;
	/**
	 * The request flags stop onStart from calling bindService a second time while a bind is
	 * pending but not yet connected. onStop clears them together with the bound flags.
	 */
	private boolean audioBindRequested;
	private boolean cacheBindRequested;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	/**
	 * Each receiver field is non-null only while its receiver is registered, between onStart and
	 * onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private int swatchColor;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareMenuEnabled = false;

	/**
	 * Attached to the play button, and to the buttons area whenever updatePlayPauseButtons shows
	 * the paused state. It plays using the play mode from preferences.
	 */
	private final class PlayClickListener
		implements View.OnClickListener
	{
		@Override public void onClick(View view)
		{
			startPlayback(playerType);
			String analyticsTitle = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Attached to the pause button, and to the buttons area while playing. pausePlayback ignores
	 * the click unless the service is on this screen's track.
	 */
	private final class PauseClickListener
		implements View.OnClickListener
	{
		@Override public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Reconciles this screen's playlist with the one the audio service holds once the bind
	 * completes, then refreshes progress, the menu and the blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service. If get() yields null nothing else
			// runs and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService != null)
			{
				audioBound = true;
				updateProgress();
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// The service has no items, so it takes this screen's playlist with player
					// type 2, the same value this class puts into every PLAY intent.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else
					{
						// Same playlist: adopt the service's instance so that the current index
						// and playback state read here are the service's own.
						if (playlist.isSameAs(servicePlaylist))
						{
							playlist = servicePlaylist;
						}
						else
						{
							// A different playlist replaces the service's only when that one is
							// not preparing, playing or paused. An active playback from another
							// list therefore stays in the service.
							if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// The goto-current-track item depends on the service's playlist, so the menu
					// is rebuilt now that the service is known.
					supportInvalidateOptionsMenu();
					// Reconnecting while this same track is paused in the service restarts the
					// blinking time display. The blink would otherwise only start on the next
					// state broadcast.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem item = playlist.getCurrentItem();
							//noinspection ConstantConditions
							if (item != null && item.isSameAs(audioService.getCurrentItem()))
							{
								startBlink();
							}
						}
					}
				}
				else
				{
					// This screen has no playlist yet. It adopts the service's non-empty type-2
					// playlist only when the playlist's owner class name equals this class's name
					// or is contained in it, then shows the service's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 &&
						 audioService.getPlayerType() == 2)
					{
						String className = Podcast28572_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service connects, loads this screen's cache file and shows the saved status
	 * and position for the loaded episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// The AudioCacheServiceReceiver answers a LOADED broadcast naming this same file
				// by refreshing the menu items.
				audioCacheService.requestCache("Podcast28572_cache.dat");
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						refreshCacheState(audioItem.uri);
						// The saved position is shown only when the audio service is not already
						// on this track. Otherwise updateProgress and the position broadcasts
						// drive the seek bar from live playback.
						if (audioService == null)
						{
							refreshProgress(audioItem.uri);
						}
						else
						{
							boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
							boolean currentTrackPlaying = (playlistPlaying && audioService.currentTrackIndex == trackIndex);
							if (!currentTrackPlaying)
							{
								refreshProgress(audioItem.uri);
							}
						}
					}

					// Runs even when the episode index has no item, so the menu entries are hidden
					// or shown to match the cache state.
					refreshCacheMenuItems();
				}
			}
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Finds the seek bar lazily and keeps it until onStop clears the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * startService delivers the intent's action every time. The bind happens only when not yet
	 * bound, because an existing connection will not call onServiceConnected again; in that case
	 * progress is refreshed directly.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateProgress();
		}
	}

	private void startBlink()
	{
		if (blinkHandler != null)
		{
			blinkHandler.start();
		}
	}

	/**
	 * The blinker is stopped only when the time view exists; the view is then made VISIBLE so it
	 * cannot stay hidden in the middle of a blink.
	 */
	private void stopBlink()
	{
		if (blinkHandler != null)
		{
			if (timeCurrentView != null)
			{
				blinkHandler.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Refreshes the bar and the elapsed time once a second while the service plays. It re-posts
	 * itself through the seek bar only while isPlaying() is true, so a pause, a stop, or onStop
	 * nulling seekBar ends the chain. The bar moves only when the service holds this playlist and
	 * is on this track.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			if (seekBar != null && audioService != null &&
				 (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
				boolean currentTrackPlaying = (playlistPlaying && audioService.currentTrackIndex == trackIndex);

				if (currentTrackPlaying)
				{
					int progress = audioService.getPosition();
					// A position of zero or below is shown as 0:00 with the bar at the start.
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * A color of -1 means the text color is taken from the toolbar theme attribute; if that
	 * attribute resolves to 0, textColor keeps its previous value. Any other value is used as is.
	 * SRC_IN tints the play and pause icons while keeping their shapes.
	 */
	private void applyColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			textColor = color;
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(textColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(textColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(textColor);
		}

		TextView trackInfo = (TextView) findViewById(R.id.track_text);
		if (trackInfo != null)
		{
			trackInfo.setTextColor(textColor);
		}
		TextView dateInfo = (TextView) findViewById(R.id.date_text);
		if (dateInfo != null)
		{
			dateInfo.setTextColor(textColor);
		}
	}

	/**
	 * Exactly one of play and pause is visible. The whole buttons area gets the listener that
	 * toggles away from the current state: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ?  View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The cache service's state for the URI wins; the fallback is used only when that state is
	 * NONE or the service is unbound. Example: a Playing broadcast for a URI in DOWNLOADED state
	 * shows the DOWNLOADED label, while a URI in NONE shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String currentUri,
		CacheItem.CacheState cacheState)
	{
		CacheItem.CacheState type = (audioCacheService != null ?
			audioCacheService.getType(currentUri) : CacheItem.CacheState.NONE);
		if (type == CacheItem.CacheState.NONE)
		{
			type = cacheState;
		}
		return type;
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its own label.
	 */
	private void setStatus(CacheItem.CacheState cacheState)
	{
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			if (cacheState == CacheItem.CacheState.STOPPED ||
				cacheState == CacheItem.CacheState.READY)
			{
				statusView.setText("");
			}
			else
			{
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Used for free text such as download progress, buffering or error messages, which have no
	 * CacheState label.
	 */
	private void setStatusText(String text)
	{
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(text);
		}
	}

	/**
	 * Chooses how to play the item at trackIndex. Local files and assets always go straight to a
	 * PLAY intent. Remote items that are not live streams need the cache service: a downloaded
	 * item or STREAM mode sends PLAY, and any other mode requests a download instead. Live
	 * streams, and remote items with no bound cache service, start no playback.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
            // The service receives this screen's playlist before the intent is sent, so the
            // TRACK_INDEX extra refers to this list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocalFile() || item.isAsset())
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.audio.action.PLAY",
						null,
						getApplicationContext(),
						AudioService.class
					);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					// Playback starts where the seek bar stands, which may be a restored or
					// dragged position. The same value is saved in the cache under the item's URI.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
					{
						audioCacheService.putInt(item.uri, seekTo);
					}
					setStatus(CacheItem.CacheState.PLAYING);
					startAndBind(intent);
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(item.uri))
						{
							Intent intent = new Intent(
								"com.mivorio.dev245803.app709841.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class
							);
							intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
							audioCacheService.putInt(item.uri, seekTo);
							// The label shows STREAMING when the file is downloaded but the
							// service is already streaming this same URI, since that playback has
							// not moved to the file.
							if (audioService != null &&
								isCurrentTrack(audioService.getCurrentItem().uri) &&
								audioService.isStreaming())
							{
								setStatus(CacheItem.CacheState.STREAMING);
							}
							else
							{
								setStatus(CacheItem.CacheState.PLAYING);
							}
							startAndBind(intent);
						}
						else
						{
							if (playerType == PlayerType.STREAM)
							{
								Intent intent = new Intent(
									"com.mivorio.dev245803.app709841.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class
								);
								intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
								audioCacheService.putInt(item.uri, seekTo);
								// The opposite case of the branch above: the file is not
								// downloaded, but the service already plays this URI from cache,
								// so PLAYING is shown instead of STREAMING.
								if (audioService != null &&
									isCurrentTrack(audioService.getCurrentItem().uri) &&
									audioService.isPlayingFromCache())
								{
									setStatus(CacheItem.CacheState.PLAYING);
								}
								else
								{
									setStatus(CacheItem.CacheState.STREAMING);
								}
								startAndBind(intent);
							}
							else
							{
								// canDownload is false while the item is queued, downloading,
								// downloaded or playing, so a repeated tap does not queue the file
								// again.
								if (canDownload(item.uri))
								{
									String uri = item.uri;
									//noinspection ConstantConditions
									if (uri != null && uri.length() > 0)
									{
										if (CachePrefs.isStorageAvailable())
										{
											int seekTo = getSeekPosition();
											audioCacheService.putInt(item.uri, seekTo);
											// The argument pattern matches the "Download and play"
											// context entry, so the AUTOPLAY branch of
											// AudioCacheServiceReceiver starts playback when the
											// file arrives.
											boolean requestStarted = audioCacheService.download(
												uri,
												false,
												true
											);
											if (!requestStarted)
											{
												Toast.makeText(this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG
												).show();
											}
										}
										else
										{
											Toast.makeText(this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG
											).show();
										}
									}
								}
							}
						}
					}
					else
					{
						// The cache service is not bound yet, so a remote item can be neither
						// streamed nor downloaded.
						Toast.makeText(this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG
						).show();
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition()
	{
		int seekTo = 0;
		if (getSeekBar() != null)
		{
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	/**
	 * Tracks the audio service's playback broadcasts and applies them only to the episode shown
	 * here.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action))
			{
				String sState = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra(
					"com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
				// Only type-2 broadcasts about this playlist's current item at this screen's index
				// update the controls. Anything else playing, or another track, resets the bar and
				// shows the play button.
				if (type == 2 && playlist != null &&
					 audioItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// Enum.valueOf throws if the STATE extra is missing or names no constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing)
					{
						updateProgress();
						stopBlink();
						setStatus(resolveCacheState(
							getCurrentUri(),
							CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlink();
						setStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlink();
						setStatus(resolveCacheState(
							getCurrentUri(), CacheItem.CacheState.STOPPED
						));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								// "Buffering" is shown for remote items unless isDownloaded(uri) on the
								// cache service returns true.
								if (item.isRemote())
								{
									if (audioCacheService == null ||
										!audioCacheService.isDownloaded(item.uri))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// The goto item can change only once playback has actually started.
					if (AudioService.PlaybackState.valueOf(sState) ==
						AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action))
			{
				// Besides moving the bar, each position report is stored in the cache, so
				// reopening the episode resumes from the last reported position.
				String currentUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
				if (isCurrentTrack(currentUri))
				{
					int progress = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormatter.formatTime(progress));
					}
					if (audioCacheService != null)
					{
						audioCacheService.putInt(currentUri, progress);
					}
				}
			}
			else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Ignore
			}
			else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows the service to the new track; a broadcast for the index
				// already shown is ignored, so the views are not rebuilt.
				int trackIndexFromBroadcast = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);
				if (trackIndexFromBroadcast != trackIndex)
				{
					loadTrack(trackIndexFromBroadcast);
				}
			}
			else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action))
			{
				// Playback errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors from FileDownloader broadcasts. Each branch
	 * ignores broadcasts whose FROM_URI is empty or differs from the shown episode's URI.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
					 fileUri.equals(getCurrentUri()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0);
					// With a known total the text reads as "x of y" and the progress bar is shown.
					// Both values pass through the same toProgressUnits, so max and progress share
					// one scale; for example 500 of 1000 units stays visible and 1000 of 1000
					// hides the bar.
					if (totalBytes > 0)
					{
						String sDownloading = context.getString(
							R.string.downloading_x_of_y_bytesize);
						String status = TimeFormatter.formatProgress(
							context, progressBytes, totalBytes, sDownloading);
						setStatusText(status);

						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int totalSize = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalSize);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < totalSize ?
								View.VISIBLE : View.GONE);
						}

					}
					else
					{
						String sDownloading = context.getString(
							R.string.downloading_x_bytesize);
						String status = TimeFormatter.formatSize(
							context, progressBytes, sDownloading);
						setStatusText(status);
					}
					refreshCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
					 fileUri.equals(getCurrentUri()))
				{
					setStatus(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					refreshCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
					 fileUri.equals(getCurrentUri()))
				{
					// A non-empty message from the downloader is shown verbatim; otherwise the
					// generic ERROR label is used.
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String error = context.getString(R.string.error_message, errorMessage);
						setStatusText(error);
					}
					else
					{
						setStatus(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					refreshCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache-service broadcasts about loading the cache file and about downloads,
	 * deletions and status changes for the shown episode.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
				// Only the load of this screen's own cache file matters; other screens' cache
				// files are ignored.
				if (filename != null && filename.equals("Podcast28572_cache.dat"))
				{
					refreshCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
					 fileUri.equals(getCurrentUri()))
				{
					refreshCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and an already-cached file are handled the same way: the bar
				// is hidden and the menu refreshed. The AUTOPLAY extra then decides between
				// starting playback and showing DOWNLOADED.
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
					 fileUri.equals(getCurrentUri()))
				{
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					refreshCacheMenuItems();
					boolean play = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
					if (play)
					{
						Intent intent2 = new Intent(
							"com.mivorio.dev245803.app709841.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class
						);
						setStatus(CacheItem.CacheState.PLAYING);
						if (fileUri != null && audioCacheService != null && playlist != null)
						{
							// -1 marks an unbound audio service. A known position is stored
							// together with the new type; otherwise only the type changes.
							// Example: a service at position 42000 gives putIntOfType(uri, 42000,
							// PLAYING).
							int progress = -1;
							if (audioService != null)
							{
								progress = audioService.getPosition();
							}
							if (progress != -1)
							{
								audioCacheService.putIntOfType(fileUri, progress, CacheItem.CacheState.PLAYING);
							}
							else
							{
								audioCacheService.setType(fileUri, CacheItem.CacheState.PLAYING);
							}
						}

						// The intent goes through startAndBind like every PLAY request, so an
						// unbound service is also bound.
						intent2.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
						intent2.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
						startAndBind(intent2);
					}
					else
					{
						setStatus(CacheItem.CacheState.DOWNLOADED);
						if (fileUri != null && audioCacheService != null && playlist != null)
						{
							int progress = -1;
							if (audioService != null)
							{
								progress = audioService.getPosition();
							}
							if (progress != -1)
							{
								audioCacheService.putIntOfType(fileUri, progress,
									CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setType(fileUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action))
			{
				// After a deletion the "deleted" text stays for 4500 ms. The status is then
				// rebuilt from the service's playing or paused state, or else from the cache type,
				// and the menu is refreshed.
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
					 fileUri.equals(getCurrentUri()))
				{
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatus(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatus(audioCacheService.getType(getCurrentUri()));
									}
								}
								else if (audioCacheService != null)
								{
									setStatus(audioCacheService.getType(getCurrentUri()));
								}
								refreshCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast28572_Episode.this,
						context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG
					).show();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
					fileUri.equals(getCurrentUri()))
				{
					setStatus(CacheItem.CacheState.CANCELLED);
					refreshCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
					fileUri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String error = context.getString(R.string.error_message, errorMessage);
						setStatusText(error);
					}
					else
					{
						setStatus(CacheItem.CacheState.ERROR);
					}
					refreshCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// The STATUS extra is turned into a CacheState with valueOf, which throws for a
				// name that is not a constant.
				String file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
				if (file != null && file.length() > 0 &&
					file.equals(getCurrentUri()))
				{
					String sStatus = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");
					if (sStatus != null)
					{
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(sStatus);
						setStatus(cacheState);
						refreshCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * False while the cache service is unbound, so no download is offered without it.
	 */
	private boolean canDownload(String fileUri)
	{
		boolean canDownload = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getType(fileUri);
			if (cacheState != CacheItem.CacheState.QUEUED &&
				cacheState != CacheItem.CacheState.DOWNLOADING &&
				cacheState != CacheItem.CacheState.DOWNLOADED &&
				cacheState != CacheItem.CacheState.PLAYING )
			{
				canDownload = true;
			}
		}
		return canDownload;
	}

	/**
	 * True for QUEUED and DOWNLOADING; onPrepareOptionsMenu and the context menu use it to offer
	 * cancel.
	 */
	private boolean isQueued(String fileUri)
	{
		boolean isQueued = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getType(fileUri);
			if (cacheState == CacheItem.CacheState.QUEUED ||
				cacheState == CacheItem.CacheState.DOWNLOADING )
			{
				isQueued = true;
			}
		}
		return isQueued;
	}

	/**
	 * Shows the episode at the given index: title, "x of y" position, relative date, description,
	 * cache status and saved position, then syncs the buttons and status with the audio service.
	 * An index with no item leaves trackIndex and the views unchanged.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String trackDate = "";
				String trackInfoText = "";
				String artistText = "";
				// Parsed dates become an abbreviated relative span at minute resolution; a date
				// string that does not parse is shown as it is.
				if (item.date != null && item.date.length() > 0)
				{
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null)
					{
						trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
							now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						trackDate = item.date;
					}
				}
				TextView heading = (TextView) findViewById(R.id.title_text);
				if (heading != null)
				{
					heading.setText(title);
				}
				TextView trackInfo = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The displayed position is one-based: index 2 in a 10-item playlist reads as
					// 3 of 10 through the x_of_y format.
					trackInfoText = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoText);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackInfo != null)
					{
						trackInfo.setVisibility(View.GONE);
					}
				}
				TextView dateInfo = (TextView) findViewById(R.id.date_text);
				if (trackDate != null && trackDate.length() > 0)
				{
					if (dateInfo != null)
					{
						dateInfo.setText(trackDate);
						dateInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateInfo != null)
					{
						dateInfo.setVisibility(View.GONE);
					}
				}
				TextView trackDescription = (TextView) findViewById(R.id.description_text);
				if (trackDescription != null)
				{
					if (description != null)
					{
						trackDescription.setText(description);
					}
					else
					{
						trackDescription.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistInfo = (TextView) findViewById(R.id.artist_text);
				// artistText is assigned only its empty initial value in this method, so this
				// check takes the else branch and hides the heading, line and text.
				if (artistText.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistInfo != null)
					{
						artistInfo.setText(artistText);
						artistInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistInfo != null)
					{
						artistInfo.setVisibility(View.GONE);
					}
				}
				// Cache status comes before the saved position, and both before the live state
				// below, which can overwrite either when the service is on this track.
				refreshCacheState(item.uri);
				refreshProgress(item.uri);
				// The seek bar maximum is item.duration times 1000. A zero duration leaves the
				// previous maximum until updateProgress takes the service's own duration.
				if (item.duration > 0)
				{
					setTimeTotal(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoItem();
				refreshCacheMenuItems();

				// Mirrors the state handling of AudioServiceReceiver, so a freshly loaded track
				// shows the service's state without waiting for the next broadcast.
				if (audioService != null)
				{
					boolean playing = audioService.isPlaying();
					updatePlayPauseButtons(playing);

					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing)
					{
						updateProgress();
						stopBlink();
						setStatus(resolveCacheState(
							getCurrentUri(),
							CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlink();
						setStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlink();
						setStatus(resolveCacheState(
							getCurrentUri(), CacheItem.CacheState.STOPPED
						));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							item = playlist.getItem(this.trackIndex);
							if (item != null)
							{
								if (item.isRemote())
								{
									if (audioCacheService == null ||
										!audioCacheService.isDownloaded(item.uri))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
				String analyticsTitle = getActivityTitleForAnalytics();
				String label = "Podcast (" + AppIdResolver.getAppName(this, appId) + ")";
			}
		}
	}

	/**
	 * Applies only a positive saved position; a zero position leaves the bar where it is.
	 */
	private void refreshProgress(String currentUri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getInt(currentUri);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whether or not it is playing.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean playlistPlaying = (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
		return playlistPlaying;
	}

	/**
	 * Adds the check that the service is on this screen's track. The && stops before audioService
	 * is read when isPlaylistPlaying() is false, which covers a null service.
	 */
	private boolean isPlayingCurrentTrack()
	{
		boolean currentTrackPlaying = (isPlaylistPlaying() &&
			audioService.currentTrackIndex == trackIndex);
		return currentTrackPlaying;
	}

	/**
	 * A null or empty URI never matches, so broadcasts without a file, or a screen with no loaded
	 * item, are never treated as the current track.
	 */
	private boolean isCurrentTrack(String fileUri)
	{
		String currentUri = getCurrentUri();
		//noinspection ConstantConditions
		boolean isCurrentTrack = (fileUri != null && fileUri.length() > 0 &&
			fileUri.equals(currentUri));
		return isCurrentTrack;
	}

	private void setTimeTotal(String timeTotal)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(timeTotal);
		}
	}

	private void setTimeCurrent(String timeCurrent)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeCurrent);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Looks up the seek bar again and, when the service is bound, syncs it. A prepared service on
	 * this track supplies max, position and duration and starts the one-second updater while
	 * playing; otherwise the cached position is shown. Without a bound service nothing happens,
	 * and onServiceConnected calls this again later.
	 */
	private void updateProgress()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
				boolean currentTrackPlaying = (playlistPlaying &&
					audioService.currentTrackIndex == trackIndex);
				if (audioService.isPrepared() && currentTrackPlaying)
				{
					seekBar.setMax(audioService.getDuration());
					int progress = audioService.getPosition();
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration > 0)
					{
						setTimeTotal(TimeFormatter.formatTime(duration));
					}
					else
					{
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					AudioItem item = null;
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
					}
					if (audioCacheService != null && item != null)
					{
						int progress = audioCacheService.getInt(item.uri);
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setTimeCurrent(TimeFormatter.formatTime(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setTimeCurrent("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}
				// A new listener is installed on every call. Only user drags count: they seek the
				// service only when it plays this track, but they always store the position in the
				// cache so the next playback starts there.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex);
							if (playlistPlaying)
							{
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.formatTime(progress));
							if (audioCacheService != null)
							{
								String currentUri = getCurrentUri();
								audioCacheService.putInt(currentUri, progress);
							}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				// Recomputed for the buttons: pause is shown only when the service is on this
				// track and actually playing.
				playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex);
				boolean playing = (playlistPlaying && audioService.isPlaying());
				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * The goto item is visible only when the service holds this playlist and its current index is
	 * not the shown track. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = false;
			if (audioService != null && trackIndex != -1)
			{
				boolean playlistPlaying = (isPlaylistPlaying());
				if (playlistPlaying)
				{
					// The odd name holds whether the shown track is the playlist's current one, in
					// which case the item is hidden.
					boolean subscript = (playlist != null && playlist.getCurrentIndex() == trackIndex);
					shouldBeVisible = !subscript;
				}
			}
			if (visible != shouldBeVisible)
			{
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Pauses only when the service plays this screen's track. The PAUSED type is stored in the
	 * cache before the PAUSE action is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()));
			boolean currentTrackPlaying = (playlistPlaying &&
				audioService.currentTrackIndex == trackIndex);
			if (currentTrackPlaying)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setType(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				startService(new Intent(
					"com.mivorio.dev245803.app709841.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class
				));
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Receivers compare broadcast
	 * URIs against this value, and isCurrentTrack rejects an empty one.
	 */
	private String getCurrentUri()
	{
		String currentUri = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				currentUri = item.uri;
			}
		}
		return currentUri;
	}

	private void refreshCacheState(String fileUri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getType(fileUri);
			setStatus(cacheState);
		}
	}

	/**
	 * The second argument is the item id and the third the title string resource. An id already in
	 * the menu is not added again.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int menuItem, int id)
	{
		if (contextMenu.findItem(menuItem) == null)
		{
			contextMenu.add(0, menuItem, 0, id);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility as events arrive. Download needs a remote,
	 * undownloaded item that canDownload allows; cancel needs state DOWNLOADING; delete needs a
	 * downloaded remote item. The menu is invalidated only when a visibility changed, so frequent
	 * progress broadcasts do not force redraws; onPrepareOptionsMenu then applies its own rules,
	 * including cacheEnabled.
	 */
	private void refreshCacheMenuItems()
	{
		boolean redrawOptions = false;
		if (audioCacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);

			boolean showDownloadAndDelete = (item != null && item.isRemote() &&
				!audioCacheService.isDownloaded(currentUri));

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = showDownloadAndDelete && canDownload(currentUri);
				if (visible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					redrawOptions = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = showDownloadAndDelete && (audioCacheService != null &&
					audioCacheService.getType(currentUri) == CacheItem.CacheState.DOWNLOADING);
				if (visible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					redrawOptions = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isRemote() &&
					audioCacheService.isDownloaded(currentUri);
				if (visible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					redrawOptions = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				redrawOptions = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				redrawOptions = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				redrawOptions = true;
			}
		}
		if (redrawOptions)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Wires the play, pause and buttons views to their listeners and context menu, and resolves
	 * appId. It also restores the saved track index, which onStart loads once it has fetched the
	 * playlist.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28572_activity_title);
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		if (appId == -1)
		{
			appId = AppIdResolver.resolve(this, "com.mivorio.dev245803.app709841.Podcast28572");
		}
		if (savedInstanceState != null)
		{
			// The "Track" key is always written by onSaveInstanceState, so a restored bundle
			// carries the last shown index.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28572_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with theme colors; onToolbarSwatchReady may repaint with swatch colors later.
		applyColors(-1);
	}

	/**
	 * A background of -1 leaves the control and header backgrounds untouched. The text value goes
	 * to applyColors, where -1 again means theme colors.
	 */
	@Override protected void onToolbarSwatchReady(int background, int text)
	{
		if (background != -1)
		{
			swatchColor = background;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(swatchColor);
			}
			LinearLayout trackInfo = (LinearLayout) findViewById(R.id.episode_header);
			if (trackInfo != null)
			{
				trackInfo.setBackgroundColor(swatchColor);
			}
		}
		applyColors(text);
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28572_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override protected boolean isDetailActivity()
	{
		return true;
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Closes this screen before the default back handling runs.
	 */
	@Override public void onBackPressed()
	{
        finish();
		super.onBackPressed();
	}

	@Override protected void onPause()
	{
		super.onPause();
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The new intent replaces the old one so later getIntent calls see it. The playlist is
	 * replaced only when the manager has one loaded, and a TRACK_INDEX of -1 keeps the current
	 * episode.
	 */
	@Override protected void onNewIntent(Intent newIntent)
	{
		if (newIntent != null)
		{
			setIntent(newIntent);
			Playlist newPlaylist = Podcast28572_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so visibility can be toggled
	 * later without inflating again. The share item is removed unless shareMenuEnabled is set.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Goto is visible when the service holds this playlist and its current index is set and
	 * differs from the shown one. Example: the current index is 4 and this screen shows 2, so goto
	 * is visible and selecting it loads track 4.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistPlaying && currentTrack != -1 &&
					currentTrack != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (cacheEnabled && audioCacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);

			boolean showDownloadAndDelete = (item != null && item.isRemote() &&
				!audioCacheService.isDownloaded(currentUri));
			if (downloadItem != null)
			{
				downloadItem.setVisible(showDownloadAndDelete && canDownload(currentUri));
			}

			// Unlike refreshCacheMenuItems, which needs DOWNLOADING, cancel here also shows for a
			// QUEUED item through isQueued.
			boolean mustCancel = showDownloadAndDelete && isQueued(currentUri);
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(mustCancel);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() &&
					audioCacheService.isDownloaded(currentUri));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Without a bound cache service the download is sent as a DOWNLOAD intent with
			// AUTOPLAY false, so it still starts before binding completes.
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					String currentUri = getCurrentUri();
					audioCacheService.download(currentUri, false, false);
				}
				else
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class
					);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;
			}

			// Jumps to the playlist's current item; -1 means none, reported with a toast.
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						loadTrack(index);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}

			// Builds "title (artist, album, date) uri", leaving out empty parts and unparsable
			// dates. Example: title "Ep 5", artist "Host", album "Show", no date gives "Ep 5
			// (Host, Show) uri". Without a playlist the activity title is used; the result goes
			// into the listening_to string.
			case R.id.share:
			{
				String title = "";
				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(this.trackIndex);
					if (audioItem != null)
					{
						title = audioItem.title;
						String artistName = audioItem.artist;
						String albumName = audioItem.album;
						String publicationDate = audioItem.date;
						boolean showArtist = (artistName != null && artistName.length() > 0);
						boolean showAlbum = (albumName != null && albumName.length() > 0);
						boolean showDate = (publicationDate != null && publicationDate.length() > 0);
						if (showArtist || showAlbum || showDate)
						{
							title += " (";
							if (showArtist)
							{
								title += artistName;
								if (showAlbum)
								{
									title += ", " + albumName;
								}
								if (showDate)
								{
									Date filterDate = DateParser.parse(publicationDate);
									if (filterDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, filterDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (showAlbum)
							{
								title += albumName;
								if (showDate)
								{
									Date filterDate = DateParser.parse(publicationDate);
									if (filterDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, filterDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (showDate)
							{
								Date filterDate = DateParser.parse(publicationDate);
								if (filterDate != null)
								{
									title += DateUtils.formatDateTime(this, filterDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
					}
				}
				else
				{
					title = activityTitle;
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
				startActivity(intent);
				handled = true;
				break;
			}

			// Stop is sent only while the service holds this playlist.
			case R.id.stop:
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class
					);
					startService(intent);
				}
				handled = true;
				break;
			}

			// Seeks the service to 0 and zeroes the cached position of the playlist's current
			// item. The bar is reset only when the service is on the shown track.
			case R.id.rewind:
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.putInt(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				handled = true;
				break;
			}

			// Like download, deletion falls back to a DELETE intent when the cache service is
			// unbound.
			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class
					);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds numbered entries 11 to 19, handled in onContextItemSelected. For a remote,
	 * undownloaded item it offers download, cancel, stream, pause and stop as the cache and
	 * playback states allow. Otherwise it offers play, pause and stop; rewind and delete depend on
	 * the bar position and the download state.
	 */
	@Override public void onCreateContextMenu(ContextMenu contextMenu, View view,
		ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		if (contextMenu != null)
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri()))
				{
					if (cacheEnabled && canDownload(getCurrentUri()))
					{
						addMenuItem(contextMenu, 11,
							R.string.audio_context_menu_download_and_play);
						addMenuItem(contextMenu,
							12,
							R.string.audio_context_menu_download);
					}

					if (isQueued(getCurrentUri()))
					{
						addMenuItem(contextMenu, 13,
							R.string.audio_context_menu_cancel_download);
					}

					boolean sendingRawData = false;
					String currentUri = getCurrentUri();
					if (audioCacheService != null)
					{
						CacheItem.CacheState cacheState = audioCacheService.getType(currentUri);
						// Stream is offered only when the cache is not already streaming,
						// downloading, downloaded, playing or paused for this URI.
						if (cacheState == CacheItem.CacheState.STREAMING ||
							cacheState == CacheItem.CacheState.DOWNLOADING ||
							cacheState == CacheItem.CacheState.DOWNLOADED ||
							cacheState == CacheItem.CacheState.PLAYING ||
							cacheState == CacheItem.CacheState.PAUSED)
						{
							sendingRawData = true;
						}
					}
					if (!sendingRawData)
					{
						addMenuItem(contextMenu, 14,
							R.string.audio_context_menu_stream);
					}

					// isPlayingCurrentTrack() is true only with a bound service, so audioService
					// is read only when it is set.
					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(contextMenu, 16,
							R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(contextMenu, 17,
							R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(contextMenu, 15,
							R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(contextMenu, 16,
							R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(contextMenu, 17,
							R.string.audio_context_menu_stop);
					}
				}
				else if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(contextMenu, 15,
						R.string.audio_context_menu_play);
				}

				// Rewind makes sense only when the bar has left the start.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(contextMenu, 18,
						R.string.audio_context_menu_rewind);
				}
				boolean canDelete = audioCacheService.isDownloaded(getCurrentUri());
				if (canDelete)
				{
					addMenuItem(contextMenu, 19,
						R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * handled starts as true, so every known id counts as consumed; unknown ids go to the
	 * superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = true;
		switch (menuItem.getItemId())
		{
			case 11:
			{
				// Download and play
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, true);
				}
				else
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class
					);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
					startService(intent);
				}
				String analyticsTitle = getActivityTitleForAnalytics();
				break;
			}

			case 12:
			{
				// Download
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class
					);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			case 13:
			{
				// Cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;
			}

			// Stream forces STREAM mode whatever the preference; Play below uses the preference.
			case 14:
			{
				// Stream
				startPlayback(PlayerType.STREAM);
				String analyticsTitle = getActivityTitleForAnalytics();
				break;
			}

			case 15:
			{
				// Play
				startPlayback(playerType);
				String analyticsTitle = getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				break;
			}

			case 17:
			{
				// Stop
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class
					);
					startService(intent);
				}
				break;
			}

			case 18:
			{
				// Rewind
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.putInt(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				break;
			}

			case 19:
			{
				// Delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class
					);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			}

			default:
			{
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		}
		return handled;
	}

	/**
	 * Fetches the playlist if needed, loads the saved or requested track and reads the play mode
	 * preference. It then binds both services with START intents (bind only, without startService)
	 * and registers the three receivers. updateProgress has an effect here only if audioService is
	 * already set; otherwise onServiceConnected calls it.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		if (playlist == null)
		{
            playlist = Podcast28572_PlaylistManager.getLoadedPlaylist();
            playlist = Podcast28572_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				// A track index restored in onCreate or kept from an earlier start takes priority
				// over the intent's TRACK_INDEX.
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}
		// Read on every start, so a play mode changed in PodcastPreferences applies on return to
		// this screen.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		Context context = getApplicationContext();
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev245803.app709841.audio.action.START",
				null,
				context,
				AudioService.class
			);
			intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev245803.app709841.AudioCache.action.START",
				null,
				context,
				AudioCacheService.class
			);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		updateProgress();
	}

	/**
	 * Saves this screen's cache file, directly or through a SAVE_CACHE intent when unbound. It
	 * then unbinds when bound or bind-requested, which also releases a pending bind, and
	 * unregisters the receivers. Clearing seekBar ends the progressUpdater chain, and the views
	 * are looked up again after the next start.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		Context context = null;
		if (audioCacheService != null)
		{
			audioCacheService.saveCache("Podcast28572_cache.dat");
		}
		else
		{
			context = getApplicationContext();
			Intent intent = new Intent(
				"com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE",
				null,
				context,
				AudioCacheService.class
			);
			intent.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME",
				"Podcast28572_cache.dat"
			);
			startService(intent);
		}
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusView = null;
		seekBar = null;
	}

	/**
	 * Only the track index is saved; the playlist comes back from the playlist manager in onStart.
	 */
	@Override public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putInt("Track", trackIndex);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

}
