/*
 * Shows one podcast episode from the shared Podcast28570 playlist and lets the user play, pause,
 * seek, download, delete or share it. The screen binds to AudioService for playback and to
 * AudioCacheService for download state and saved positions. It also listens for broadcasts from
 * both services and from the file downloader, and uses them to keep the seek bar, status text,
 * play/pause buttons and menu items in step. onStart loads the playlist, shows the track, binds
 * both services and registers the receivers; onStop saves the cache file, unbinds and unregisters.
 * The field trackIndex is the shared state that every handler compares against before it touches
 * the UI.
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
 * Both service references can be null at any time: before their connection callbacks arrive, and
 * again after onStop. For that reason nearly every method checks audioService and audioCache
 * before using them, and falls back to sending an explicit service Intent when the cache service
 * is not bound.
 */
public class Podcast28570_Episode extends MivorioActivity {
	/**
	 * Handles playback broadcasts from AudioService. State changes update the screen only when
	 * they are about the track shown here. Any other player or track makes the screen fall back to
	 * a stopped look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateString = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
	        	int playerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
	        	AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
	        	
        		// All of these must hold: the player type is 2, both the playlist and the
        		// broadcast item exist, the playlist's current index is the shown track, and the
        		// broadcast item is the playlist's current item. If any of them fails, the else
        		// branch resets the seek bar to 0:00 and shows the play button, because the
        		// service is busy with something other than this track.
        		if (playerType == 2
        				&& playlist != null && currentItem != null
        				&& playlist.getCurrentIndex() == trackIndex
        				&& currentItem.isSameAs(playlist.getCurrentItem())) {                  
        			
        			// stateString must be the exact name of a PlaybackState constant; Enum.valueOf
        			// throws when it is not a constant name or is null.
        			PlaybackState playbackState = PlaybackState.valueOf(stateString);
                	boolean playing = (playbackState == PlaybackState.Playing);
                  	updatePlayPauseButtons(playing);  
                	
                  	if (playbackState == PlaybackState.Playing) {
                    	refreshPlaybackUi();
                    	startProgressBlink();
                    	// The cached state takes precedence over PLAYING unless it is NONE. For
                    	// example, if the cache reports DOWNLOADED, that label is shown while
                    	// playback runs. The Stopped branch below uses the same rule with STOPPED.
                    	setStatusFromState(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                    	stopProgressBlink();
                    	setStatusFromState(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                    	// On Stopped the position is reset to zero and the time keeps blinking,
                    	// which marks that nothing is playing.
                    	resetProgress();
                    	startProgressBlink();
                    	setStatusFromState(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                    	// On Preparing only the blink starts; the status text is left unchanged
                    	// unless the Buffering case below applies.
                    	startProgressBlink();
                    	if (playlist != null) {
                    		AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                            	// "Buffering" is shown only for remote items for which no cache is
                            	// bound or audioCache.isDownloaded returns false for the item's uri.
                            	if (audioCache == null || !audioCache.isDownloaded(item.uri)) {
                            		setStatusText(getString(R.string.buffering));
                            	}
                            }
                    	}
                    }
                  	
                  	// The go-to-track menu item is recomputed only when playback actually starts,
                  	// because that is when the playlist's current index has settled.
                  	if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                  		updateGoToTrackItem();
                  	}
        		} else {
        			resetProgress();
        			updatePlayPauseButtons(false);
    	        	startProgressBlink();
        		}
	        	
	        } else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Positions are accepted only for the shown file, since isCurrentFile rejects
	        	// null, empty and foreign URIs.
	        	String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
	        	if (isCurrentFile(fileUrl)) {	        		
	        		int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
		    		if (getSeekBar() != null) {
		    			seekBar.setProgress(seekPosition);
		    			setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
		    		}
		    		// The position is also stored in the cache under the file URI.
		    		// updateDownloadProgress and refreshPlaybackUi read it back to restore the
		    		// seek bar later.
		    		if (audioCache != null) {
		    			audioCache.putInt(fileUrl, seekPosition);
		    		}
	        	}
	        } else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// Now-playing text is not shown on this screen.
	        } else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
	        	// This local shadows the field, so the comparison below uses
	        	// Podcast28570_Episode.this to reach the shown index. When the extra is missing,
	        	// the value is -1.
	        	int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);
	        	if (trackIndex != Podcast28570_Episode.this.trackIndex) {
	        		showTrack(trackIndex);
	        	}
	        } else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
	        	// An error is shown only while the playback service is bound.
	        	if (audioService != null) {
		        	setStatusFromState(CacheState.ERROR);
	        	}
	        }
	    }
	}
	
	/**
	 * Handles cache-service broadcasts. LOADED is matched on the cache file name. Every other
	 * action is acted on only when its URI extra equals the shown file, and the non-empty check
	 * means the "" that getCurrentFileUrl returns without a track never matches.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
	        	String cacheName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
	        	// This is the same cache file name that cacheConnection requests and onStop saves,
	        	// so broadcasts about other screens' caches are ignored.
	        	if ((cacheName != null) && cacheName.equals("Podcast28570_cache.dat")) {
	        		updateDownloadMenuItems();
	        	}
	        } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
	        	
	        	if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
	        		updateDownloadMenuItems();
	        	}
	        } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action)
	        		|| "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	// A finished download and a file that was already cached are handled the same way:
	        	// the progress bar is hidden and the menu items are refreshed.
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
	        	
	        	if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
	        		if (downloadProgress == null) {
	        			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	        		}
		        	if (downloadProgress != null) {
		    			downloadProgress.setVisibility(View.GONE);
		        	}
		        	updateDownloadMenuItems();
		        	
		        	// Should it play after download?
		        	if (intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false)) {
		        		Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", 
		        				null,
		        				getApplicationContext(),
								AudioService.class);
		        		
		        		// The status becomes PLAYING before the service starts. The cache entry is
		        		// then marked PLAYING as well, together with the service's current
		        		// position when the service is bound. When it is not bound the position is
		        		// -1, so only the type changes and the saved position is kept.
		        		setStatusFromState(CacheState.PLAYING);
		        		if (audioCache != null && playlist != null) {
		                	int seekPosition = (audioService != null) ? audioService.getPosition() : -1;
		                	if (seekPosition != -1) {
		                		audioCache.putIntOfType(fromUri, seekPosition, CacheState.PLAYING);
		                	} else {
		                		audioCache.setType(fromUri, CacheState.PLAYING);
		                	}
		                }
		        		
		        		// The track index and player type 2 tell AudioService which playlist entry
		        		// to play.
		        		playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", Podcast28570_Episode.this.trackIndex);
		        		playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
		        		startAndBindService(playIntent);
		        	} else {
		        		// Without autoplay, the entry is marked DOWNLOADED and the position is
		        		// recorded in the same way as above.
		        		setStatusFromState(CacheState.DOWNLOADED);
			        	if (audioCache != null && playlist != null) {
			        		int seekPosition = (audioService != null) ? audioService.getPosition() : -1;
			                if (seekPosition != -1) {
			                	audioCache.putIntOfType(fromUri, seekPosition, CacheState.DOWNLOADED);
			                } else {
				              	audioCache.setType(fromUri, CacheState.DOWNLOADED);
			                }
			            }
		        	}
	        	}
	        } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
	        	
	        	if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
		        	// A deleted message is shown at once. About 4.5 seconds later the runnable
		        	// replaces it with the real state: PLAYING or PAUSED from the service,
		        	// otherwise the cache's type for the file.
		        	setStatusText(context.getString(R.string.status_deleted));
		        	
		        	if (handler != null) {
						handler.postDelayed(new Runnable() {
				            public void run() {        	
					        	// audioService and audioCache are read when the runnable runs, not
					        	// when it was posted, so a service that was unbound in the
					        	// meantime falls through to the null branches.
					        	if (audioService != null) {
					        		if (audioService.isPlaying()) {
							        	setStatusFromState(CacheState.PLAYING);
					        		} else if (audioService.isPaused()) {
							        	setStatusFromState(CacheState.PAUSED);
					        		} else {
					        			if (audioCache != null) {
					        				CacheState cacheState = audioCache.getType(getCurrentFileUrl());
					        				setStatusFromState(cacheState);
					        			}
					        		}
					        	} else {
					        		if (audioCache != null) {
					    				CacheState cacheState = audioCache.getType(getCurrentFileUrl());
					    				setStatusFromState(cacheState);
					        		}
					        	}
					        	
					        	updateDownloadMenuItems();
				        	}
				        }, 4500);
		        	}
		        	
		        	Toast.makeText(Podcast28570_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        	}
	        } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
	        	
	        	if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
		        	// A cancelled download shows the CANCELLED label, and the menu drops the
		        	// cancel entry through updateDownloadMenuItems.
		        	setStatusFromState(CacheState.CANCELLED);
		        	updateDownloadMenuItems();
	        	}
	        } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
	        	
	        	if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
	        		// A non-empty message from the cache service is shown through the
	        		// error_message format; otherwise the generic ERROR label is used.
	        		String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
		        	if ((errorMessage != null) && (errorMessage.length() > 0)) {
		    			setStatusText(context.getString(R.string.error_message, errorMessage));
		    		} else {
		    			setStatusFromState(CacheState.ERROR);
		    		}
		    		updateDownloadMenuItems();
	        	}
	        } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	// This action carries its URI in the FILE extra, not in FROM_URI.
	        	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
	        	if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
	        		String stateName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");
		        	if (stateName != null) {
		        		// CacheState.valueOf throws if the broadcast names a state that does not
		        		// exist.
		        		CacheState cacheState = CacheState.valueOf(stateName);
		        		setStatusFromState(cacheState);
		        		updateDownloadMenuItems();
		        	}
	        	}
	        }
	    }
	}
	
	/**
	 * Handles downloader broadcasts for the shown file: progress, cancellation and errors. Only
	 * these three actions have branches, so any other action that reaches this receiver does
	 * nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
	        	
	        	if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
		        	long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0);
		        	long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0);
		        	
		        	// A total of 0, which is also the default when the extra is missing, means the
		        	// size is unknown. In that case only the byte count so far is shown and the
		        	// progress bar is left alone.
		        	if (totalBytes > 0) {
			        	setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
			        	// Both byte counts go through the same conversion because ProgressBar
			        	// takes int values while the counts are long. The bar is hidden once
			        	// progress reaches the total.
			        	int progress = TimeFormatter.toProgressUnits(progressBytes);
			        	int total = TimeFormatter.toProgressUnits(totalBytes);
			        	
			        	if (downloadProgress == null) {
			        		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
			        	}
			        	if (downloadProgress != null) {
			    			downloadProgress.setMax(total);
			    			downloadProgress.setProgress(progress);
			    			downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
			        	}
		        	} else {
		        		setStatusText(TimeFormatter.formatSize(context, progressBytes,  context.getString(R.string.downloading_x_bytesize)));
		        	}
		        	updateDownloadMenuItems();
	        	}
	        } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
	        	
	        	if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
		        	setStatusFromState(CacheState.CANCELLED);
		        	if (downloadProgress == null) {
		        		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		        	}
		        	if (downloadProgress != null) {
		    			downloadProgress.setVisibility(View.GONE);
		        	}
		        	updateDownloadMenuItems();
	        	}
	        } else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
	        	
	        	if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
		        	String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
		        	if ((errorMessage != null) && (errorMessage.length() > 0)) {
		    			setStatusText(context.getString(R.string.error_message, errorMessage));
		    		} else {
		    			setStatusFromState(CacheState.ERROR);
		    		}
		        	if (downloadProgress == null) {
		        		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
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
     * Plays the shown track in the mode taken from preferences in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		playTrack(streamMode);
    		getActivityTitleForAnalytics();
    	}
    }
    
    /**
     * Pauses only if the shown track is the one loaded in the service; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		pausePlayback();
    	}
    }

	/**
	 * Shared by all instances; it is used only by isParentReachable.
	 */
	private static NavigationChecker parentChecker = new NavigationChecker();
    /**
     * -1 means the id has not been resolved yet; onCreate resolves it once.
     */
    int themeId = -1;
    
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * The *Bound flags are set in the connection callbacks. The *BindRequested flags are set as
     * soon as bindService is called, so onStart does not bind a second time while a callback is
     * still pending. onStop clears both pairs.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean serviceBindRequested;
    private boolean cacheBindRequested;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * -1 means no track is shown. Only showTrack changes it, apart from the restore in onCreate,
     * and showTrack does so only when the playlist has an item at the index.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    private int accentColor;
    private boolean showShareOption = false;
    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode. It decides whether Play
     * streams a remote item or downloads it first.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. The
     * DELETED handler uses it for the delayed status restore.
     */
    private final Handler handler = new Handler();
    /**
     * The default tint for controls and texts; applyColorTheme overwrites it.
     */
    private int iconColor = ~0x20000000;
    
