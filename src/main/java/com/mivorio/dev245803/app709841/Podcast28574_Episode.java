/*
 * Shows one episode from a podcast playlist and controls its playback and offline caching through
 * two bound services: an audio player and an audio cache. onStart binds both services and
 * registers three broadcast receivers. The service connections, the receivers and the user's
 * actions then all lead into loadTrack, refreshProgressUi, setStatusText and refreshDownloadMenu,
 * which redraw the title, seek bar, status line and menu items for the track at currentTrackIndex.
 * Playback is requested by sending action intents to the audio service. Downloads go either
 * straight to the bound cache service or, when it is not bound yet, through start intents. onStop
 * saves the cache file and undoes the bindings and receiver registrations made in onStart.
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

public class Podcast28574_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate resolves it with AppIdResolver, and onCreate only resolves it while
	 * it is still -1. loadTrack passes it to AppIdResolver.getAppName.
	 */
	int sourceId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is loaded. Only loadTrack sets it,
	 * and only for an index that yields an item. It is saved under the "Track" key and read back
	 * in onCreate.
	 */
	private int currentTrackIndex = -1;
	/**
	 * While this is false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
	private Playlist playlist;
	/**
	 * Static, so every instance of this activity sees the same value. It gates the download
	 * entries in the context menu and the download, cancel and delete items in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Static and shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

	/**
	 * Mode handed to startPlayback by the play button and the play context entry. onStart replaces
	 * it with the default from preferences. Only STREAM streams an uncached remote episode; any
	 * other mode starts a download with autoplay instead.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private ProgressBar downloadProgress;

	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Set by audioConnection when the bind completes, and cleared on disconnect and in onStop. The
	 * binding is asynchronous, so most code checks it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Cache service reference with the same lifecycle as audioService, managed by cacheConnection.
	 * Without it, the download, delete and save actions fall back to start intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set when a bind is requested and cleared only in onStop. Together with serviceBound it stops
	 * onStart and startPlaybackService from asking for a second binding.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * Phase flag for the blink runnable, flipped on every run so the time text alternates between
	 * shown and hidden.
	 */
	private boolean statusBlinkVisible;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	/**
	 * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
	 * it and sets it back to null, so each start registers a fresh receiver.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private View buttonsView;

	/**
	 * Used only to post the delayed status restore after a deletion broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Finds the seek bar lazily and keeps it. onStop clears the field, so it is looked up again
	 * after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's state for the file and falls back to defaultStatus when the
	 * cache is unbound or reports NONE. For example, a track the cache marks DOWNLOADED shows
	 * DOWNLOADED while it plays; one it marks NONE shows the given PLAYING.
	 */
	private CacheItem.CacheState resolveStatus(String filename, CacheItem.CacheState defaultStatus)
	{
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getType(filename) : CacheItem.CacheState.NONE;
		if (status == CacheItem.CacheState.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	@SuppressWarnings("deprecation")
	private void applyToolbarColor(int swatchColor) {
		int resolvedTextColor = toolbarTint;

		if (swatchColor == -1) {
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				resolvedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			resolvedTextColor = swatchColor;
		}
		this.toolbarTint = resolvedTextColor;
		
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			// SRC_IN keeps the icon's alpha shape and replaces its pixels with the tint color, so
			// the play and pause glyphs take on the toolbar text color.
			iv.setColorFilter(resolvedTextColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(resolvedTextColor, PorterDuff.Mode.SRC_IN);
		}

        // Text colors
        TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(resolvedTextColor);
		}
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
		{
			tv.setTextColor(resolvedTextColor);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(resolvedTextColor);
		}
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null)
        {
            tv.setTextColor(resolvedTextColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null)
        {
            tv.setTextColor(resolvedTextColor);
        }
	}

	/**
	 * Click handler wired to the play button, and to the buttons container while nothing is
	 * playing.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View arg0)
		{
			// Uses the current playbackMode, so a tap streams or downloads an uncached remote
			// episode according to the preference loaded in onStart.
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	};

	/**
	 * Click handler for the pause button; setPlayPauseVisible also puts it on the buttons
	 * container while playing.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View arg0)
		{
			pausePlayback(); 
		}
	};

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts the service as well as binding to it, so it keeps running after this activity unbinds
	 * in onStop. When already bound, onServiceConnected will not run again, so the progress UI is
	 * refreshed here instead.
	 */
	private void startPlaybackService(Intent playIntent)
	{
		startService(playIntent);
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshProgressUi();
		}
	}
	/**
	 * Adds an entry only if the menu has no item with that id yet, so building the menu through
	 * several branches cannot produce duplicates.
	 */
	private static void addContextItem(ContextMenu menu, int id, int title)
	{
		MenuItem item = menu.findItem(id);
		if (item == null)
		{
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * Looks up the status view lazily. STOPPED and READY clear the line; every other state shows
	 * its own label.
	 */
	private void setStatusText(CacheItem.CacheState newStatus)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (newStatus != CacheItem.CacheState.STOPPED && newStatus != CacheItem.CacheState.READY) {
				statusText.setText(newStatus.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	// >>>>> START FILE HELPERS

	private boolean isPlaylistActive()
	{
		// True when the audio service holds the same playlist as this screen, whatever track it is
		// on.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns true only when the cache is bound and the file is not queued, downloading,
	 * downloaded or playing. For example, CANCELLED or NONE gives true, DOWNLOADING gives false,
	 * and an unbound cache gives false.
	 */
	private boolean isDownloadable(String filePath)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getType(filePath);
			if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING 
					&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * True for a download that is waiting or in progress; false when the cache is unbound.
	 */
	private boolean isDownloadQueued(String filePath)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getType(filePath);
			return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		}
		return false;
	}

	/**
	 * Checks only that the service holds this playlist and sits on the shown track index. It does
	 * not check whether audio is actually running, so callers test isPlaying or isPaused
	 * separately.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
	} 

	/**
	 * Never matches an empty or null path. This matters because getCurrentFileUri returns an empty
	 * string when there is no current item.
	 */
	private boolean isCurrentFile(String filePath)
	{
		return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri());
	}

	/**
	 * Acts only when the shown track is the service's current track. It records PAUSED in the
	 * cache before sending the PAUSE action, so the status survives even if no broadcast follows.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null
				&& (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex))
		{
			if (audioCacheService != null)
			{
				audioCacheService.setType(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev245803.app709841.audio.action.PAUSE", 
					null, getApplicationContext(), AudioService.class));
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Returns the seek bar progress, which startPlayback sends as the start position, or 0 when
	 * the view is missing.
	 */
	private int getSeekPosition()
	{
		SeekBar seek = getSeekBar();
		return seek != null ? seek.getProgress() : 0;
	}

	/**
	 * Shows the cache's state for the file; does nothing while the cache is unbound.
	 */
	private void updateStatus(String filePath)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getType(filePath);
			setStatusText(status);
		} 
	}

	// Stores the new status in the cache, together with the playback position when one is known
	private void saveCacheStatus(String filePath, CacheItem.CacheState status)
	{
		if (filePath != null && audioCacheService != null && playlist != null)
		{
			// Without a bound audio service the position is taken as -1, and then only the state
			// is written, leaving the stored position as it was.
			int pos = audioService != null ? audioService.getPosition() : -1;
			if (pos != -1) {
				audioCacheService.putIntOfType(filePath, pos, status);
			} else {
				audioCacheService.setType(filePath, status);
			}
		}
	}

	/**
	 * Returns the URI of the item at currentTrackIndex, or an empty string when there is no
	 * playlist or no item there. Callers compare broadcast paths against this value.
	 */
	private String getCurrentFileUri()
	{
		AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Restores the playback position saved in the cache for the file, not a download amount. Only
	 * positive values are applied, so a stored 0 leaves the seek bar as it is.
	 */
	private void updateDownloadProgress(String filePath)
	{
		if (audioCacheService != null)
		{
			int seekPos = audioCacheService.getInt(filePath);
			if (seekPos > 0) {
				SeekBar seek = getSeekBar();
				if (seek != null) {
					seek.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatTime(seekPos));
				}
			}
		} 
	}

	// <<<<< END FILE HELPERS

	// >>>>>> START AUDIO CONTROLS

	private void updateGotoMenuItem()
	{
		// Visible only when the service is bound, a track is loaded, the service holds this
		// playlist, and the playlist's current index differs from the shown track. The menu is
		// invalidated only when visibility actually changes, which avoids rebuilding it on every
		// broadcast.
		if (gotoCurrentItem != null) {
			boolean currentVisible = gotoCurrentItem.isVisible(); 
			boolean newVisible = true;
			if (audioService == null || currentTrackIndex == -1 || !isPlaylistActive() ||
					(playlist != null && playlist.getCurrentIndex() == currentTrackIndex)) {
				newVisible = false;
			} 
			if (currentVisible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looks up the total time view lazily and ignores the call if the layout lacks it.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void refreshDownloadMenu()
	{
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null)
		{
			String filePath = getCurrentFileUri();
			int pos = currentTrackIndex;
			AudioItem item = playlist.getItem(pos);
			// Shared gate for the download and cancel items: the item must exist, be remote, and
			// not yet be an entry in the cache.
			boolean showAny = item != null && item.isRemote() && !audioCacheService.contains(filePath);
			if (downloadItem != null)
			{
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = showAny && isDownloadable(filePath);
				if (currentVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean newVisible = showAny && audioCacheService != null && audioCacheService.getType(filePath) ==
						CacheItem.CacheState.DOWNLOADING;
				if (currentVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                // Delete does not depend on showAny, since a downloaded file is already in the
                // cache and would fail that gate.
                boolean newVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(filePath);
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuChanged = true;
				}
            }
        }
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		// Collected into one flag so the menu is rebuilt at most once per call.
		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	/**
	 * Puts the seek bar and the elapsed time text back to the start; used when playback stops.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar); 
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void refreshProgressUi()
	{
		// Re-finds the seek bar on every call instead of using getSeekBar, so the field is
		// refreshed after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar); 
		if (seekBar != null && audioService != null)
		{ 
			// The live position is used only when the service is prepared and on this playlist and
			// track. Otherwise the position saved in the cache for the shown item is used.
			boolean isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && 
					audioService.currentTrackIndex == currentTrackIndex;
			if (audioService.isPrepared() && isCurrent)
			{ 
				// The range comes from the service's own duration here, overriding the range
				// loadTrack derived from the item's declared duration.
				seekBar.setMax(audioService.getDuration());

				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTimeText(TimeFormatter.formatTime(total));
				} else {
					setTotalTimeText("0:00");
				}
				// Starts the once-a-second progress loop only while playing; progressUpdater
				// re-posts itself for as long as playback continues.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);  
				}
			}
			else
			{
				// Update from cache
				AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
				if (audioCacheService != null && item != null) {
					// This is the position written by the seek listener, by startPlayback and by
					// POSITION_CHANGED broadcasts, so a paused or unplayed episode reopens where
					// it was left.
					int pos = audioCacheService.getInt(item.uri);
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is installed again on each call. User drags seek the service only when
			// it is on this track, but the new position is always saved to the cache, so the next
			// play starts there through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null)
					{
						boolean isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && 
								audioService.currentTrackIndex == currentTrackIndex;
						if (isCurrent)
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
						{
							audioCacheService.putInt(getCurrentFileUri(), progress);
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
			// Shows pause only when the service is playing this track; otherwise play shows.
			setPlayPauseVisible(audioService.isPlaying() && isCurrent);
		}
	}

	// <<<<<< END AUDIO CONTROLS

	// >>>>>>> START PLAY/PAUSE BUTTONS

	private void setPlayPauseVisible(boolean playing)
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
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	// <<<<<<< END PLAY/PAUSE BUTTONS


	// >>>>>>> START PLAYBACK INITIATION

	private void startPlayback(PlayerType playMode)
	{
		// Does nothing unless currentTrackIndex is valid for the playlist.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex))
		{
			if (audioService != null)
			{ 
				// The service gets this playlist first, so the TRACK_INDEX in the PLAY intent
				// refers to the same list.
				audioService.setPlaylist(playlist);
				// Same value that the STATE_CHANGED receiver and onServiceConnected compare
				// against to recognise playback belonging to this screen.
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null)
			{
				// Four routes follow. A local or asset file plays directly. A cached remote file
				// plays. An uncached remote file streams in STREAM mode. Otherwise the episode is
				// downloaded with autoplay, and the DOWNLOADED broadcast later starts it. A live
				// stream matches none of these and is ignored.
				if (item.isLocalFile() || item.isAsset())
				{
					// Playing a local file - just send a play request to the service
					Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", 
							null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					// The seek bar position becomes the start offset and is also saved as the
					// episode's position in the cache.
					int seekPos = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPos); 
					if (audioCacheService != null)
					{
						audioCacheService.putInt(item.uri, seekPos);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startPlaybackService(playIntent);
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.contains(item.uri))
						{
							// Play - it's in cache.
							Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", 
									null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", currentTrackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPos);
							audioCacheService.putInt(item.uri, seekPos);
							// Although the file is cached, STREAMING is shown when the service is
							// already streaming this same file, since the cached copy is not what
							// is playing yet.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming())
							{
								setStatusText(CacheItem.CacheState.STREAMING);
							}
							else
							{
								setStatusText(CacheItem.CacheState.PLAYING);
							}
							startPlaybackService(playIntent);
						}
						else if (playMode == PlayerType.STREAM)
						{
							// Stream play
							Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", 
									null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", currentTrackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPos); 
							audioCacheService.putInt(item.uri, seekPos);
							// The mirror of the cached case: if the service already plays this
							// file from cache, PLAYING is shown instead of STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingFromCache())
							{
								setStatusText(CacheItem.CacheState.PLAYING);
							}
							else
							{
								setStatusText(CacheItem.CacheState.STREAMING);
							}
							startPlaybackService(playIntent);
						}
						else if (isDownloadable(item.uri))
						{
							// Install on external storage with autoplay 
							String filePath = item.uri;
							if (filePath != null && filePath.length() > 0)
							{
								// A download needs external storage; if it is unavailable the user
								// gets a toast and nothing is queued.
								if (CachePrefs.isStorageAvailable())
								{
									audioCacheService.putInt(item.uri, getSeekPosition());
									// The third argument matches the AUTOPLAY extra of the intent
									// path in onContextItemSelected. A false return means the
									// cache service did not start the download.
									if (!audioCacheService.download(filePath, false, true))
									{
										Toast.makeText(Podcast28574_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                                .show();
									}
								}
								else
								{
									Toast.makeText(Podcast28574_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                                            .show();
								}
							}
						}
					}
					else
					{
                        Toast.makeText(Podcast28574_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                                .show();
					}
				}
			}
		}
	}

	// <<<<<<< END PLAYBACK INITIATION


	// >>>>>>> START TRACK LOADING

	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				currentTrackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String date = "";
				if (item.date != null && item.date.length() > 0)
				{
					// A date that DateParser cannot read is shown as the raw string instead.
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null)
					{
						// Shown relative to now, abbreviated and with a resolution no finer than
						// one minute.
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = item.date;
					}
				}

				// Title
				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText(title);
				}
				
				// Track
                tv = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null)
                {
                    // One-based position: index 2 in a playlist of 10 shows as the x_of_y string
                    // with 3 and 10.
                    String trackNo = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (tv != null)
                    {
                        tv.setText(trackNo);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }

                // Date 
                tv = (TextView) findViewById(R.id.date_text);
                if (date == null || date.length() <= 0)
                {
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (tv != null)
                    {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

				// Description
				tv = (TextView) findViewById(R.id.description_text);

				if (tv != null)
				{
					if (description != null) {
						tv.setText(description);
					} else {
						tv.setText(getString(R.string.no_description));
                    }
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				// The artist is always an empty string here, so the artist heading, divider and
				// text are all hidden.
				String artist = "";
				if (artist.length() > 0)
				{	
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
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
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				updateStatus(item.uri);
				updateDownloadProgress(item.uri);
				// Item duration is in seconds and the seek bar works in milliseconds: a duration
				// of 1800 gives a maximum of 1,800,000.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(item.duration * 1000); // sec -> ms
					}
				} 
				updateGotoMenuItem();
				refreshDownloadMenu();
				// Mirrors the STATE_CHANGED branch of AudioServiceReceiver, so a freshly loaded
				// track shows the same controls a broadcast would produce.
				if (audioService != null)
				{
					setPlayPauseVisible(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing)
					{
						refreshProgressUi();
						stopBlink();
						setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlink();
						setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem i = playlist.getItem(currentTrackIndex);
							if (i != null)
							{
								// Buffering text appears only for a remote episode that does not
								// have a cached copy.
								if (i.isRemote() && (audioCacheService == null || !audioCacheService.contains(i.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppIdResolver.getAppName(Podcast28574_Episode.this, sourceId)).append(")");
			}
		}
	}

	// <<<<<<<< END TRACK LOADING


	// >>>>>>>>> START AUDIO SERVICE MANAGEMENT

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands out the service through a reference whose get may return null; in
			// that case the screen stays unbound.
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService != null)
			{
				serviceBound = true;
				refreshProgressUi();

				// With a playlist of its own, the screen either adopts the service's equal
				// playlist so that both share one object, or replaces an idle service playlist
				// with its own. A playlist that is preparing, playing or paused is left alone.
				if (playlist != null)
				{

                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Use the playlist loaded by the audio service if there is one 
                            playlist = servicePlaylist;
                        }
                        else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            // Replace the idle service playlist with this activity's playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
						// Set the service to the current activity playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				
					supportInvalidateOptionsMenu();
					// Blink the 'time' if the current track is paused.
					if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
							audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
				else
				{
					// Without its own playlist, the screen takes over the service's list only if
					// that list was set under player type 2 and names this class as its owner,
					// then loads the list's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							// Audio activity -- load the playlist from the audio service 
							String className = Podcast28574_Episode.this.getClass().getName();
							// Matches either the full class name or a class name containing the
							// owner's short name.
							if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
								// Load playlist
								playlist = servicePlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}						
					}
				}
			}
		}
		// Called when the service connection drops. The bind request itself remains, so
		// serviceBinding stays set until onStop unbinds.
		public void onServiceDisconnected(ComponentName name) 
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Cache binding flags, with the same roles as serviceBound and serviceBinding for the audio
	 * service.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get(); 
			cacheBound = true;
			if (audioCacheService != null) 
			{
				// Asks the service for this podcast's cache file; the LOADED broadcast carrying
				// the same name later refreshes the menu.
				audioCacheService.requestCache("Podcast28574_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null)
					{
						updateStatus(item.uri);
						// The saved position is restored only when the service is not already on
						// this track, so a live position is not overwritten by an older cached
						// one.
						if (!(audioService != null && 
								playlist.isSameAs(audioService.getPlaylist()) && 
								audioService.currentTrackIndex == currentTrackIndex)) {
							updateDownloadProgress(item.uri);
						}
					} 
					refreshDownloadMenu();
				}
			}
		}
		public void onServiceDisconnected(ComponentName name) 
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Background color taken from the last non -1 swatch; used for the controls and header panels.
	 */
	private int toolbarColor;
    /**
     * Starting text tint, replaced by applyToolbarColor on create and whenever a swatch arrives.
     */
    private int toolbarTint = -536870913;

    /**
     * The runnable given to BlinkHandler flips the elapsed time view between visible and invisible
     * on each run. It does nothing until the view has been looked up.
     */
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (statusBlinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
	/**
	 * Begins blinking the elapsed time; used for the paused state.
	 */
	private void startBlink()
	{
		if (blinkTask != null) {
			blinkTask.start();
		}
	}
	/**
	 * Stops the blink and forces the time visible, so it is not left hidden mid-blink. Nothing
	 * happens if the time view was never looked up.
	 */
	private void stopBlink()
	{
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		} 
	}
	/**
	 * Updates position once a second. During a pause it makes one last update and stops posting;
	 * playback resuming restarts it through refreshProgressUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && 
					(audioService.isPlaying() || audioService.isPaused()))
			{
				// Position updates apply only while the service is on this track, but the loop
				// keeps running while it plays even if another track is shown.
				boolean isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && 
						audioService.currentTrackIndex == currentTrackIndex;
				if (isCurrent)
				{ 
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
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
	 * Receives broadcasts from the audio service and brings this screen into line with them.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
				// Updates are applied only for player type 2, when the broadcast item matches the
				// playlist's current item and that item is the one shown. Any other combination
				// resets the controls.
				boolean isActive = playerType == 2;
				if (isActive && playlist != null && audioItem != null &&
						playlist.getCurrentIndex() == currentTrackIndex &&
						audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// stateName must be the exact name of a PlaybackState constant; valueOf throws
					// for any other string.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing)
					{
						refreshProgressUi();
						stopBlink();
						setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlink();
						setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(currentTrackIndex);
							if (item != null)
							{
								if (item.isRemote() && (audioCacheService == null || !audioCacheService.contains(item.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// The goto item matters only once something is playing, so it is rechecked
					// just for that state.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
					{
						updateGotoMenuItem();
					} 
				}
				else
				{
					// Reset the UI
					resetProgress();
					setPlayPauseVisible(false);
					stopBlink(); 
				}
			}
			else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position reports for other files are ignored. For the shown file the seek bar
				// follows, and the position is saved so it persists after playback stops.
				String file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
				boolean isCurrent = isCurrentFile(file);
				if (isCurrent)
				{
					int pos = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
					if (audioCacheService != null)
					{
						audioCacheService.putInt(file, pos);
					}
				}
			}
			else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);
				// Reloads only when the index changes, so repeated broadcasts for the same track
				// do not redraw the page.
				if (trackIndex != currentTrackIndex)
				{
					loadTrack(trackIndex);
				}
			} 
			else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action))
			{
				// A player error is shown only while this screen is bound to the player.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the cache service. Apart from LOADED, every branch acts only when
	 * the broadcast's path equals the current episode URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
				// Only the load of this podcast's own cache file refreshes the menu.
				if (cacheFile != null && cacheFile.equals("Podcast28574_cache.dat"))
				{
					refreshDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromPath = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					refreshDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromPath = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					refreshDownloadMenu();
					// Autoplay is set when the download came from the autoplay path in
					// startPlayback or the download-and-play entry. The PLAY intent sent then
					// carries no SEEK_TO extra.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", 
								null, getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheState.PLAYING);
						// The playing state, and the position when the player is bound, are stored
						// for the file.
						saveCacheStatus(fromPath, CacheItem.CacheState.PLAYING);
						playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", 
								currentTrackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
						startPlaybackService(playIntent);
					}
					else
					{
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						saveCacheStatus(fromPath, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) 
			{
				String fromPath = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					// The deleted notice stays for 4500 ms. After that the status shows playing or
					// paused from the service, or else the cache's state, and the menu is
					// recomputed since the delete item should disappear.
					setStatusMessage(context.getString(R.string.status_deleted)); 
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else
									{
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getType(getCurrentFileUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getType(getCurrentFileUri()));
									}
								}
								refreshDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast28574_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                            .show();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromPath = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					refreshDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromPath = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					String errMsg = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					if (errMsg != null && errMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errMsg));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					refreshDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
					String statusName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");
					if (statusName != null)
					{
						// statusName must name a CacheState constant, or valueOf throws.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						setStatusText(status);
						refreshDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Receives download progress from the file downloader. Completion arrives through the cache
	 * service's DOWNLOADED broadcast handled above, so this receiver deals with progress, cancel
	 * and error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromPath = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					long current = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows bytes of total and the progress bar is
					// sized in the units toProgressUnits gives, since ProgressBar takes ints. The
					// bar hides once the current amount reaches the total. Without a total, only
					// the downloaded size is shown.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int currentUnits = TimeFormatter.toProgressUnits(current);
						int totalUnits = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						} 
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalUnits);
							downloadProgress.setProgress(currentUnits);
							downloadProgress.setVisibility(currentUnits < totalUnits ? View.VISIBLE : View.GONE);
						}
					}
					else 
					{
						setStatusMessage(TimeFormatter.formatSize(context, current, context.getString(R.string.downloading_x_bytesize)));
					}
					refreshDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromPath = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					refreshDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromPath = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri()))
				{
					String errMsg = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					if (errMsg != null && errMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message,errMsg));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					refreshDownloadMenu();
				}
			}
		}
	} 
 
	// <<<<<<<< END AUDIO SERVICE MANAGEMENT 

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label this screen reports to the base activity for analytics.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28574_activity_title);
    }

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent can be reached is decided by the shared checker for the "material"
		// key.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		// Inflates the episode layout; every later findViewById call relies on the ids in it.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids for the context menu entries. Each id is distinct, so addContextItem can spot an entry
	 * already present and onContextItemSelected can route on it.
	 */
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_MODE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				boolean hasItem = false;
				AudioItem item = playlist.getItem(currentTrackIndex);
				if (item != null) {
					hasItem = true;
					// hasItem ends true only for a remote episode missing from the cache. A local
					// file, or a cached remote one, flips it back to false and takes the player
					// branch.
					if (!(item.isRemote() && !audioCacheService.contains(getCurrentFileUri())))
					{
						hasItem = false;
					}
				}
				if (!hasItem) {
					if (audioService != null)
					{
						boolean isCurrent = isCurrentTrackPlaying();
						if (!isCurrent || !audioService.isPlaying())
						{
							addContextItem(menu, CONTEXT_MENU_PLAY_MODE, 
                                    R.string.audio_context_menu_play);
						}
						if (isCurrent && audioService.isPlaying()) {
							addContextItem(menu, CONTEXT_MENU_PAUSE, 
                                    R.string.audio_context_menu_pause);
						}
						if (isCurrent && (audioService.isPlaying() ||
								audioService.isPaused()))
						{
							addContextItem(menu, CONTEXT_MENU_STOP,
                                    R.string.audio_context_menu_stop);
						}
					}
					else
					{
						boolean isCurrent = isCurrentTrackPlaying();
						if (!isCurrent || !audioService.isPlaying())
						{
							addContextItem(menu, CONTEXT_MENU_PLAY_MODE, 
                                    R.string.audio_context_menu_play);
						}
					}
				}
				else if (item != null)
				{
					if (downloadsEnabled && isDownloadable(getCurrentFileUri()))
					{
						addContextItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, 
                                R.string.audio_context_menu_download_and_play);
						addContextItem(menu, CONTEXT_MENU_DOWNLOAD, 
                                R.string.audio_context_menu_download);
					}
					if (isDownloadQueued(getCurrentFileUri()))
					{
						addContextItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, 
								R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = true;
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getType(getCurrentFileUri());
						// Streaming is offered unless the episode is already streaming,
						// downloading, downloaded, playing or paused. When the cache is unbound,
						// streaming is assumed possible.
						canStream = status != CacheItem.CacheState.STREAMING &&
								status != CacheItem.CacheState.DOWNLOADING &&
								status != CacheItem.CacheState.DOWNLOADED &&
								status != CacheItem.CacheState.PLAYING &&
								status != CacheItem.CacheState.PAUSED; 
					}
					if (canStream)
					{
						addContextItem(menu, CONTEXT_MENU_PLAY, 
                                R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addContextItem(menu, CONTEXT_MENU_PAUSE, 
                                R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() ||
							audioService.isPaused()))
					{
						addContextItem(menu, CONTEXT_MENU_STOP,
                                R.string.audio_context_menu_stop);
					}
				}
				// Reads the seek bar field directly, so rewind is offered only after the bar has
				// been looked up and moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addContextItem(menu, CONTEXT_MENU_REWIND, 
                            R.string.audio_context_menu_rewind);
				}
				// Delete appears for any episode that has an entry in the cache.
				if (audioCacheService.contains(getCurrentFileUri())) {
					addContextItem(menu, CONTEXT_MENU_DELETE, 
                            R.string.audio_context_menu_delete);
				}
			}
		} 
	}

	// Invoked when a menu item from the context menu is selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
		{
			String fromUri = getCurrentFileUri();
			if (audioCacheService != null)
			{
				// The service method is used when bound; without it the same request is sent as a
				// DOWNLOAD intent whose AUTOPLAY extra plays the file on completion.
				audioCacheService.download(fromUri, false, true);
			}
			else
			{
				// Install on external storage with autoplay 
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
            getActivityTitleForAnalytics();
			break;
		}
		case CONTEXT_MENU_DOWNLOAD:
		{
			if (audioCacheService != null)
			{
				// Install on external storage without autoplay 
				String fromUri = getCurrentFileUri();
				audioCacheService.download(fromUri, false, false);
			}
			else
			{
				// Install on external storage without autoplay 
				String fromUri = getCurrentFileUri();
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		}
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
		{
			// Cancel download
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			break;
		}
		case CONTEXT_MENU_DELETE:
		{ 
			String file = getCurrentFileUri();
			if (audioCacheService != null)
			{
				// Delete from external storage
				audioCacheService.deleteFile(file);
			}
			else
			{
				// Delete from external storage
				Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", 
						null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", file);
				startService(deleteIntent);
			}
			break;
		}
		case CONTEXT_MENU_PAUSE:
		{
			if (isCurrentTrackPlaying())
			{
				pausePlayback();
			}
			break;
		}
		case CONTEXT_MENU_PLAY:
		{
			startPlayback(PlayerType.STREAM); // this will do a cached stream play though.
			getActivityTitleForAnalytics();
			break;
		}
		case CONTEXT_MENU_PLAY_MODE:
		{
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
			break;
		} 
		case CONTEXT_MENU_STOP:
		{
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", 
						null, getApplicationContext(), AudioService.class));
			}
			break;
		}
		case CONTEXT_MENU_REWIND:
		{
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null)
					{
						audioCacheService.putInt(item1.uri, 0);
					} 
				}
				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		}
		default:
		{
			return super.onContextItemSelected(item);
		}
		}
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set right after the base class creates the view.
		setToolbarTitle(R.string.Podcast28574_activity_title);

		// Hook up buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Each control is registered for a context menu, so a long press opens the playback
			// and download choices.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// Resolved once per instance; later creations of the same instance keep the first value.
		if (sourceId == -1) {
			sourceId = AppIdResolver.resolve(this, "com.mivorio.dev245803.app709841.Podcast28574");
		}
		if (savedInstanceState != null) {
			// On a new instance playlist is still null at this point, so the restored index is
			// actually loaded in onStart.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null &&  currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}	
		if (playlist != null && currentTrackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28574_PlaylistManager.getPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, content);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor use the toolbar theme's text color until a swatch arrives.
		applyToolbarColor(-1);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stores the new intent so that a later onStart reading getIntent sees its
			// TRACK_INDEX. The playlist is replaced only when the manager has one.
			setIntent(intent);
			Playlist playlist = Podcast28574_PlaylistManager.getPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The index saved here is read back in onCreate under the same key.
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onStart() {
		// Order matters here: the playlist is fetched and the track rendered first, then the
		// services are bound and the receivers registered. Parts of loadTrack that need services
		// are no-ops at this point and are redone by the connection callbacks.
		super.onStart();
		if (playlist == null) {
			playlist = Podcast28574_PlaylistManager.getPlaylist();
			playlist = Podcast28574_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			// A restored or previously loaded index takes precedence over the TRACK_INDEX in the
			// launch intent.
			if (currentTrackIndex != -1)
			{
				loadTrack(currentTrackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Start off with the default play mode
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start audio service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", 
					null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start cache service
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", 
					null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register broadcast receiver
		if (audioReceiver == null)
		{
			// Only actions listed here reach AudioServiceReceiver. CATEGORY_DEFAULT is added to
			// every filter.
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
		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null)
		{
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
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		// Shows whatever progress is known; with the services not yet bound this does nothing, and
		// onServiceConnected calls it again.
		refreshProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioCacheService != null) 
		{
			audioCacheService.saveCache("Podcast28574_cache.dat");
		}
		else
		{
			Intent saveIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE", 
					null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28574_cache.dat");
			startService(saveIntent);
		}
		if (serviceBound || serviceBinding)
		{
			// Unbinds when a bind was only requested but not yet completed too, so a pending
			// connection does not outlive the activity.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null; 
		}

		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null; 
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		} 
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		} 
		statusText = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The four items are kept in fields so that refreshDownloadMenu, updateGotoMenuItem and
		// onPrepareOptionsMenu can toggle them later.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else 
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
        // Same rewind steps as the context menu entry.
        case R.id.rewind:
        {
            if (isPlaylistActive())
            {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null)
                    {
                        audioCacheService.putInt(audioItem.uri, 0);
                    }
                }
                SeekBar seekBar = getSeekBar();
                if (seekBar != null && isCurrentTrackPlaying())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            break;
        }
        case R.id.preferences:
        {
            startActivity(new Intent(this, PodcastPreferences.class));
            break;
        }
        case R.id.download:
        {
            if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentFileUri(), false, false);
            }
            else
            {
                Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", 
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            break;
        }
        case R.id.cancel_download:
        {
            // Cancel download
            if (audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            break;
        }
        case R.id.delete:
        {
            if (audioCacheService != null)
            {
                // Delete from external storage
                audioCacheService.deleteFile(getCurrentFileUri());
            }
            else
            {
                // Delete from external storage
                Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", 
                        null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
            }
            break;
        }
        case R.id.goto_current_track:
        {
            if (playlist != null)
            {
                int currentTrack = playlist.getCurrentIndex();
                // A playlist index of -1 means nothing is current, and the user gets a toast
                // instead.
                if (currentTrack != -1)
                {
                    loadTrack(currentTrack);
                }
                else
                {
                    Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.stop:
        {
            if (isPlaylistActive()) {
                startService(new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", 
                        null, getApplicationContext(), AudioService.class));
				break;
            }
            break;
        }
        case R.id.share:
        {
            String title = getTitle().toString();
            String detail = "";
            String artist = null;
			String album = null;
			String date = null;
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(currentTrackIndex);
                if (audioItem != null)
                {
                    title = audioItem.title;
                    artist = audioItem.artist;
                    album = audioItem.album;
                    date = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
                    if (hasArtist || hasAlbum || hasDate) {
						// Dates that DateParser cannot read are left out of the bracket rather
						// than shown raw.
						String tag = title + " (";
                        if (hasArtist) {
							tag += artist;
							if (hasAlbum) {
								tag += ", " + album;
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									tag += ", " + DateUtils.formatDateTime(this,d.getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							tag += album;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									tag += ", " + DateUtils.formatDateTime(this,d.getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								tag += DateUtils.formatDateTime(this,d.getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						tag += ")";
						title = tag;
                    }
					title += " ";
					title += audioItem.uri;
					detail = title;
                }
            }
            else
            {
                detail = title;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, detail));
			startActivity(shareIntent);
            break;
        }
        default:
        {
            result = super.onOptionsItemSelected(item);
            break;
        }
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (!isPlaying || currentTrack == -1 || currentTrack == currentTrackIndex) 
				{
					gotoCurrentItem.setVisible(false);
				}
				else
				{
					gotoCurrentItem.setVisible(true);
				}
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			boolean showAny = false;
			String filePath = getCurrentFileUri();
			int pos = currentTrackIndex;
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				if (item.isRemote() && !audioCacheService.contains(filePath))
				{
					showAny = true;
				}
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(showAny && isDownloadable(filePath));
			}
			if (cancelDownloadItem != null)
			{
				// Unlike refreshDownloadMenu, cancel here appears for a queued download as well as
				// one in progress.
				cancelDownloadItem.setVisible(showAny && isDownloadQueued(filePath));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(filePath));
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

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
			if (background != null) {
				background.setBackgroundColor(toolbarColor);
			}
			background = (LinearLayout) findViewById(R.id.episode_header);
			if (background != null) {
				background.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchTextColor);
	}
}
