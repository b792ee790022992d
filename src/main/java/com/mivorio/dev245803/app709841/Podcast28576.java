/*
 * Shows a podcast's episodes from a Playlist in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers four broadcast receivers, and onStop saves, unbinds and unregisters, so service
 * callbacks and broadcasts reach the screen only while it is started. The playlist is either built
 * in onCreate from resource arrays or, when expandable, requested from
 * Podcast28576_PlaylistManager with LOAD or EXPAND intents; the result comes back as a broadcast
 * and through the manager's static current-playlist slot. Track-info dialogs are filled by
 * background tasks whose callbacks hold the activity weakly and post UI work to the handler.
 * Context-menu entries carry the action in their group id and the track position in their item id.
 */
package com.mivorio.dev245803.app709841;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Handles the transport buttons itself and receives row clicks and row context-menu requests from
 * PlaylistAdapter, which refreshList constructs with this activity as context and as both
 * listeners.
 */
public class Podcast28576 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static flag that gates the download and download-and-play entries (groups 11 and 12) in
	 * onCreateItemContextMenu; the other entries don't depend on it.
	 */
	private static boolean debugEnabled = false;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" argument.
	 */
	private static MivorioActivity.NavigationChecker helper = new MivorioActivity.NavigationChecker();
	
    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on these same values, so each must stay distinct.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int SHOW_GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * RecyclerView and its layout manager are created in onCreate; saveListState and refreshList
	 * use the layout manager to save and restore the first visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Captured in onCreateOptionsMenu only when the refresh entry is kept; null means
	 * showRefreshing has no menu item to put the spinner on.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshing runs before the menu exists, so onCreateOptionsMenu starts the
	 * spinner once the refresh item is found; saved in instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu entry is kept; onCreate sets it from whether the playlist
	 * is expandable, and instance state restores it.
	 */
	private boolean needRefresh;
    /**
     * When true, the next service connection or refreshList with a ready playlist and service
     * starts track 0; both clear it after acting, and onCreate clears it on every creation.
     */
    private boolean reloadPending;

    /**
     * Inflated in onCreateDialog for the track-info dialog and read again by onPrepareDialog and
     * onSaveInstanceState, which takes the description scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and instance state keeps it so the
     * fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Values shown by the track-info dialog; they are filled before showDialog and survive
     * recreation through the STATE_TRACK_INFO keys, so a reopened dialog shows the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; each key must be written
     * and read with the same type.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_SHOUTCAST_HTML = "LastBad7Html";

    /**
     * Saved and restored with the instance state; isHtmlChanged compares an item URI against it.
     * Declared volatile so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    
    /**
     * Key under which setRepeatMode stores the repeat mode's enum name in the shared preferences
     * file it opens.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    
	/**
	 * True when the track resources need expanding by the playlist manager; it selects manager
	 * loading over in-place building in onCreate, and onStop and onRestart act on the playlist
	 * only when it is set.
	 */
	private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills the views only
     * when it is set, and its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
	/**
	 * Current list shown by the adapter; it is replaced by the manager's playlist on LOADED and
	 * EXPANDED broadcasts and by the service's own instance when the two match.
	 */
	private Playlist playlist;
	
    /**
     * Cleared when the cache service disconnects.
     */
    private DataStore cacheData;
    
    /**
     * Latest cache-status task, kept so onStop can cancel it; startStatusTask stores each new task
     * here.
     */
    private PodcastStatusTask cacheTask;

	/**
	 * Reacts to AudioService broadcasts: a state change redraws every row, a position change moves
	 * the seek bar and time text, and an error message becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// Broadcasts are dropped unless the service is playing this activity's playlist, so
        	// playback of another list never moves this screen's controls or rows.
        	if (isServiceOnCurrentPlaylist()) {
        		if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
        			String state = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
        			int playerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
        			// Redrawing all rows lets each row pick up the new play, pause or stop state
        			// from the shared playlist.
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		} else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
        			// Position updates need the seek bar; with no seek bar the broadcast changes
        			// nothing.
        			if (seekBar != null) {
        				int pos = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
        				seekBar.setProgress(pos);
        				setTimeText(TimeFormatter.formatTime(pos));
        			}
        		} else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        			
        		} else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
        			
        		} else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
        			// A message-less error leaves the current status text as it is.
        			String msg = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
        			if (msg != null) {
        				setStatusText(msg);
        			}
        		}
        	}
        }
    }
    
    /**
     * Reacts to AudioCacheService broadcasts for any URI; unlike the audio receiver it doesn't
     * first check that the service is on this playlist, and it filters by URI where needed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	// A cache status change redraws every row so the download indicators follow the cache
        	// state.
        	if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
        	} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action)
        			|| "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		// The FROM_URI extra identifies the downloaded item; an empty or missing key is
        		// ignored.
        		String key = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
        		if (key != null && key.length() > 0) {
        			
        			// Stays -1 when there is no playlist or the URI belongs to no item here, so a
        			// download started from another list never plays on this screen.
        			int index = -1;
        			if (playlist != null) {
        				index = playlist.indexOfUri(key);
        			}
        			
        			// Only a download requested with AUTOPLAY true starts playback: the service
        			// takes this playlist with cache use on, a PLAY intent is sent for the item's
        			// index, and startAudioService binds if no bind exists or is pending.
        			if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false)) {
        				if (audioService != null) {
        					audioService.setPlaylist(playlist);
        					audioService.playerType = 2;
        					audioService.setUseCache(true);
        				}
	        			Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null,
	        					Podcast28576.this, AudioService.class);
	        			playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
	        			playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
	        			startService(playIntent);
	        			startAudioService();
        			}
        		}
        	} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
        		// The deletion toast appears only when the deleted URI is one of this playlist's
        		// items.
        		String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0) {
        			if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
        				Toast.makeText(Podcast28576.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        			}
        		}
        	} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
        		// Only the load of this activity's own cache file counts; once it is in, the
        		// status pass is rerun and rows are redrawn, while loads of other files by the
        		// shared service are ignored.
        		String fileName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
        		if (fileName != null && fileName.equals("Podcast28576_cache.dat")) {
        			startStatusTask();
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
        		}
        	} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
        		
        	} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
        		// Cache errors with text are shown as a long toast; empty messages are skipped.
        		String msg = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
        		if (msg != null && msg.length() > 0) {
        			Toast.makeText(Podcast28576.this, msg, Toast.LENGTH_LONG).show();
        		}
        	}
        }
    }

    /**
     * Applies playlists produced by Podcast28576_PlaylistManager; the manager hands the list over
     * through its static getCurrentPlaylist slot, not through the broadcast's extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	if ("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Computed before playlist is replaced, so it tells whether the service was idle
        		// (no playlist) or on the old list; a service with no playlist counts as on this
        		// list.
        		boolean onCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null
        				|| audioService.getPlaylist().matches(playlist)));
        		// Every loaded list gets repeat OFF and the shuffle mode from currentShuffleMode,
        		// whatever values it carried.
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        		
        		// A null slot means there is nothing to apply, and the broadcast leaves the screen
        		// unchanged.
        		Playlist pl = Podcast28576_PlaylistManager.getCurrentPlaylist();
        		if (pl != null) {
        			playlist = pl;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	// Syncing first copies the service's current index and playback state into the
                	// new list, so refreshList redraws rows with the right markers.
                	syncServicePlaylist(playlist);
                	
                	refreshList();
                	
                	// The loaded list is written back through the manager; the EXPANDED branch
                	// skips this because expandPlaylist already asks the manager to save after
                	// expanding.
                	savePlaylist();
                	
                	if (onCurrentPlaylist) {
                		audioService.setPlaylist(playlist);
                    	audioService.playerType = 2;
                	}

                	// Rebuilding the menu reruns onPrepareOptionsMenu so the go-to-current-track
                	// entry follows the new list.
                	supportInvalidateOptionsMenu();
        		}
        	} else if ("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// A load that yields no playlist falls back to building one from the track
        		// resources.
        		expandPlaylist();
        	} else if ("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same steps as the LOADED branch, without the save.
        		boolean onCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null
        				|| audioService.getPlaylist().matches(playlist)));
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        		
        		Playlist pl = Podcast28576_PlaylistManager.getCurrentPlaylist();
        		if (pl != null) {
        			playlist = pl;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	syncServicePlaylist(playlist);
                	
                	refreshList();
                	
                	if (onCurrentPlaylist) {
                		audioService.setPlaylist(playlist);
                    	audioService.playerType = 2;
                	}

                	supportInvalidateOptionsMenu();
        		}
        		// Stops the spinner started by expandPlaylist even when the slot held no playlist.
        		hideRefreshing();
        	} else if ("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		
        	} else if ("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// The extra holds a PlaylistStatus constant name; PlaylistStatus.valueOf throws
        		// IllegalArgumentException for any other text.
        		String statusText = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
        		if (statusText != null) {
        			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
        			switch (status) {
        			// Only a failed expansion changes the UI, by stopping the refresh spinner;
        			// other error statuses are ignored.
        			case ERROR_EXPANDING:
                		hideRefreshing();
                		break;
                	default:
                		break;
        			}
        		}
        	}
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	if ("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		
        	} else if ("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action)) {
        		
        	}
        }
    }
    
    /**
     * References and flags for the two bound services and the four receivers; onStart creates and
     * registers them and onStop releases them and resets the flags.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBinding marks a requested bind that hasn't connected yet and keeps startAudioService
	 * from binding twice; serviceBound turns true in onServiceConnected. onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
        	// The binder returns the service through its serviceRef; the code below checks
        	// audioService for null before using it.
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	serviceBound = true;
        	
        	if (playlist != null && audioService != null) {
            	Playlist serviceList = audioService.getPlaylist();
            	// An idle service, with no playlist or an empty one, takes this activity's
            	// playlist; otherwise the local list is swapped for the service's instance only
            	// when the two match, so index and state come from the playing copy.
            	if (serviceList == null || serviceList.size() == 0) {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            		audioService.setUseCache(true);
            	} else {
            		// Adopt the service's playlist when it matches the local one.
            		if (playlist.matches(serviceList)) {
                		// After adopting the service's instance the adapter must show that same
                		// object, otherwise rows would read a list the service no longer updates.
                		playlist = serviceList;
                		audioService.playerType = 2;
                		audioService.setUseCache(true);
                		
                		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(serviceList);
        				}
                	}
            	}
        		
        		// Run once the service is known so the status pass can mark the service's active
        		// track as playing, streaming or paused.
        		startStatusTask();
    			
    			// A pending reload starts the first track as soon as both the playlist and service
    			// exist, then clears the request so it runs once.
    			if (reloadPending) {
    				playTrack(0);
    				reloadPending = false;
    			}
            }
        	
        	// Rebuilding the menu lets onPrepareOptionsMenu show the go-to-current-track entry now
        	// that the service is available.
        	supportInvalidateOptionsMenu();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared here; onStop unbinds and resets both flags.
        	serviceBound = false;
        }
    };
	
    /**
     * Cache-service bind flags, used like serviceBound and serviceBinding: the requested flag
     * prevents a second bind while one is pending, and onStop unbinds when either is set.
     */
    private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        	audioCacheBound = true;
        	
        	// Asks the cache service for this activity's cache file; its LOADED broadcast for that
        	// file name makes the cache receiver rerun the status pass.
        	audioCacheService.requestCache("Podcast28576_cache.dat");
        	// Cache use is switched on only when the service is playing this playlist, so other
        	// lists keep their own setting.
        	if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
        		audioService.setUseCache(true);
        	}
        	
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			// The cache service doubles as the adapter's DataStore, so rows can show download
    			// and playback state per URI.
    			adapter.setDataStore(audioCacheService);
    		}
    		
    		// Rerun now that cache records are reachable; the status task does nothing without the
    		// cache service.
    		startStatusTask();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
        	// The adapter loses its DataStore so rows stop reading a service that is gone.
        	audioCacheBound = false;
        	cacheData = null;
        	
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataStore((DataStore) null);
			}
        }
    };
    
    /**
     * Clears the task and pending item first, since the fetch is over, then posts the dialog work
     * to the handler because info callbacks may arrive on a background thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    	currentInfoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					// Removing the progress dialog, not just dismissing it, makes the next
					// progress request build a fresh dialog.
					removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
					
		            // Identity check against ShoutcastInfo.empty(): only a real info object adds
		            // the station section. A non-empty song title goes after the item title and a
		            // blank line, e.g. "Episode 1" and "Live Set" become "Episode 1", two line
		            // separators, then "Live Set".
		            if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
		            	String newLine = System.getProperty("line.separator");

		            	if (shoutcastInfo.getSongTitle().length() > 0) {
			            	trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
		            	} else {
			            	trackInfoTitle = item.title;
		            	}
		            	
		            	// A non-zero status is reported as online. The summary lists
		            	// listeners, peak, maximum and bitrate, one per line.
		            	trackInfoShoutcast = 
		            		(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
		            			getString(R.string.metadata_status_offline)) + newLine +
		            		getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
		            				shoutcastInfo.uniqueListeners) + newLine +
		            		getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
		            		getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
		            		getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
	            	} else {
	                	// Without station info the dialog shows just the item title, and the empty
	                	// station text makes onPrepareDialog hide that section.
	                	trackInfoTitle = item.title;
	                	trackInfoShoutcast = "";
	                }
	                
	                // This path has no tag data, so artist, album and year are emptied and their
	                // sections hidden; a value left from an earlier item would otherwise show
	                // again.
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = item.description;
	                // A new dialog starts at the top; a saved non-zero offset is only used when
	                // the dialog is restored after recreation.
	                trackInfoScrollY = 0;
	                
	            	showingTrackInfo = true;
	            	// showDialog reuses the dialog that onCreateDialog built once for this id;
	            	// onPrepareDialog refills its views from the fields set above every time it is
	            	// shown.
	            	showDialog(SHOW_TRACK_INFO_DIALOG);
	            	
	            	isHtmlChanged(item.uri);
				}
			});
		}
    }
    
    /**
     * Turns the refresh menu item into the progress layout; if the menu hasn't been created yet,
     * it records the request in progressWhenReady instead.
     */
    private void showRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the progress view and any deferred request, so a later onCreateOptionsMenu won't
	 * start the spinner again.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
			
		progressWhenReady = false;
	}
	
	/**
	 * Stores the playlist in the manager's static slot and then sends SAVE with only the file
	 * name, so the list travels through that slot rather than the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.action.SAVE", null,
				this, Podcast28576_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28576_playlist.json");
		
		Podcast28576_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The max age goes to the manager as MAX_AGE_MILLISECS; onCreate passes one day (86,400,000
	 * ms) or 0, and onRestart passes one day. The outcome arrives as a LOADED or NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.action.LOAD", null,
				this, Podcast28576_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28576_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Puts an empty builder-made playlist with the folder, modes and item class into the manager's
	 * slot, then sends the four track resource arrays with SAVE_AFTER_EXPANDING true; the spinner
	 * runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast28576_PlaylistManager.class);
		
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.folder = "Podcast28576/podcast_playlist_709841_245803_28576";
		pb.expandMode = Playlist.ExpandMode.MANUAL;
		pb.shuffleMode = currentShuffleMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.itemClassName = "com.mivorio.dev245803.app709841.Podcast28576_Episode";
		Playlist pl = pb.build();
    	
		Podcast28576_PlaylistManager.setCurrentPlaylist(pl);
		
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28576_track_files);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28576_track_titles);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28576_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28576_track_types);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28576_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshing();
	}
	
	/**
	 * Creates the adapter on first use with the current playlist and cache service; later calls
	 * swap the playlist and, when bound, the DataStore, so rows and the adapter always point at
	 * the same list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
	        			this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28576));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setDataStore(audioCacheService);
					}
				}
			}
			
			// getPreferences(MODE_PRIVATE) is this activity's own preferences file; saveListState
			// writes listIndex there, and a missing entry scrolls to row 0.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
	                layoutManager.scrollToPosition(position);
				}
	        }
			
			// A pending reload starts track 0 when the service is stopped, or paused on another
			// list; a service paused on this list is left alone so the user can resume it.
			if (reloadPending && playlist != null && audioService != null) {
				boolean onCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
	        		playTrack(0);
        		} else if (audioService.isPaused() && !onCurrentPlaylist) {
        			playTrack(0);
        		}
    			reloadPending = false;
    		}
		}
	}
	
	/**
	 * Gives the shuffle mode applied to every playlist this activity builds or receives from the
	 * manager, and is read by the shuffle indicator.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Saves the first fully visible row plus the playlist's playback-state name and current index
	 * to the activity's preferences; it runs on every pause and before a refresh.
	 */
	private void saveListState() {
    	if (layoutManager != null) {
    		int itemCount = layoutManager.findFirstCompletelyVisibleItemPosition();
        	
        	// NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
        	// list; it is stored as 0 so the restore scroll stays in range.
        	if (itemCount == RecyclerView.NO_POSITION) {
        		itemCount = 0;
        	}
        	
        	final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	if (prefs != null) {
        		SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
        			editor.putInt("listIndex", itemCount);
        			if (playlist != null) {
        				editor.putString("playerState", playlist.playbackState.name());
        				editor.putInt("currentTrack", playlist.getCurrentIndex());
        			}
        			// commit writes synchronously, so the values are on disk before the activity
        			// goes further into the background.
        			editor.commit();
        		}
        	}
        }
	}
	
	/**
	 * Remembers which ringtone action and track are waiting, then explains the need; OK opens the
	 * system write-settings screen for this package, and onActivityResult continues from there
	 * using the remembered pair.
	 */
	private void requestSettingsPermission(int type, int resId) {
		pendingRequestType = type;
		pendingRequestId = resId;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app709841"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// A refusal, or any other button, clears the pending pair so a later
						// settings result can't act on a stale request.
						pendingRequestType = -1;
						pendingRequestId = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestId = -1;
				}
			}
		);
	}
	
	/**
	 * Stores the pending type and track first, because the rationale dialog and
	 * onRequestPermissionsResult both read them; the permission request code is the type itself
	 * (1, 2 or 3), so the result maps back to the ringtone kind.
	 */
	private void checkStoragePermission(int type, int resId) {
		pendingRequestType = type;
		pendingRequestId = resId;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast28576.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestId = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingRequestId = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						type);
			}
		} else {
			// Permission already granted: the ringtone is set at once and the pending pair is
			// cleared, so no result callback is expected.
			switch (type) {
			case REQUEST_RINGTONE_PERMISSIONS:
				setAsRingtone(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSIONS:
				setAsRingtone(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSIONS:
				setAsRingtone(pendingRequestId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			pendingRequestType = -1;
			pendingRequestId = -1;
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers dismissal by back or outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, 
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
        	.create()
        .show();
	}
	
	/**
	 * Settings.System.canWrite exists from API 23; before that, writing system settings needs no
	 * runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Builds "podcast_event": "Podcast" lower-cased to "podcast" plus "_event".
	 */
	private static String analyticsEventName() {
    	String name = "Podcast".toLowerCase() + "_event";
    	return name;
    }
	
	/**
	 * Applies the mode to the service and the playlist, then saves its enum name under
	 * REPEAT_MODE_KEY; a null or empty message, as the menu items pass, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE_KEY, repeatMode.name());
				ed.commit();
			}
		}
		
		if (message != null && message.length() > 0 && 
			message != null && message.length() > 0) {
			
			// A single Toast is reused so quick repeated taps replace the text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * True for a non-null value that differs from lastBadHtml; a null value gives false. For
	 * example, with lastBadHtml null any non-null URI gives true.
	 */
	private boolean isHtmlChanged(String currentHtml) {
		if (currentHtml != null && !currentHtml.equals(lastBadHtml)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Binds with the START action and PLAYER_TYPE 2 instead of starting the service;
	 * BIND_AUTO_CREATE creates the service if needed, and the two flags stop a second bind while
	 * one is active or pending.
	 */
	private void startAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
	}
    
    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, and looks the view up
     * again when the cached reference was cleared by onStop or playTrack.
     */
    private void setStatusText(String msg) {
    	statusText = msg;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(msg);
    	}
    }
    
    /**
     * Looks the time view up lazily, like setStatusText, so a cleared or not-yet-found view
     * reference is refreshed before use.
     */
    private void setTimeText(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }
    
    /**
     * True only with a service, a playlist, and the service's playlist matching this one;
     * AudioServiceReceiver and the prev and next buttons rely on it.
     */
    private boolean isServiceOnCurrentPlaylist() {
    	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * False without the cache service or with a null or empty URI; otherwise the URI is resolved
     * to its cache path and the file is checked on disk.
     */
    private boolean isCachedFileExists(String fromUri) {
    	return audioCacheService != null && fromUri != null && fromUri.length() > 0
    			&& new File(audioCacheService.resolvePath(fromUri)).exists();
    }
    
    /**
     * Each call starts a new status task and keeps only the newest in cacheTask, which is the one
     * onStop cancels.
     */
    private void startStatusTask() {
    	cacheTask = new PodcastStatusTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
    }
    
    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * and playback state when the service already plays an equivalent list.
     */
    private void syncServicePlaylist(Playlist pl) {
    	// A service list that is a different object and not isSameAs the given list ends the
    	// method early, leaving the service untouched.
    	if (audioService != null && pl != null) {
    		Playlist serviceList = audioService.getPlaylist();
    		if (serviceList != null) {
    			Playlist.prepare();
    			if (serviceList != pl) {
    				if (!serviceList.isSameAs(pl)) {
    					return;
    				}
    				// The service's index is kept when it points at the service's current item;
    				// otherwise that item is looked up in the new list, first by indexOf and then
    				// by URI, giving -1 when not found. For example, a service item whose URI sits
    				// at position 3 sets index 3.
    				int index = serviceList.getCurrentIndex();
    				
    				if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
    					AudioItem serviceItem = audioService.getCurrentItem();
    					
    					if (serviceItem != null) {
    						index = pl.indexOf(serviceItem);
    						if (index == -1) {
    							index = pl.indexOfUri(serviceItem.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				// An index of -1 or one out of range leaves the new list's current index
    				// unchanged.
    				if (pl.isValidIndex(index)) {
    					pl.setCurrentIndex(index);
    				}
    			}
    			// Copied for both an identical and an equivalent list, so row markers show the
    			// service's real playback state.
    			pl.playbackState = audioService.getPlaybackState();
    		}
    		// Every call with a service and a non-null list that gets past the check above ends
    		// with the service holding this list, including when it had none.
    		audioService.setPlaylist(pl);
    		audioService.playerType = 2;
    	}
    }
    
    /**
     * Moves the playlist's current index, then asks the service to play that track from its stored
     * position; with no adapter item or no service only the index moves.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item;
    	if (adapter != null) {
    		item = (AudioItem) adapter.getItem(index);
    	} else {
    		item = null;
    	}
    	
    	if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setUseCache(true);
    		// The play action and target class come from the service instance, so the intent
    		// reaches the same service that is bound.
    		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
    		if (audioCacheService != null) {
    			// The cache store keeps a per-URI playback position; only non-negative values are
    			// sent as SEEK_TO, so playback resumes where it stopped, and rewinding stores 0.
    			int seekPosition = audioCacheService.getInt(item.uri);
    			if (seekPosition >= 0) {
    				playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPosition);
    			}
    		}
    		startService(playIntent);
    		// Clearing the cached title view makes setStatusText look it up again.
    		trackTitleView = null;
    		// Binds here too when not bound, so playback started before a connection still links
    		// the service to this screen.
    		if (!serviceBound) {
    			serviceBinding = true;
    			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
    		}
    	}
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for TYPE_RINGTONE a device with a phone radio; only then is SetRingtoneService started with
     * the item, folder and type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem item;
    			if (playlist.isValidIndex(index)) {
    				item = playlist.getItem(index);
    			} else {
    				item = null;
    			}
    			
    			if (item != null) {
    				if (item.trackType.isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
    							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    				} else {
    					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    					// noPhone is false when no TelephonyManager is available, so the ringtone
    					// request then goes ahead.
    					boolean noPhone = telephonyManager != null
    							&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    					if (noPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					} else {
    						Intent intent = new Intent(this, SetRingtoneService.class);
    						intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", item);
    						intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    						intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    						startService(intent);
    					}
    				}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
    				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	String name;
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		name = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		name = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		name = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return name;
    }

    /**
     * Gate the set-as-ringtone, notification and alarm context actions (groups 1 to 3); with these
     * false the actions do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Visibility state for blinkTask; it flips after each run, so runs alternate visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; used to move
     * dialog updates off task callback threads.
     */
    private final Handler handler = new Handler();
    /**
     * Types 1 to 3 double as runtime-permission request codes in checkStoragePermission and
     * onRequestPermissionsResult; 50 marks the return from the write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_ALARM_PERMISSIONS = 3;
	private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The ringtone kind and track position waiting for a permission result; -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestId = -1;
	/**
	 * shareEnabled gates the share context entry and its action (group 4); shareVisible decides
	 * whether the toolbar share item is kept.
	 */
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by setRepeatMode and reused for every repeat message.
	 */
	private Toast toast = null;
    
    /**
     * -1 until onCreate resolves it; it is passed to AppIdResolver.getAppName when share text
     * falls back to the app name.
     */
    int swatchColor = -1;
    
    /**
     * Last status text, kept for instance state; the view references are looked up lazily and
     * cleared in onStop.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    
    /**
     * Creates the share text for an audio item: its title, followed by the available
     * artist, album and date in parentheses, and the item's URI.
     * 
     * @param audioItem The audio item to describe.
     * @return The share text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
    	// With title "Ep 1", artist "Ann", no album or date and URI "u", the text becomes "Ep 1
    	// (Ann) u" before being wrapped; no title but a URI gives just the URI, and neither gives
    	// an empty string.
    	String nowPlaying = "";
    	
    	if (audioItem != null) {
    		if (audioItem.title != null && audioItem.title.length() > 0) {
    			nowPlaying = audioItem.title;
    			
    			// Whenever at least one metadata field is present, include a parenthetical
    			// comment with all available fields, in this order: Artist, Album, Date.
    			
    			boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
    			boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
    			boolean hasYear = (audioItem.date != null && audioItem.date.length() > 0);
    			if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += audioItem.artist;
						if (hasAlbum) {
							nowPlaying += ", " + audioItem.album;
						}
						if (hasYear) {
							// The date field is parsed with DateParser and shown with an
							// abbreviated month, in the system's date style.
							Date date = DateParser.parse(audioItem.date);
		    				String dateStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							nowPlaying += ", " + dateStr;
						}
					} else if (hasAlbum) {
						nowPlaying += audioItem.album;
						if (hasYear) {
							Date date = DateParser.parse(audioItem.date);
		    				String dateStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							nowPlaying += ", " + dateStr;
						}
					} else if (hasYear) {
						Date date = DateParser.parse(audioItem.date);
	    				String dateStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						nowPlaying += dateStr;
					}
					nowPlaying += ")";
    			}
    			
    			// This branch only runs with a non-empty title, so one space always separates the
    			// text from the URI.
    			if (nowPlaying.length() > 0) {
    				nowPlaying += " ";
    			}
    			nowPlaying += audioItem.uri;
    		} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
    			nowPlaying = audioItem.uri;
    		}
    	}
    	
    	// The listening_to string format wraps the text, so the returned value carries that text
    	// around whatever was built above.
    	nowPlaying = getString(R.string.listening_to, nowPlaying);
    	
    	return nowPlaying;
    }
    
    /**
     * Each run shows the service's position on the seek bar and time text; -1 is treated as no
     * position and shows "0:00". It re-posts itself every 1000 ms only while the service is
     * playing, so it stops after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
		 @Override
		 public void run() {
			 if (audioService != null) {
				 if (seekBar != null) {
	    			 int pos = audioService.getPosition();
	    			 if (pos != -1) {
	    				 seekBar.setProgress(pos);
	    				 setTimeText(TimeFormatter.formatTime(pos));
	    			 } else {
	    				 seekBar.setProgress(pos);
	    				 setTimeText("0:00");
	    			 }
	    			 
	    			 if (audioService.isPlaying()) {
	    				 seekBar.postDelayed(progressUpdater, 1000);
	    			 }
	    		 }
			 }
		 }
	 };
	 
	 /**
	  * Each run flips the time text between visible and invisible, giving a blink when the handler
	  * runs it repeatedly.
	  */
	 private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
		@Override 
		public void run() {
			if (timeCurrentView != null) {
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
	  * The framework calls this once per id until removeDialog drops it; the info dialog inflates
	  * trackInfoView here, and OK or cancel clears showingTrackInfo so the dialog isn't restored
	  * after recreation.
	  */
	 @Override @SuppressWarnings("incomplete-switch")
	 protected Dialog onCreateDialog(int id) {
		 switch (id) {
		 case SHOW_TRACK_INFO_DIALOG:

			 trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			 
			 return new android.support.v7.app.AlertDialog.Builder(this)
	         .setCancelable(true)
			 .setView(trackInfoView)
			 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					 showingTrackInfo = false;
				 }})
			 .setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 showingTrackInfo = false;
				 }})
			.create();

		 case SHOW_GETTING_TRACK_INFO_DIALOG:
			 ProgressDialog progressDlg = new ProgressDialog(this);
			 progressDlg.setMessage(getString(R.string.getting_track_info));
			 progressDlg.setIndeterminate(true);
			 // Cancelling the progress dialog cancels the running fetch and forgets the item, so a
			 // late result can't open the info dialog.
			 progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 if (currentInfoTask != null) {
						 currentInfoTask.cancel(true);
						 currentInfoTask = null;
						 pendingItem = null;
						 // Removed instead of dismissed, so the next showDialog builds a new
						 // progress dialog and onPrepareDialog starts a new fetch.
						 removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
					 }
				 }});
			 
			 return progressDlg;
		 }
		 
		 return super.onCreateDialog(id);
	 }

	 /**
	  * Runs before every showing of a managed dialog. For the info dialog, each section (artist,
	  * album, year, station, description) shows its heading, divider and text only when its text
	  * is non-empty, otherwise all three are GONE.
	  */
	 @Override
	 protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case SHOW_TRACK_INFO_DIALOG:
			 if (showingTrackInfo && trackInfoView != null) {
				 TextView tv = null;
				 
				 tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				 if (tv != null) {
					 if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						 tv.setText(trackInfoTitle);
					 } else {
						 // An empty or null title shows the track_has_no_title string instead of a
						 // blank line.
						 tv.setText(getString(R.string.track_has_no_title));
					 }
				 }
				 
				 View artistHead = null;
				 View artistLine = null;
				 artistHead = trackInfoView.findViewById(R.id.artist_heading);
				 artistLine = trackInfoView.findViewById(R.id.artist_line);
				 tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				 if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					 if (artistHead != null) {artistHead.setVisibility(View.VISIBLE);}
					 if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
					 if (tv != null) {
						 tv.setText(trackInfoArtist);
						 tv.setVisibility(View.VISIBLE);
					 }
				 } else {
					 if (artistHead != null) {artistHead.setVisibility(View.GONE);}
					 if (artistLine != null) {artistLine.setVisibility(View.GONE);}
					 if (tv != null) {tv.setVisibility(View.GONE);}
				 }
				 
				 View albumHead = null;
				 View albumLine = null;
				 albumHead = trackInfoView.findViewById(R.id.album_heading);
				 albumLine = trackInfoView.findViewById(R.id.album_line);
				 tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				 if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					 if (albumHead != null) {albumHead.setVisibility(View.VISIBLE);}
					 if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
					 if (tv != null) {
						 tv.setText(trackInfoAlbum);
						 tv.setVisibility(View.VISIBLE);
					 }
				 } else {
					 if (albumHead != null) {albumHead.setVisibility(View.GONE);}
					 if (albumLine != null) {albumLine.setVisibility(View.GONE);}
					 if (tv != null) {tv.setVisibility(View.GONE);}
				 }
				 
				 View yearHead = null;
				 View yearLine = null;
				 yearHead = trackInfoView.findViewById(R.id.year_heading);
				 yearLine = trackInfoView.findViewById(R.id.year_line);
				 tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				 if (trackInfoYear != null && trackInfoYear.length() > 0) {
					 if (yearHead != null) {yearHead.setVisibility(View.VISIBLE);}
					 if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
					 if (tv != null) {
						 tv.setText(trackInfoYear);
						 tv.setVisibility(View.VISIBLE);
					 }
				 } else {
					 if (yearHead != null) {yearHead.setVisibility(View.GONE);}
					 if (yearLine != null) {yearLine.setVisibility(View.GONE);}
					 if (tv != null) {tv.setVisibility(View.GONE);}
				 }
				 
				 View infoHead = null;
				 View infoLine = null;
				 infoHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				 infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				 tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				 if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					 if (infoHead != null) {infoHead.setVisibility(View.VISIBLE);}
					 if (infoLine != null) {infoLine.setVisibility(View.VISIBLE);}
					 if (tv != null) {
						 tv.setText(trackInfoShoutcast);
						 tv.setVisibility(View.VISIBLE);
					 }
				 } else {
					 if (infoHead != null) {infoHead.setVisibility(View.GONE);}
					 if (infoLine != null) {infoLine.setVisibility(View.GONE);}
					 if (tv != null) {tv.setVisibility(View.GONE);}
				 }
				 
				 View descriptionHead = null;
				 descriptionHead = trackInfoView.findViewById(R.id.description_heading);
				 final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				 final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				 if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					 if (descriptionHead != null) {descriptionHead.setVisibility(View.VISIBLE);}
					 if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
					 if (descriptionText != null) {
						 descriptionText.setText(trackInfoDescription);
						 descriptionText.setVisibility(View.VISIBLE);
						 
						 // Restore the scroll position once the text has been laid out.
						 final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						 if (scrollview != null) {
							 scrollview.post(new Runnable() {
								 @Override public void run() {
					                scrollview.scrollTo(0, trackInfoScrollY);
							 	}
							 });
						 }
					 }
				 } else {
					 if (descriptionHead != null) {descriptionHead.setVisibility(View.GONE);}
					 if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
					 if (descriptionText != null) {descriptionText.setVisibility(View.GONE);}
				 }
			 }
			 break;
		// Starting the fetch here means every showing of the progress dialog, including one
		// restored after recreation with a saved pendingItem, begins its own fetch.
		case SHOW_GETTING_TRACK_INFO_DIALOG:
			 AudioItem item = pendingItem;
			 if (item != null) {
				 // Live streams fetch station info remotely only when isHtmlChanged accepts the
				 // URI; otherwise the dialog opens straight away with empty station info.
				 if (item.trackType.isLiveStream()) {
					 if (isHtmlChanged(item.uri)) {
						 pendingItem = item;
						 TrackLoadCallback jl = new TrackLoadCallback(this, item);
						 RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(jl);
						 currentInfoTask = remoteTask;
						 remoteTask.execute(new String[] { item.uri });
					 } else {
						 showTrackInfo(item, ShoutcastInfo.empty());
					 }
				 } else {
					 // Tag data comes from the packaged asset through MetadataTask, or from the
					 // URI through FileTrackInfoTask; both report to TrackInfoLoadedCallback.
					 pendingItem = item;
					 TrackInfoLoadedCallback jl = new TrackInfoLoadedCallback(this, item);
					 if (item.isAsset()) {
						 MetadataTask metadataTask = new MetadataTask(jl);
						 currentInfoTask = metadataTask;
						 
						 try {
							 String filename = item.uri;
							 String folder = playlist.folder;
							 
							 // Asset paths are relative to the playlist folder.
							 if (folder != null && !"".equals(folder)) {
								 // For example, folder "podcasts" and URI "ep1.mp3" open
								 // "podcasts/ep1.mp3"; a null or empty folder leaves the URI as
								 // the asset path.
								 filename = folder + "/" + filename;
							 }
							 // AssetManager.openFd throws IOException when the asset is missing or
							 // can't be opened as a file descriptor.
							 metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						 } catch (IOException ioe) {
							 ioe.printStackTrace();
							 currentInfoTask = null;
							 pendingItem = null;
							 if (handler != null) {
								 // Posted rather than called, so the info dialog opens after
								 // onPrepareDialog returns, showing the item without tags.
								 handler.post(new TrackInfoFallbackRunnable(this, item));
							 }
						 }
					 } else {
						 FileTrackInfoTask fileTask = new FileTrackInfoTask(jl);
						 currentInfoTask = fileTask;
						 fileTask.execute(new String[] { item.uri });
					 }
				 }
			 } else {
				 if (handler != null) {
					 // With no pending item, the posted runnable only clears currentInfoTask.
					 handler.post(new TrackInfoErrorRunnable(this));
				 }
			 }
			 break;
		 }
	 }
 	
    /**
     * Hook from the base activity that supplies this screen's layout.
     */
    @Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Title and type that the base activity uses for analytics.
	 */
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28576_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Sets up the list, restores dialog and status state, then either waits for a running manager,
	 * asks it to load, or builds the playlist from resources directly.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast28576_activity_title);
        
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
    	layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved only once per instance, since -1 marks an unresolved value.
		if (swatchColor == -1) {
			swatchColor = AppIdResolver.resolve(this);
		}
		
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int and is widened
		// to long when passed to loadPlaylist.
		long expiryMilliseconds = 24 * 60 * 60 * 1000;
		boolean trackInfoPending;
		
		// Restore any saved instance state and text statuses.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_SHOUTCAST_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// True when a fetch or an open info dialog was saved, which makes the load below pass
			// a max age of 0 instead of a day.
			trackInfoPending = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			// Restored text goes straight back into the title view through setStatusText.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			
			progressWhenReady =  savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		reloadPending = false;
		
		if (Podcast28576_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is already working; wait for its broadcasts.
			if (savedInstanceState == null) {
				// On a fresh start both flags come from the resources; after recreation the saved
				// values are kept. Only an expansion, not a plain load, shows the spinner.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28576_track_types, R.array.Podcast28576_track_files);
			}
			if (Podcast28576_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Podcast28576_track_types, R.array.Podcast28576_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Expandable playlists come from the manager; the answer arrives as a LOADED or
				// NOT_LOADED broadcast, and NOT_LOADED falls back to expanding.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? expiryMilliseconds : 0);
			} else {
				// Build the playlist directly from the track resources.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.folder = "Podcast28576/podcast_playlist_709841_245803_28576";
				pb = pb.addTracks(this, R.array.Podcast28576_track_files, R.array.Podcast28576_track_titles,
						R.array.Podcast28576_track_descriptions, R.array.Podcast28576_track_types);
				pb.expandMode = Playlist.ExpandMode.MANUAL;
				pb.shuffleMode = currentShuffleMode();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				pb.itemClassName = "com.mivorio.dev245803.app709841.Podcast28576_Episode";
				playlist = pb.build();
				
				// Non-expandable playlists are complete right away, so the adapter is created now.
				refreshList();
			}
		}
        
		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stored in rotationIndex; it stays -1 when there is no default display.
			rotationIndex = display.getRotation();
		}
    }
    
    /**
     * Keeps the share item only when shareVisible is set and the refresh item only when
     * needRefresh is set; the refresh item is captured so a deferred spinner request can start
     * now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		
        	}
        	if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		item.setIcon(R.drawable.ic_share_black_24dp);
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefresh) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	
        	if (progressWhenReady) {
        		showRefreshing();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        // The base activity adds its own entries using the inflater, menu and true flag.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        
        return result;
    }
    
    /**
     * Cancels any track-info fetch and drops the pending item and service reference as the
     * activity goes away.
     */
    @Override protected void onDestroy() {
    	super.onDestroy();
    	if (currentInfoTask != null) {
    		currentInfoTask.cancel(true);
    		currentInfoTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    }
    
    /**
     * handled starts true, and entries that set it false, like the shuffle entries, fall through
     * to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch (item.getItemId()) {
        case R.id.preferences:
        	startActivity(new Intent(this, PodcastPreferences.class));
        	break;
        case R.id.share:
        	{
	        	String nowPlaying = "";
				
				// An active service supplies the share text unless it equals the no_track
				// placeholder, then the current item's URI is appended; without an active service
				// the playlist's current item is used, and the app name is the last fallback.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppIdResolver.getAppName(this, swatchColor));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
        	}
			break;
        case R.id.stop:
        	if (audioService != null) {
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
        	break;
        case R.id.refresh:
        	// The list position is saved before expanding so refreshList can scroll back to it
        	// when the expanded list arrives.
        	saveListState();
        	expandPlaylist();
        	analyticsEventName();
        	getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// The repeat entries pass no message, so no toast appears, and they count as
				// handled only when a playlist exists.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
        case R.id.goto_current_track:
           	{
        		if (playlist != null && audioService != null) {
                	boolean onCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                	int cachedIndex = playlist.getCurrentIndex();
                	
            		// The episode screen opens only for the track the service is playing from this
            		// list; the playlist goes through the manager's static slot and CLEAR_TOP
            		// reuses an existing episode screen.
            		if (onCurrentPlaylist && cachedIndex != -1) {
            			Intent intent = new Intent(this, Podcast28576_Episode.class);
            			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			intent.putExtra("TRACK_INDEX", cachedIndex);
            			Podcast28576_PlaylistManager.setCurrentPlaylist(playlist);
            			startActivity(intent);
            		} else {
            			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            			.show();
            		}
        		} else {
        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
        			.show();
        		}
        		break;
           	}
        default:
        	handled = false;
        }
        
        // Short-circuits, so the base class sees only entries not handled here.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * The go-to-current-track entry is visible only when the service plays this list and a current
     * index exists; each supportInvalidateOptionsMenu call reruns this check.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean onCurrentPlaylist = false;
    	int cachedIndex = -1;
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null) {
    		if (playlist != null && audioService != null) {
        		onCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            	cachedIndex = playlist.getCurrentIndex();
    			item.setVisible(onCurrentPlaylist && cachedIndex != -1);
        	} else {
        		item.setVisible(false);
        	}
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Item ids are track positions and group ids are actions, as set in onCreateItemContextMenu: 1
     * to 3 ringtone kinds, 4 share, 6 track info, 11 and 12 download, 13 cancel, 14 and 15 play,
     * 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
    	boolean consumed = false;
		boolean reloadView = false;
    	
        int index = item.getItemId();
        
        if (index != -1) {
        	int groupId = item.getGroupId();
        	Intent shareIntent = null;
        	
        	switch (groupId) {
        	case 1:
        		// The write-settings grant is checked before storage; when it is missing, the flow
        		// resumes in onActivityResult after the settings screen.
        		if (ringtoneAllowed) {
        			if (canWriteSettings()) {
        				checkStoragePermission(REQUEST_RINGTONE_PERMISSIONS, index);
        			} else {
        				requestSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, index);
        			}
        		}
        		break;
        	case 2:
        		if (notificationAllowed) {
        			if (canWriteSettings()) {
        				checkStoragePermission(REQUEST_NOTIFICATION_PERMISSIONS, index);
        			} else {
        				requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, index);
        			}
        		}
        		break;
        	case 3:
        		if (alarmAllowed) {
        			if (canWriteSettings()) {
        				checkStoragePermission(REQUEST_ALARM_PERMISSIONS, index);
        			} else {
        				requestSettingsPermission(REQUEST_ALARM_PERMISSIONS, index);
        			}
        		}
        		break;
        	case 4:
        		if (shareEnabled) {
        			if (playlist != null) {
	        			AudioItem item1 = playlist.getItem(index);
	        			if (item1 != null) {
	        				String nowPlaying = buildNowPlayingText(item1);
	        				if (nowPlaying.length() == 0) {
	        					nowPlaying = getString(R.string.listening_to, AppIdResolver.getAppName(this, swatchColor));
	        				}
	        				
	        				shareIntent = new Intent(Intent.ACTION_SEND);
	        				shareIntent.setType("text/plain");
	        				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	        			} else {
	        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
	                			.show();
	        			}
        			} else {
        				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                		.show();
        			}
        			if (shareIntent != null) {
        				startActivity(shareIntent);
        			}
        		}
        		break;
        	case 6:
        		if (playlist != null) {
	        		AudioItem item2 = playlist.getItem(index);
	        		
	        		if (item2 != null) {
	        			item2.trackType.isLiveStream();
	        			// Showing the progress dialog makes onPrepareDialog start the fetch for
	        			// this item.
	        			pendingItem = item2;
	        			showDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
	        		}
        		}
        		break;
        	case 11:
        		if (playlist != null) {
        			AudioItem downloadItem = playlist.getItem(index);
        			if (downloadItem != null && downloadItem.isRemote() && !downloadItem.trackType.isLiveStream()) {
        				if (audioCacheService != null) {
        					// When the cache service isn't bound, the request goes out as a
        					// DOWNLOAD intent with AUTOPLAY true, and the resulting DOWNLOADED
        					// broadcast starts playback in AudioCacheServiceReceiver.
        					audioCacheService.download(downloadItem.uri, false, true);
        				} else {
        					Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
        							null, getApplicationContext(), AudioCacheService.class);
        					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", downloadItem.uri);
        					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
        					startService(downloadIntent);
        				}
        				analyticsEventName();
        				getActivityTitleForAnalytics();
        			}
        		}
        		break;
        	case 12:
        		if (playlist != null) {
        			AudioItem downloadItem = playlist.getItem(index);
        			if (downloadItem != null && downloadItem.isRemote() && !downloadItem.trackType.isLiveStream()) {
        				if (audioCacheService != null) {
        					// Plain download: the unbound path sends AUTOPLAY false, so the
        					// finished download doesn't start playback.
        					audioCacheService.download(downloadItem.uri, false, false);
        				} else {
        					Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
        							null, getApplicationContext(), AudioCacheService.class);
        					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", downloadItem.uri);
        					downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
        					startService(downloadIntent);
        				}
        			}
        		}
        		break;
        	case 13:
        		if (playlist != null && audioCacheService != null) {
        			AudioItem cancelItem = playlist.getItem(index);
        			if (cancelItem != null) {
        				// Needs the bound cache service; without it the cancel request is dropped.
        				audioCacheService.cancelDownload(cancelItem.uri);
        			}
        		}
        		break;
        	case 14:
        		// Stream and play entries both go through playTrack, which resumes from the stored
        		// position.
        		playTrack(index);
        		analyticsEventName();
        		getActivityTitleForAnalytics();
        		break;
        	case 15:
        		playTrack(index);
        		analyticsEventName();
        		getActivityTitleForAnalytics();
        		break;
        	case 16:
        		if (audioService != null && playlist != null) {
            		// Pause and stop apply only to the track the service is playing from this
            		// list.
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            			audioService.playerType = 2;
            			audioService.setUseCache(true);
            	        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            		}
        		}
        		break;
        	case 17:
    	       	if (audioService != null && playlist != null) {
    	       		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
    	       			audioService.playerType = 2;
    	       			audioService.setUseCache(true);
    	       			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    	       		}
    	       	}
        		break;
        	case 18:
        		if (audioService != null && playlist != null) {
        			boolean rewound;
	        		// The current track is seeked to 0 and its stored position reset; any other
	        		// track only has its stored position reset, so a later playTrack sends SEEK_TO
	        		// 0. Rows are redrawn when either happened.
	        		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	        			audioService.playerType = 2;
	        			audioService.setUseCache(true);
	        			audioService.seekTo(0);
	        			if (audioCacheService != null) {
	        				audioCacheService.putInt(playlist.getUri(index), 0);
	        			}
	        			rewound = true;
	        		} else if (audioCacheService != null) {
	        			audioCacheService.putInt(playlist.getUri(index), 0);
	        			rewound = true;
	        		} else {
	        			rewound = false;
	        		}
	        		if (rewound) {
	        			reloadView = true;
	        		}
        		}
        		break;
        	case 19:
        		if (playlist != null) {
        			AudioItem deleteItem = playlist.getItem(index);
        			if (deleteItem != null) {
        				if (audioCacheService != null) {
        					// Deleting through the service or a DELETE intent both lead to a
        					// DELETED broadcast, which shows a toast when the URI is in this list.
        					audioCacheService.deleteFile(deleteItem.uri);
        				} else {
        					Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE",
        							null, getApplicationContext(), AudioCacheService.class);
        					deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", deleteItem.uri);
        					startService(deleteIntent);
        				}
        			}
        		}
        		break;
        	default:
        		// Unknown groups go to the base class, and its result is returned.
        		return super.onContextItemSelected(item);
        	}
        	
        	if (reloadView) {
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
        	}
        	// Every group handled here counts as consumed, even when a gating flag or missing
        	// service stopped the action.
        	consumed = true;
        } else {
        	consumed = super.onContextItemSelected(item);
        }
    	
    	return consumed;
    }
    
    /**
     * pendingItem is stored only during a fetch, so onCreate reads null otherwise; the scroll
     * offset is read from the live view only while the info dialog is open, and with no stored
     * value onCreate reads 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		
    	if (pendingItem != null) {
    		outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
    	}
    	
    	outState.putString(STATE_SHOUTCAST_HTML, lastBadHtml);
    	
    	outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollview = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollview != null) {
        		trackInfoScrollY = scrollview.getScrollY();
        		outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        	}
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override protected void onUserLeaveHint() {
	}
	
	/**
	 * Returning from the write-settings screen: the grant is checked again instead of trusting the
	 * result code; if granted and a request is pending, the storage check follows, otherwise the
	 * pending pair is cleared.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestId != -1) {
					checkStoragePermission(pendingRequestType, pendingRequestId);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestId = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request codes equal the ringtone types; grantResults can be empty when the request is
	 * interrupted, which counts as a denial. The pending pair is cleared afterwards in every case.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestType = -1;
		pendingRequestId = -1;
	}

	/**
	 * For expandable playlists, the manager's saved status picks the next step: EXPANDED expands
	 * again, SAVED loads with a one-day max age, and any other status does nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast28576_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Parent reachability is decided by the shared helper.
	 */
	@Override protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public void onBackPressed() {
    	super.onBackPressed();
	}
	

	/**
	 * Negative positions are ignored; otherwise the episode screen opens at the tapped index, with
	 * the launch run through AdLoader and an ActivityLaunchAction.
	 */
	@Override public final void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(Podcast28576.this, Podcast28576_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			
			// Save the playlist in static memory so the next activity
	        // has access to the current playlist.
			Podcast28576_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.load(this, new ActivityLaunchAction(this, intent));
		}
	}
	
	/**
	 * Adds entries with group = action and id = position for onContextItemSelected to decode; only
	 * valid positions get entries, and without the cache service just the header and share entry
	 * appear.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		boolean onCurrentTrack = true;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCacheService != null) {
				// First branch: remote items not stored locally and not yet downloaded get
				// download, cancel and stream entries; every other item gets the play, pause and
				// stop entries of the second branch.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
					if (debugEnabled) {
						CacheItem.CacheState state;
						// Download is offered only in debug mode and when the cache state isn't
						// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also
						// left out while STREAMING.
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getType(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					
					// Cancel appears only while the item is actually downloading.
					if (audioCacheService != null && audioCacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					
					CacheItem.CacheState streamState;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getType(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					
					// onCurrentTrack stays true only when the service plays this list and the row
					// is its current index.
					if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						onCurrentTrack = false;
					}
					if (onCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears for the current track while playing or paused, and rewind when
					// the service position is past 0; for other tracks rewind appears when a
					// stored position above 0 exists.
					if (onCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						onCurrentTrack = false;
					}
					// This branch reads playlist.playbackState, which syncServicePlaylist copies
					// from the service: play is offered unless this track is the current one and
					// Playing, pause when Playing or Preparing, stop unless Stopped.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!onCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (onCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items the cache reports as downloaded.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Saves the list position on every pause so refreshList can restore it.
	 */
	@Override protected void onPause() {
    	super.onPause();
		
    	saveListState();
    	configChanging = false;
	}

	/**
	 * Binds both services and registers each receiver only when its field is null; onStop
	 * unregisters them and nulls the fields, which lets the next onStart register again.
	 */
	@Override protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		startAudioService();
		
		// The requested flag blocks a second bind before the first connects.
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START",
				null, this, AudioCacheService.class);
			bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
			statusFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, statusFilter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, statusFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
			statusFilter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, statusFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusFilter.addAction("com.mivorio.dev245803.app709841.Podcast28576.PlaylistManager.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, statusFilter);
			}
		}
	}
	
	/**
	 * -1 means no color was found, and the previous toolbarColor is kept.
	 */
	@Override protected void onToolbarSwatchReady(int color, int swatchIndex) {
		if (color != -1) {
			toolbarColor = color;
		}
	}
	
	/**
	 * Marks that the activity is being retained across a configuration change.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * status task, unbinds both services, detaches the adapter's DataStore, unregisters receivers,
	 * and drops cached views and the spinner.
	 */
	@Override protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Podcast28576_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// A pending bind is unbound too, so a connection arriving after stop can't attach the
		// service.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setDataStore((DataStore)null);
		}
		
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
		}
		
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		hideRefreshing();
	}
	
	@Override protected void onResume() {
		super.onResume();
    }
    
    private int sentinelA = 0xdfffffff;
    /**
     * -1 until onCreate reads the display rotation; toolbarColor is set by onToolbarSwatchReady.
     */
    private int rotationIndex = -1;
    private int toolbarColor;
    private int sentinelB = 0xdfffffff;
    
    /**
     * Transport buttons: play, pause and stop go straight to the service; prev and next go to the
     * service only when it plays this list, otherwise they move the local playlist cursor and
     * redraw the rows.
     */
    @Override public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, 
							Podcast28576.this, audioService.getClass());
					// Playback starts at the playlist's current index, or 0 when there is no
					// playlist.
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					 startService(new Intent(audioService.getPauseAction(), null, Podcast28576.this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast28576.this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isServiceOnCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, Podcast28576.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isServiceOnCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Podcast28576.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				String shuffleText = "";
				
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					shuffleText = getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					shuffleText = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. The starting mode
				// is the playlist's current mode, or OFF when there is no playlist.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
    
    /**
     * Holds the activity weakly so a runnable still waiting in the queue doesn't keep a destroyed
     * activity alive; when it runs, it opens the info dialog with no station data.
     */
    private static final class TrackInfoFallbackRunnable implements Runnable {
    	private final WeakReference<Podcast28576> owner;
    	private final AudioItem pendingItem;
    	
    	TrackInfoFallbackRunnable(Podcast28576 activity, AudioItem item) {
			owner = new WeakReference<Podcast28576>(activity);
			pendingItem = item;
		}
		
    	@Override public void run() {
    		Podcast28576 theOwner = owner.get();
			if (theOwner != null) {
				theOwner.showTrackInfo(pendingItem, ShoutcastInfo.empty());
			}
    	}
    }
    
    /**
     * Clears the activity's current task when there was no item to fetch; does nothing once the
     * activity is gone.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {
    	private final WeakReference<Podcast28576> owner;
    	
    	TrackInfoErrorRunnable(Podcast28576 activity) {
			owner = new WeakReference<Podcast28576>(activity);
		}
		
    	@Override public void run() {
    		Podcast28576 theOwner = owner.get();
			if (theOwner != null) {
				theOwner.currentInfoTask = null;
			}
    	}
    }
    
    /**
     * Receives tag data for files and assets; the dialog title comes from the item, not from the
     * tag title, and the fields are set and the dialog shown on the handler's thread.
     */
    private static final class TrackInfoLoadedCallback implements TrackInfoWatcher {
    	private final WeakReference<Podcast28576> owner;
    	private final AudioItem newItem;
    	
    	TrackInfoLoadedCallback(Podcast28576 activity, AudioItem item) {
			owner = new WeakReference<Podcast28576>(activity);
			newItem = item;
		}
		
    	@Override public void onTrackInfoAvailable(final String title, final String artist, final String album, final String year, ShoutcastInfo info) {
			final Podcast28576 theOwner = owner.get();

			if (theOwner != null) {
	            if (theOwner.handler != null) {
					theOwner.handler.post(new Runnable() {
						@Override public void run() {
				            theOwner.removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
            	
				        	theOwner.trackInfoTitle = newItem.title;
				        	theOwner.trackInfoArtist = artist;
				        	theOwner.trackInfoAlbum = album;
				        	theOwner.trackInfoYear = year;
				        	theOwner.trackInfoDescription = newItem.description;
                            theOwner.trackInfoShoutcast = "";
                            theOwner.trackInfoScrollY = 0;
                            
                            theOwner.showingTrackInfo = true;
                        	theOwner.showDialog(SHOW_TRACK_INFO_DIALOG);
						}
					});
	            }
				
				// These run on the callback's thread right away, before the posted runnable, so
				// the fetch counts as finished at once.
				theOwner.currentInfoTask = null;
				theOwner.pendingItem = null;
			}
		}
    }
    
    /**
     * Holds both the activity and the item weakly; if either is gone the station result is
     * dropped, and otherwise showTrackInfo does its own posting to the handler.
     */
    private static class TrackLoadCallback implements TrackInfoWatcher {
    	private final WeakReference<Podcast28576> owner;
    	private WeakReference<AudioItem> pendingItem;
    	
    	TrackLoadCallback(Podcast28576 activity, AudioItem item) {
			owner = new WeakReference<Podcast28576>(activity);
			pendingItem = new WeakReference<AudioItem>(item);
		}
		
    	@Override public void onTrackInfoAvailable(String title, String artist, String album, String year, final ShoutcastInfo newInfo) {
			final Podcast28576 theOwner = owner.get();
			final AudioItem item = pendingItem.get();
            if (theOwner != null && item != null) {
            	theOwner.showTrackInfo(item, newInfo);
			}
		}
    }
    
    /**
     * Inner task that reconciles cache records with playback off the main thread: it clears stale
     * downloaded flags, queues auto-downloads, resets leftover PLAYING or STREAMING states to
     * STOPPED, and marks the service's active track; it stops early once cancelled.
     */
    private final class PodcastStatusTask extends AsyncTask {
		public PodcastStatusTask() {}

		@Override protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			
			if (playlist != null && audioCacheService != null) {
				boolean fullPathCache = CachePrefs.isAutoDelete();
				boolean autoDownload = CachePrefs.isAutoDownload();
				AudioItem item = null;
				String fromUri = null;
				
				if (audioService != null) {
					boolean onCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service is on another list, serviceItem is AudioItem.empty(), which
					// is compared against every item with isSameAs.
					AudioItem serviceItem = (onCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						item = playlist.getItem(i);
						if (item != null) {
							fromUri = item.uri;
							boolean activeTrack = item.isSameAs(serviceItem);
							
							if (audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								
								// The downloaded flag is kept only when isAutoDelete is on and the
								// cached file exists; in every other case it is set false.
								if (cacheItem.downloaded && !(fullPathCache && isCachedFileExists(fromUri))) {
									audioCacheService.putBoolean(fromUri, false);
									modified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued remote non-live items are
								// downloaded without autoplay.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
			            				audioCacheService.download(item.uri, false, false);
			            			}
				            	} else if (state == CacheItem.CacheState.PLAYING ||
				            		state == CacheItem.CacheState.STREAMING) 
				            	{
				            		// A PLAYING or STREAMING record that isn't the service's
				            		// active track on this list is reset to STOPPED.
				            		if (!onCurrentPlaylist || !activeTrack) {
					            		audioCacheService.setType(fromUri, CacheItem.CacheState.STOPPED);
					            		modified = true;
					            	}
				            	}
							}
							
							// The active track's record follows the service: STREAMING or PLAYING
							// while playing depending on isStreaming, PAUSED while paused, and
							// otherwise unchanged.
							if (onCurrentPlaylist && activeTrack) {
								if (audioService.isPlaying()) {
			            			if (audioService.isStreaming()) {
			            				audioCacheService.setType(fromUri, CacheItem.CacheState.STREAMING);
			            				modified = true;
			            			} else {
			            				audioCacheService.setType(fromUri, CacheItem.CacheState.PLAYING);
			            				modified = true;
			            			}
			            		} else if (audioService.isPaused()) {
			            			audioCacheService.setType(fromUri, CacheItem.CacheState.PAUSED);
			            			modified = true;
			            		} 
			            	}
						}
					}
				} else {
					// Without the service only the downloaded-flag check runs.
					int count1 = playlist.size();
					for (int i = 0; i < count1 && !isCancelled(); i++) {
						item = playlist.getItem(i);
						if (item != null) {
							fromUri = item.uri;
							
							if (audioCacheService.contains(fromUri) && audioCacheService.getItem(fromUri).downloaded
									&& !(fullPathCache && isCachedFileExists(fromUri))) {
								audioCacheService.putBoolean(fromUri, false);
								modified = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
			}
			
			// The modified flag is boxed for onPostExecute, which unboxes it on the main thread.
			return new Boolean(modified);
		}
		
		@Override protected final void onCancelled() {}
		
		/**
		 * Redraws the rows only when the task wasn't cancelled and changed at least one cache
		 * record.
		 */
		@Override protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
			
			if (!isCancelled() && modified.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