	/**
	 * The download menu entries in onPrepareOptionsMenu and the download context entries appear
	 * only while this is true.
	 */
	private static boolean downloadsEnabled = false;
	
    /**
     * These stay null until onCreateOptionsMenu runs; updateDownloadMenuItems and
     * updateGoToTrackItem skip null items.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The views below are looked up lazily. seekBar and statusText are cleared in onStop, so they
     * are found again after the activity restarts.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * Flipped on each blink tick. When it is true the time is shown, and then the flag turns
     * false, so the time alternates between visible and invisible.
     */
    private boolean blinkVisible;
    
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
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
    
	private View.OnClickListener playClickListener = new PlayClickListener();    	
	private View.OnClickListener pauseClickListener = new PauseClickListener();
    
	/**
	 * Refreshes the seek bar and the time from the service while it is playing or paused, but only
	 * when this screen's track is the one loaded. It reposts itself every 1000 ms only while the
	 * service is playing, so pausing ends the loop until refreshPlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistEquals = (playlist != null) && playlist.matches(audioService.getPlaylist());
				boolean isCurrentTrack = playlistEquals && (audioService.currentTrackIndex == trackIndex);
				
				if (isCurrentTrack) {
					int position = audioService.getPosition();
					// A position of 0 or below is shown as 0:00 rather than being formatted.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				if (audioService.isPlaying()) {
	    			seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
    
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * An rgb of -1 means no swatch color was found, so the backgrounds keep their layout color.
	 * The text and icon colors are still applied through applyColorTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		if (rgb != -1) {
			accentColor = rgb;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(accentColor);
			}
		}
		
		applyColorTheme(titleTextColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Returns the cache's state for the URL, or defaultState when no cache is bound or the cache
	 * reports NONE.
	 */
	private CacheState resolveCacheStatus(String fileUrl, CacheState defaultState) {
		CacheState result = CacheState.NONE;
		if (audioCache != null) {
			result = audioCache.getType(fileUrl);
		}
		if (result == CacheState.NONE) {
			return defaultState;
		}
		
		return result;
	}
	
	/**
	 * A textColor of -1 means the color comes from the toolbar_theme attribute; if that attribute
	 * resolves to 0, the previous iconColor is kept. SRC_IN paints the icons solid in iconColor,
	 * following the drawable's own shape.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
			// Derive the icon color from the toolbar theme, if one is set
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			iconColor = textColor;
		}
		
		ImageView playButtonImage = (ImageView)findViewById(R.id.play);
		if (playButtonImage != null) {
			playButtonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}
		// This local shadows the statusText field, so the field's lazy lookup is not changed here.
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(iconColor);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(iconColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(iconColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(iconColor);
		}
	}
	
	/**
	 * Wires the play, pause and container views to their click listeners and registers them for
	 * the long-press context menu. It resolves the theme id, restores the saved track index and
	 * loads the ad layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28570_activity_title);
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
    	if (playButton != null) {
    		playButton.setOnClickListener(playClickListener);
    		registerForContextMenu(playButton);
    	}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
		
		if (themeId == -1) {
			themeId = AppIdResolver.resolve(this,
					"com.mivorio.dev245803.app709841.Podcast28570");
		}	
		
		if (savedInstanceState != null) {
			// The restored index stays in trackIndex; onStart calls showTrack with it after
			// loading the playlist.
			this.trackIndex = savedInstanceState.getInt(TRACK);
			if ((playlist != null) && (this.trackIndex != -1)) {
				showTrack(this.trackIndex);
			}
		}
		if ((playlist != null) && (this.trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast28570_PlaylistManager.getPlaylist();
				showTrack(trackIndex);
			}
		}
					
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
		
		// Cause back/volume buttons to control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Uses the theme-derived color until onToolbarSwatchReady supplies an explicit one.
		applyColorTheme(-1);
	}
		
	/**
	 * Keeps references to the download, cancel, delete and go-to items so their visibility can
	 * change later without rebuilding the menu. The share item is removed unless showShareOption
	 * is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	    
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
    	goToTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
	    
	    if (showShareOption) {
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
	    
	    return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	/**
	 * Go-to-track is visible only when the service holds a matching playlist whose current index
	 * is a different track than the one shown. Download, cancel and delete depend on the cache
	 * state of the shown remote item; all three are hidden while downloads are disabled or the
	 * cache or playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null) {
				if (audioService != null) {					
					boolean playlistEquals = playlist.matches(audioService.getPlaylist());
					
					int index = playlist.getCurrentIndex();
					boolean visible = playlistEquals && (index != -1) && (index != trackIndex);
					goToTrackItem.setVisible(visible);
				} else {
					goToTrackItem.setVisible(false);
				}
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		
		if ((downloadsEnabled) && (audioCache != null) && (playlist != null)) {
			String currentUrl = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// A remote item counts here only while it is not yet downloaded; a downloaded remote
			// item instead makes the delete item visible.
			boolean isRemoteItem = (currentItem != null) && (currentItem.isRemote()) 
					&& !audioCache.isDownloaded(currentUrl);
			
			if (downloadItem != null) {
				downloadItem.setVisible(isRemoteItem && canStartDownload(currentUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemoteItem && isQueuedOrDownloading(currentUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((currentItem != null) && (currentItem.isRemote()) && audioCache.isDownloaded(currentUrl));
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
	 * Builds the long-press menu for the play, pause and buttons views. Item ids 11 to 19 are
	 * handled in onContextItemSelected. A remote item that is not downloaded offers download,
	 * cancel, stream, pause and stop entries; any other item offers play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ((audioCache != null) && (playlist != null)) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				boolean isRemoteItem = (currentItem != null) && currentItem.isRemote()
						&& !audioCache.isDownloaded(getCurrentFileUrl()); 
				
				if (isRemoteItem) {
					if ((downloadsEnabled) && canStartDownload(getCurrentFileUrl())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					String fileUrl = getCurrentFileUrl();
					if (audioCache != null) {
						CacheState cacheState = audioCache.getType(fileUrl);
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused, for example when its state
						// is NONE or CANCELLED.
						boolean canReStream = 
								(cacheState != CacheState.STREAMING) 
							&& (cacheState != CacheState.DOWNLOADING) 
							&& (cacheState != CacheState.DOWNLOADED)
							&& (cacheState != CacheState.PLAYING)
							&& (cacheState != CacheState.PAUSED);
						
						if (canReStream) {
							addMenuItem(menu, 14, R.string.audio_context_menu_stream);
						}
					}
					
					// isPlayingCurrentTrack is true only when audioService is non-null, so the
					// isPlaying call after && is safe.
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// audioService is null in this branch, so isPlayingCurrentTrack() returns
						// false and the || stops before audioService.isPlaying() is reached; Play
						// is therefore always added.
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				// Rewind is offered only when the seek bar is past zero.
				if ((seekBar != null) && (seekBar.getProgress() > 0))
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCache.isDownloaded(getCurrentFileUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
				
			}
		}
	}
	
	/**
	 * Skips an id that is already in the menu, so adding the same entry twice leaves one item.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, textResId);
		}
	}
	
	/**
	 * Handles the context menu ids added in onCreateContextMenu. When the cache service is not
	 * bound, download and delete fall back to explicit service intents that carry FROM_URI and,
	 * for downloads, AUTOPLAY.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11:
			if (audioCache != null) {
        		audioCache.download(getCurrentFileUrl(), false, true);
        	} else {
        		Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
				startService(intent);
        	}
			getActivityTitleForAnalytics();
			return true;			
		// Download without playing; the AUTOPLAY false extra makes the DOWNLOADED handler only
		// mark the file as downloaded.
		case 12:
			if (audioCache != null) {
        		audioCache.download(getCurrentFileUrl(), false, false);
        	} else {
        		Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
				startService(intent);
        	}
			return true;			
		// Cancelling needs the bound cache service; without it the selection does nothing.
		case 13:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUrl());
        	}
			return true;			
		// Streams regardless of the preferred play mode, unlike id 15.
		case 14:
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 15:
			playTrack(streamMode);
			getActivityTitleForAnalytics();
			return true;
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;			
		// Stop is sent whenever the service holds this playlist, even if a different track of it
		// is loaded.
		case 17:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", 
	    				null,
	    				getApplicationContext(),
	    				AudioService.class);
				startService(intent);
			}
			return true;
		// Seeks the service to 0 and stores 0 for the playlist's current item, which may differ
		// from the shown one. The seek bar is reset only when the shown track is the one loaded.
		case 18:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
	            if (audioCache != null && playlist != null) {
	            	AudioItem currentItem = playlist.getCurrentItem();
	            	if (currentItem != null) {
	            		audioCache.putInt(currentItem.uri, 0);
	            	}
	            }
	            if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19:
			if (audioCache != null) {
				audioCache.deleteFile(getCurrentFileUrl());
        	} else {
            	Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
        	}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Handles the toolbar items. Stop, download, cancel, rewind and delete follow the same rules
	 * as their context menu counterparts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.preferences:
    		startActivity(new Intent(this, PodcastPreferences.class));
    		return true;
	    case R.id.stop:
	    	if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", 
	    				null,
	    				getApplicationContext(),
	    				AudioService.class);
				startService(intent);
	    	}
	    	return true;
	    case R.id.download:
			if (audioCache != null) {
        		audioCache.download(getCurrentFileUrl(), false, false);
        	} else {
        		Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
				startService(intent);
        	}
			return true;
	    case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUrl());
	    	}
			return true;
	    case R.id.goto_current_track:
	    	if (playlist != null) {
	    		// The playlist's current index is the track the service is on; -1 means there is
	    		// none, and a message is shown instead.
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
	    case R.id.rewind:
	    	if (isPlaylistPlaying()) {
				audioService.seekTo(0);
	            if (audioCache != null && playlist != null) {
	            	AudioItem currentItem = playlist.getCurrentItem();
	            	if (currentItem != null) {
	            		audioCache.putInt(currentItem.uri, 0);
	            	}
	            }
	            if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
	    case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteFile(getCurrentFileUrl());
        	} else {
            	Intent intent = new Intent(
						"com.mivorio.dev245803.app709841.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
        	}
			return true;
    	case R.id.share:
    		// The shared text is the title, an optional parenthesised artist, album and date, then
    		// the URI. For example, title "Ep 5" with artist "Host" and a parsable date gives "Ep
    		// 5 (Host, <date>) <uri>"; with only an album it gives "Ep 5 (Album) <uri>". Without a
    		// playlist the activity title is used, and with a playlist but no item the content
    		// stays "".
    		String content = "";
			String listeningTo = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {					
					String title = audioItem.title;
					
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					
					boolean showArtist = (artist != null) && artist.length() > 0;
					boolean showAlbum = (album != null) && album.length() > 0;
					boolean showDate = (date != null) && date.length() > 0;
					
					if (showArtist || showAlbum || showDate) {
						title += " (";
						if (showArtist) {
							title += artist;
							if (showAlbum) {
								title += ", " + album;
							}
							if (showDate) {
								// The date is added only when DateParser returns a Date; an
								// unparsable date is left out of the text.
								Date itemDate = DateParser.parse(date);
								if (itemDate != null) {
									title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}					
							}
						} else if (showAlbum) {
							title += album;
							if (showDate) {
								Date itemDate = DateParser.parse(date);
								if (itemDate != null) {
									title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}					
							}								
						} else if (showDate) {
							Date itemDate = DateParser.parse(date);
							if (itemDate != null) {
								title += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					title += " ";
					content = title + audioItem.uri;
				}
			} else {
				content = listeningTo;
			}
    		
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, content));			        
			startActivity(intent);
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Reads the position from the seek bar, which holds either the service position or the one
	 * restored from the cache; it is 0 when the seek bar is missing.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	private boolean isCurrentFile(String fileUrl) {
		return (fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl());
	}
	
	/**
	 * True when the service holds this playlist and is on the shown track, whether playing, paused
	 * or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null)
				&& (playlist != null)
				&& playlist.matches(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Checks only that the service holds a matching playlist, whatever its track or state.
	 */
	private boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}
    
	/**
	 * Does nothing unless the shown track is loaded in the service. The cache entry is marked
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if ((audioService != null)
    			&& (playlist != null)
    			&& (playlist.matches(audioService.getPlaylist())
    					&& (audioService.currentTrackIndex == trackIndex))
    			) {
    		if (audioCache != null) {
        		audioCache.setType(getCurrentFileUrl(),
        				CacheState.PAUSED);
        	}
        	Intent intent = new Intent(
					"com.mivorio.dev245803.app709841.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class);
			startService(intent);
    	}
	}
	
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCache != null) {
			CacheState cacheState = audioCache.getType(fileUrl);
			return ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING));
		}
		return false;
	}
    
    /**
     * Starts the shown track. Local files and assets play directly. A remote item that is not a
     * live stream needs the cache: a downloaded copy plays directly, STREAM mode streams it, and
     * any other mode starts a download with autoplay when canStartDownload allows it. An item that
     * matches none of these branches is not started.
     */
    private void playTrack(PlayerType playerType) {
    	if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) {
    			// The service gets this playlist and player type before the PLAY intent, so the
    			// TRACK_INDEX extra refers to the right list.
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 2;
    			audioService.setUseCache(true);
    		}
    		
    		AudioItem item = playlist.getItem(trackIndex);
    		
    		if (item != null) {
    			if (item.isLocalFile() || item.isAsset()) {
		    		Intent intent = new Intent(
							"com.mivorio.dev245803.app709841.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					
			    	// Playback resumes from the seek bar position, and that position is also saved
			    	// in the cache under the item URI.
			    	int seekPosition = getSeekPosition();		    	
		            intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPosition);
		            if (audioCache != null) {
		            	audioCache.putInt(item.uri, seekPosition);
		            }
		            
		            setStatusFromState(CacheState.PLAYING);
		            startAndBindService(intent);
    			} else if (!item.isLiveStream() && item.isRemote()) {
    				if (audioCache != null) {
    					if (audioCache.isDownloaded(item.uri)) { // Uses local item
    						Intent intent = new Intent(
			    					"com.mivorio.dev245803.app709841.audio.action.PLAY",
			    					null,
			    					getApplicationContext(),
			    					AudioService.class);
	    					intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
					    	intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					    	
					    	int seekPosition = getSeekPosition();
			    			intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPosition);
			    			audioCache.putInt(item.uri, seekPosition);
			    			
	    					// The status reads STREAMING when the service is already streaming
	    					// this same file; otherwise it reads PLAYING for the local copy.
	    					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
		    					setStatusFromState(CacheState.STREAMING);
		    				} else {
		    					setStatusFromState(CacheState.PLAYING);
		    				}
			    			startAndBindService(intent);  					
	    				} else if (playerType == PlayerType.STREAM) {
	    					Intent intent = new Intent(
			    					"com.mivorio.dev245803.app709841.audio.action.PLAY",
			    					null,
			    					getApplicationContext(),
			    					AudioService.class);
	    					intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
					    	intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					    	
					    	int seekPosition = getSeekPosition();					    	
			            	intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPosition);
			            	audioCache.putInt(item.uri, seekPosition);
			            	
			            	// If the service already plays this file from its cache, the status
			            	// reads PLAYING instead of STREAMING.
			            	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
		            			setStatusFromState(CacheState.PLAYING);
			            	} else {
			            		setStatusFromState(CacheState.STREAMING);
			            	}
			            	startAndBindService(intent);
	    				} else if (canStartDownload(item.uri)) {	    					
				        	String fromUri = item.uri;
				        	if ((fromUri != null) && (fromUri.length() > 0)) {
				        		if (CachePrefs.isStorageAvailable()) {
					        		// The current position is saved before the download starts. A
					        		// false return from download means it could not be started,
					        		// and a message is shown.
					        		audioCache.putInt(item.uri, getSeekPosition());
					        		if (!audioCache.download(fromUri, false, true)) {
					        			Toast.makeText(
						        				Podcast28570_Episode.this, 
						        				R.string.error_unable_to_start_download, 
						        				Toast.LENGTH_LONG
				        				).show();
					        		}
				        		} else {
				        			Toast.makeText(
					        				Podcast28570_Episode.this, 
					        				R.string.error_external_storage_not_available, 
					        				Toast.LENGTH_LONG
			        				).show();
				        		}
				        	}
	    				}		    				
    				} else {
	    				Toast.makeText(
	    						this, 
	    						R.string.error_unable_to_access_cache, 
	    						Toast.LENGTH_LONG
	    				).show();
    				}
    			}
    		}
    	}
    }
	
	@Override
	public void onBackPressed () {
		finish();
		super.onBackPressed();
	}
	
    /**
     * Shows the details of the given track.
     * @param trackIndex
     */
    private void showTrack(int trackIndex) {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		
    		if (item != null) {
    			this.trackIndex = trackIndex;
        		final String title = item.title;
        		final String description = item.description;
        		final String mediaUri = item.uri;

        		final String dateString;
        		if ((item.date != null) && (item.date.length() > 0)) {
            		Date itemDate = DateParser.parse(item.date);
            		Date currentDate = new Date();
            		if (itemDate != null) {
            			// A parsable date is shown relative to now at minute resolution; an
            			// unparsable one is shown as the raw string, and a missing one hides the
            			// date view.
            			dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
            					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            		} else {
            			dateString = item.date;
            		}
            		
            	} else {
            		dateString = "";
            	}
    			
        		TextView titleText = (TextView)findViewById(R.id.title_text);    		
    			if (titleText != null) {
    				titleText.setText(title);
    			}
    			
    			final TextView trackText = (TextView)findViewById(R.id.track_text);
    			if ((this.trackIndex != -1) && (playlist != null)) {    				
        			// Track numbers are 1-based: index 0 in a 12-item playlist is formatted with 1
        			// and 12.
        			final String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
        			if (trackText != null) {
        				trackText.setText(trackString);
        				trackText.setVisibility(View.VISIBLE);
        			}
    			} else {    				
    				if (trackText != null) {
        				trackText.setVisibility(View.GONE);
    				}
    			}
    			final TextView dateText = (TextView)findViewById(R.id.date_text);
    			if ((dateString != null) && (dateString.length() > 0)) {    				
        			if (dateText != null) {
        				dateText.setText(dateString);
        				dateText.setVisibility(View.VISIBLE);
        			}
    			} else {    				
    				if (dateText != null) {
        				dateText.setVisibility(View.GONE);
    				}
    			}
    			
    			final TextView descriptionText = (TextView)findViewById(R.id.description_text);
    			if (descriptionText != null) {
    				if (description != null) {
    					descriptionText.setText(description);
    				} else {
    					descriptionText.setText(getString(R.string.no_description));
    				}
    			}
    			
    			final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    			final View artistLine = findViewById(R.id.artist_line);
    			final TextView artist = (TextView)findViewById(R.id.artist_text);
    			
    			final String artistName = "";
    			if (artistName.length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
    				if (artist != null) {
        				artist.setText(artistName);
        				artist.setVisibility(View.VISIBLE);
        			}
    			} else {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
    			}
            	
				updateCacheStatus(mediaUri); 
    			updateDownloadProgress(mediaUri);
    			
    			// The duration is treated as seconds, and the seek bar range is in milliseconds.
    			// For example, 90 gives a max of 90000, matching the millisecond positions used
    			// elsewhere.
    			if (item.duration > 0) {
    				setTotalTimeText(TimeFormatter.formatDuration(item.duration));
    				if (getSeekBar() != null) {
    					seekBar.setMax(item.duration * 1000);
    				}
    			}
    			
    			updateGoToTrackItem();
    			updateDownloadMenuItems();
    			// This mirrors the STATE_CHANGED handling in AudioServiceReceiver, so the screen
    			// shows the right state without waiting for a broadcast.
    			if (audioService != null) {
    				updatePlayPauseButtons(audioService.isPlaying());
    				PlaybackState playbackState = audioService.getPlaybackState();
    				if (playbackState == PlaybackState.Playing) {
    					refreshPlaybackUi();
    					startProgressBlink();
    					setStatusFromState(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
    				} else if (playbackState == PlaybackState.Paused) {
    					stopProgressBlink();
    					setStatusFromState(CacheState.PAUSED);
    				} else if (playbackState == PlaybackState.Stopped) {
    					resetProgress();
    					startProgressBlink();
    					setStatusFromState(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
    				} else if (playbackState == PlaybackState.Preparing) {
                    	startProgressBlink();
                    	if (playlist != null) {
                    		AudioItem playlistItem = playlist.getItem(this.trackIndex);
                            if (playlistItem != null && playlistItem.isRemote()) {
                            	if (audioCache == null || !audioCache.isDownloaded(playlistItem.uri)) {
                            		setStatusText(getString(R.string.buffering));
                            	}
                            }
                    	}
                    }
    			}
    			
    			String analyticsTitle = getActivityTitleForAnalytics();
    			String themeName = AppIdResolver.getAppName(this, themeId);
    			String analyticsEvent = String.format("Podcast (%s)", themeName);
    		}
    	}
    }
    
    /**
     * The service is always started as well as bound, so it keeps running after the activity
     * unbinds in onStop. If it is already bound, the UI is refreshed directly; otherwise
     * onServiceConnected refreshes it once the binding completes.
     */
    private void startAndBindService(Intent intent) {
    	startService(intent);
    	
        if (serviceBound) {
        	refreshPlaybackUi();
    	} else {
        	serviceBindRequested = true;
        	bindService(
        			intent,
        			audioConnection, 
        			Context.BIND_AUTO_CREATE
				);
    	}
    }
    
    /**
     * False without a bound cache. It is true for any state other than queued, downloading,
     * downloaded or playing, for example NONE, CANCELLED or PAUSED.
     */
    private boolean canStartDownload(String fileUrl) {
    	boolean result = false;
    	if (audioCache != null) {
    		CacheState cacheState = audioCache.getType(fileUrl);
	    	result = (cacheState != CacheState.QUEUED)
					&& (cacheState != CacheState.DOWNLOADING)
					&& (cacheState != CacheState.DOWNLOADED)
					&& (cacheState != CacheState.PLAYING);
    	}
    	return result;
    }
    
    /**
     * Changes only the items whose visibility differs from what it should be, and invalidates the
     * options menu once if any changed; invalidation re-runs onPrepareOptionsMenu. Without a cache
     * or playlist, all three items are hidden.
     */
    private void updateDownloadMenuItems() {
    	if ((audioCache != null) && (playlist != null)) {
	    	String uri = getCurrentFileUrl();
	    	AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteItem = (item != null) && (item.isRemote()) 
					&& !audioCache.isDownloaded(uri);
			
			boolean invalidate = false;
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = isRemoteItem && canStartDownload(uri);
				if (visible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					invalidate = true;
				}
			}

    		if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldShow = isRemoteItem && ((audioCache != null) 
						&& (audioCache.getType(uri) == CacheState.DOWNLOADING));
				if (visible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldShow = (item != null) && (item.isRemote()) && audioCache.isDownloaded(uri);
				if (visible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
			
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
    	} else {
    		boolean invalidate = false;
    		if ((downloadItem != null) && (downloadItem.isVisible())) {
    			downloadItem.setVisible(false);
    			invalidate = true;
			}
	    	if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
	    		cancelDownloadItem.setVisible(false);
	    		invalidate = true;
			}
	    	if ((deleteItem != null) && (deleteItem.isVisible())) {
	    		deleteItem.setVisible(false);
	    		invalidate = true;
			}
	    	if (invalidate) {
	    		supportInvalidateOptionsMenu();
	    	}
    	}
    }
 
    /**
     * Looks the seek bar up on first use and caches it until onStop clears it.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    private void stopProgressBlink() {
    	if (blinkHandler != null) {
    		blinkHandler.stop();
    	}
    }
    
    /**
     * Runs only when currentTimeText has already been looked up, which setCurrentTimeText does.
     * The time is made visible at once so the blink starts from a shown state.
     */
    private void startProgressBlink() {
    	if ((blinkHandler != null) && (currentTimeText != null)) {
    	
	    	blinkHandler.start();
			currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
    
    private void setCurrentTimeText(String value) {
    	if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
    	if (currentTimeText != null) {
    		currentTimeText.setText(value);
    	}
    }
    
    private void setStatusText(String value) {
    	if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		statusText.setText(value);
    	}
    }
    
    /**
     * STOPPED and READY clear the status text; every other state shows its label.
     */
    private void setStatusFromState(CacheState cacheState) {
    	if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		if ((cacheState != CacheState.STOPPED) && (cacheState != CacheState.READY)) {
    			statusText.setText(cacheState.getLabel(this));
    		} else {
    			statusText.setText("");
    		}
    	}
    }
    
    private void setTotalTimeText(String value) {
    	if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
    	if (totalTimeText != null) {
    		totalTimeText.setText(value);
    	}
    }
 
    /**
     * The item is shown when the service holds this playlist, a track is shown, and the playlist's
     * current index is another track. The menu is invalidated only when the visibility changes.
     */
    private void updateGoToTrackItem() {
    	if (goToTrackItem != null) {
    		boolean visible = goToTrackItem.isVisible();
    		boolean shouldShow = (audioService != null)
    				&& (trackIndex != -1)
    				&& isPlaylistPlaying()
    				&& ((playlist != null) && (playlist.getCurrentIndex() != trackIndex));
    		if (visible != shouldShow) {
    			goToTrackItem.setVisible(shouldShow);
    			supportInvalidateOptionsMenu();
    		}
    	}
    }
    
    /**
     * The buttons container takes whichever action is visible: pause while playing, play
     * otherwise. Exactly one of the two buttons is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	if ((playButton) == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
		if (buttonsView != null) {
    		buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    	}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {    	
		return getString(R.string.Podcast28570_activity_title);
	}
    
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * Sets the status from the cache's stored state for the file; it does nothing while the cache
	 * is unbound.
	 */
	private void updateCacheStatus(String filename) {
		if (audioCache != null) {
    		CacheState cacheState = audioCache.getType(filename);
    		setStatusFromState(cacheState);
		}
	}
    
    /**
     * Restores the saved playback position from the cache. A stored value of 0 or less leaves the
     * seek bar as it is.
     */
    private void updateDownloadProgress(String filename) {
    	if (audioCache != null) {
	    	int seekTo = audioCache.getInt(filename);
			if ((seekTo > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(seekTo);
				setCurrentTimeText(TimeFormatter.formatTime(seekTo));
    		}
	    }
    }
    
	private String getCurrentFileUrl() {
		// Returns "" without a playlist or an item at trackIndex. isCurrentFile and the receivers'
		// URI checks require a non-empty string, so "" never matches.
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) 
				? item.uri 
				: "";
	}
	
    /**
     * Always finds the seek bar again and does nothing without the service. If the service is
     * prepared on this track, the seek bar takes its duration and position and the progress
     * updater starts; otherwise the bar shows the cache's saved position, or 0.
     */
    private void refreshPlaybackUi() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if ((seekBar != null) && (audioService != null)) {
    		boolean playlistMatch = (playlist != null) && playlist.matches(audioService.getPlaylist());
			boolean trackMatches = (audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && playlistMatch && trackMatches) {        		
        		seekBar.setMax(audioService.getDuration());
        		
        		// Update seekBar position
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
	            	seekBar.postDelayed(progressUpdater, 1000);
				}
        	} else {
        		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
    			if ((audioCache != null) && (item != null)) {
	    			int seekTo = audioCache.getInt(item.uri);
	    			if (seekTo > 0) {
	    				seekBar.setProgress(seekTo);
	    				setCurrentTimeText(TimeFormatter.formatTime(seekTo));
	    			} else {
	    				seekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
	    			}
    			} else {
    				seekBar.setProgress(0);
    			}
        	}
			
        	// A drag by the user seeks the service only when this track is loaded. The new
        	// position is still saved to the cache, so a later play starts from it.
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int seekPosition = progress;
					
					if (fromUser && (audioService != null)) {
						boolean playlistMatches = (playlist != null) && playlist.matches(audioService.getPlaylist());
						boolean trackMatches = (audioService.currentTrackIndex == trackIndex);
						boolean canSeek = playlistMatches && trackMatches;
						if (canSeek) {
							audioService.seekTo(seekPosition);
						}
						
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
						
						if ((audioCache != null)) {
			    			audioCache.putInt(getCurrentFileUrl(), progress);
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
			
        	// The pause button is shown only when the service is playing this exact track.
        	boolean playing = audioService.isPlaying() && playlistMatch && trackMatches;
        	updatePlayPauseButtons(playing);
    	}
    }
    
    /**
     * Resets the seek bar and the time to 0:00 without touching the cache's saved position.
     */
    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
    	if (seekBar != null) {
        	seekBar.setProgress(0);
		}
    	setCurrentTimeText("0:00");
    }
    
    /**
     * When the playback service connects, this reconciles playlists. An empty service list, or one
     * that is not preparing, playing or paused, is replaced by this screen's list. A matching list
     * is adopted, so both sides share one instance and its current index. A busy list of another
     * playlist is left alone. Without a local playlist, the service's list is adopted only for
     * player type 2 when its owner matches this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName name, IBinder binder) {
			// The binder holds a reference whose get() may return null; in that case nothing is
			// set and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService != null) {
				serviceBound = true;
				refreshPlaybackUi();
				
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					boolean canReplace = (currentPlaylist == null) || (currentPlaylist.size() == 0);
					if (!canReplace) {
						if (playlist.matches(currentPlaylist)) {
							playlist = currentPlaylist;
						} else if ((currentPlaylist.playbackState != PlaybackState.Preparing)
								&& (currentPlaylist.playbackState != PlaybackState.Playing)
									&& (currentPlaylist.playbackState != PlaybackState.Paused)) {
							canReplace = true;
						}
					}
					if (canReplace) {
						audioService.setPlaylist(playlist);
		            	audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();

					if ((audioService != null)
							&& (playlist.getCurrentIndex() == trackIndex)) {
						// A paused service on the shown track stops the blink, so the paused time
						// stays visible.
						if (audioService.state == PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
								stopProgressBlink();
							}
						}
					}
				} else {
					Playlist currentPlaylist = audioService.getPlaylist();
					if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
						if (audioService.getPlayerType() == 2) {
							String className = Podcast28570_Episode.this.getClass().getName();
							// The class name must equal the stored owner class name or contain the
							// owner name, so another screen's playlist is not adopted.
							if (className.equals(currentPlaylist.ownerClassName) || className.contains(currentPlaylist.ownerName)) {
								playlist = currentPlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// Clears only the playback side; the cache connection is tracked on its own.
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
            audioService = null;
		}
	};
	
	/**
	 * When the cache service connects, it is asked for this screen's cache file, whose LOADED
	 * broadcast refreshes the menu. The status is then set and the saved position restored, but
	 * only if the shown track is not the one loaded in the player; in that case the player's
	 * position from refreshPlaybackUi wins.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// The flag is set even if get() returned null, so onStop still unbinds.
			cacheBound = true;
			if (audioCache != null) {        			
        		audioCache.requestCache("Podcast28570_cache.dat");
        		if (playlist != null) {
        			AudioItem item = playlist.getItem(trackIndex);
        			if (item != null) {
        				updateCacheStatus(item.uri);
        				
        				// Restore the saved position unless this track is the one loaded in the player
        				boolean isDifferentPlaylist = true;
        				if (audioService != null) {
    						Playlist currentPlaylist = audioService.getPlaylist();
    						isDifferentPlaylist = !playlist.matches(currentPlaylist)
    								|| (audioService.currentTrackIndex != trackIndex);
        				}
            			if (isDifferentPlaylist) {
            				updateDownloadProgress(item.uri);
    					}
        			}
        			updateDownloadMenuItems();
        		}
			}
		}

		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};
	
	/**
	 * Order matters: the playlist and track are loaded before binding, so the connection callbacks
	 * find them, and the receivers are registered before any broadcasts are expected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
        if (playlist == null) {
        	playlist = Podcast28570_PlaylistManager.getPlaylist();
        	playlist = Podcast28570_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
        	if (trackIndex != -1) {
        		showTrack(trackIndex);
        	} else {
	        	Intent intent = getIntent();
		    	if (intent != null) {
		    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    		if (trackIndex != -1) {    		
		    			showTrack(trackIndex);
		    		}
			    }
        	}
        }
		
		// The play mode is read on every start, so a preference change takes effect when the user
		// returns from the preferences screen.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // A bind is skipped while one is bound or pending; the START action with player type 2
        // only creates or attaches to the service.
        if ((!serviceBound) && (!serviceBindRequested)) {        	
        	serviceBindRequested = true;
        	Intent intent = new Intent(
					"com.mivorio.dev245803.app709841.audio.action.START", 
					null,
					getApplicationContext(),
					AudioService.class
				);
        	intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
        	bindService(
        			intent, 
        			audioConnection, 
        			Context.BIND_AUTO_CREATE);
        }
        if ((!cacheBound) && (!cacheBindRequested)) {
        	cacheBindRequested = true;
        	Intent intent = new Intent(
					"com.mivorio.dev245803.app709841.AudioCache.action.START", 
					null,
					getApplicationContext(),
					AudioCacheService.class
				);
        	bindService(
        			intent, 
        			cacheConnection, 
        			Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // it to null, so the next start registers it again.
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
    	
    	if (audioCacheReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
	    	filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
	    	filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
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
    	
    	// This does work only when audioService is already set; a fresh bind repeats it in
    	// onServiceConnected.
    	refreshPlaybackUi();
    	
	}
	
	/**
	 * Saves the cache file, either directly or through a SAVE_CACHE intent when the cache service
	 * is unbound. It then unbinds both services and clears their flags so onStart binds again, and
	 * unregisters the receivers. Bound or pending binds are both unbound, because bindService was
	 * already called in either case.
	 */
	@Override
	protected void onStop() {
	    super.onStop();
	    if (audioCache != null) {
    		audioCache.saveCache("Podcast28570_cache.dat");
    	} else {
    		Intent intent = new Intent(
					"com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28570_cache.dat");
			startService(intent);
    	}
	    
	    // Unbind from the service
        if (serviceBound || serviceBindRequested) {
        	unbindService(audioConnection);
        	serviceBound = false;
        	serviceBindRequested = false;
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
        if (fileDownloaderReceiver != null) {
	    	unregisterReceiver(fileDownloaderReceiver);
	    	fileDownloaderReceiver = null;
    	}
        if (audioCacheReceiver != null) {
	    	unregisterReceiver(audioCacheReceiver);
	    	audioCacheReceiver = null;
    	}
        
        seekBar = null;
        statusText = null;
    }
	
	/**
	 * The parent screen counts as reachable when the shared checker accepts this activity with the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * On a new intent, the shared playlist is reloaded and the requested track is shown; a missing
	 * TRACK_INDEX keeps the current track.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
		if (intent != null) {
	        setIntent(intent);
	        
	        Playlist playlist = Podcast28570_PlaylistManager.getPlaylist();
	        if (playlist != null) {
	        	this.playlist = playlist;
	        }

	        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        if (trackIndex != -1) {
	        	showTrack(trackIndex);
	        }
		}
    }
	
	/**
	 * The bundle key under which trackIndex survives recreation; onCreate reads it back.
	 */
	private static final String TRACK = "Track";
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putInt(TRACK, trackIndex);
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
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
