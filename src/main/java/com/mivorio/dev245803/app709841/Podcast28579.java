/*
 * Shows the episode list in a RecyclerView and drives playback, downloading and per-row actions
 * through two bound services, AudioService and AudioCacheService, plus the playlist manager
 * service, which answers by broadcast. onCreate either asks the manager to load or expand the
 * playlist from resource arrays or builds it directly, and PlaylistManagerReceiver later installs
 * the manager's result into the playlist field, the adapter and the audio service. onStart binds
 * both services and registers four receivers, and onStop cancels the cache sync task, unbinds and
 * unregisters them, so those pairs must stay balanced. The fields playlist, audioService and
 * cacheService are read by receivers, CacheSyncTask and menu handlers, and each reader null-checks
 * them because the services connect asynchronously. Permission flows park the requested action in
 * pendingPermissionType and pendingItemIndex until a result callback consumes or clears them.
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

public class Podcast28579 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Returned by isDetailActivity; with false this activity reports itself as a list screen
	 * rather than a detail screen.
	 */
	protected static final boolean sDetailActivity = false;
	/**
	 * Context-menu group ids: onCreateItemContextMenu adds entries with the action as group id and
	 * the row position as item id, and onContextItemSelected switches on the group and reads the
	 * row back from the item id. The three ringtone ids also serve as permission request codes in
	 * setRingtoneWithPermission, which lets onRequestPermissionsResult map the answer back to a
	 * ringtone type.
	 */
	private static final int IDM_SET_RINGTONE = 1;
	private static final int IDM_SET_NOTIFICATION_SOUND = 2;
	private static final int IDM_SET_ALARM_SOUND = 3;
	private static final int IDM_SHARE = 4;
	private static final int IDM_TRACK_INFO = 6;
	private static final int IDM_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int IDM_CACHE_DOWNLOAD = 12;
	private static final int IDM_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int IDM_CACHE_STREAM = 14;
	private static final int IDM_PLAY = 15;
	private static final int IDM_PAUSE = 16;
	private static final int IDM_STOP = 17;
	private static final int IDM_REWIND = 18;
	private static final int IDM_CACHE_DELETE = 19;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
	 * a separate namespace from the menu group ids, so sharing the value 2 with a menu id is
	 * harmless.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it. It does not collide with the ringtone request codes 1 to 3
	 * used for runtime permissions.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50; 
	/**
	 * File name handed to the playlist manager for load, expand and save requests.
	 */
	static final String sPlaylistFileName = "Podcast28579_playlist.json";
	/**
	 * Cache file requested from AudioCacheService on connect; the LOADED broadcast is acted on
	 * only when it carries this exact name.
	 */
	public static final String sCacheFileName = "Podcast28579_cache.dat";
	/**
	 * Stored as the playlist folder; the same folder later prefixes asset paths when reading track
	 * metadata and is passed to SetRingtoneService.
	 */
	private static final String sPlaylistPrefsName = "Podcast28579/podcast_playlist_709841_245803_28579";
	private static final Playlist.ExpandMode sPlaylistExpandMode = Playlist.ExpandMode.MANUAL;
	private static String sItemClassName = "com.mivorio.dev245803.app709841.Podcast28579_Episode";
	/**
	 * Gates the Download and Download-and-play context-menu entries; while false, remote items
	 * offer only the stream, cancel and playback entries.
	 */
	private static boolean offlineCacheEnabled = false;

   	/**
   	 * Created during field initialisation, so it posts to the thread that constructs the activity;
   	 * track-info callbacks use it to remove and show dialogs on that thread.
   	 */
   	private final Handler handler = new Handler();
   	/**
   	 * When true, the next audio-service connection or adapter refresh starts playback at index 0,
   	 * then clears the flag; onCreate resets it to false.
   	 */
   	private boolean refreshPending;
   	/**
   	 * Set in onRetainCustomNonConfigurationInstance, which runs only during a configuration
   	 * change, and cleared again in onPause.
   	 */
   	private boolean retainingInstance;
   	protected RecyclerView recyclerView;
   	protected LinearLayoutManager layoutManager;
   	private MenuItem refreshMenuItem;
   	/**
   	 * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
   	 * replays it, and it is saved in the instance state so a recreated activity still shows the
   	 * spinner.
   	 */
   	private boolean progressStartPending;
   	/**
   	 * Decides whether onCreateOptionsMenu keeps the refresh item; set true whenever the playlist
   	 * is expandable from resources.
   	 */
   	private boolean needRefreshAction;
   	private Playlist playlist;
   	int themeColor = -1;
   	/**
   	 * Item whose details the progress dialog is fetching; it is saved as a parcelable so a
   	 * recreated activity knows a fetch was under way and avoids the cached-playlist age limit.
   	 */
   	AudioItem pendingTrackItem;
   	TrackInfoTask trackInfoTask;
   	/**
   	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by a
   	 * post in onPrepareDialog once the description has been laid out.
   	 */
   	int trackInfoScrollY;
   	/**
   	 * Last fetched track details shown by DIALOG_TRACK_INFO; all six are saved and restored so the
   	 * dialog can be rebuilt after recreation.
   	 */
   	String trackInfoTitle;
   	String trackInfoAlbum;
   	String trackInfoArtist;
   	String trackInfoYear;
   	String trackInfoShoutcast;
   	String trackInfoDescription;
   	/**
   	 * Compared against a live stream's uri by isDifferentFromLastHtml; when equal, the remote
   	 * fetch is skipped and an empty result is shown at once. It is kept across recreation under
   	 * the key LastBad7Html.
   	 */
   	volatile String lastBadHtml;
   	/**
   	 * True from the moment the track-info dialog is shown until it is dismissed or cancelled;
   	 * onCreate uses it to pick a zero cache age when reloading the playlist.
   	 */
   	boolean showingTrackInfo;
   	/**
   	 * Whether the track arrays need expansion by the manager; it decides between the manager round
   	 * trip and building the playlist directly, and whether onStop and onRestart talk to the
   	 * manager.
   	 */
   	private boolean playlistExpandable;
   	/**
   	 * Action and row parked while a permission or settings screen is pending; -1 in either means
   	 * nothing pending, and every exit path of the permission flows resets both to -1.
   	 */
   	private int pendingPermissionType = -1;
   	private int pendingItemIndex = -1;
   	private String statusText;
   	/**
   	 * Shared by all instances because it is static; isParentReachable asks it whether the parent
   	 * screen can be navigated to.
   	 */
   	private static MivorioActivity.NavigationChecker parentHelper = new MivorioActivity.NavigationChecker();
   	private View trackInfoView;
	private TextView trackTitleView;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private Toast toast = null;
	private int lastProgressPosition = -536870913; 
	private int lastBufferPosition = -536870913; 
	/**
	 * audioBindRequested is set before bindService returns, so repeated onStart or play calls do
	 * not bind twice while the connection is still pending; onStop unbinds when either flag is set
	 * because a binding exists as soon as bindService was called, even before onServiceConnected.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private DataStore cacheData;
	private CacheSyncTask cacheTask;
	/**
	 * Same two-flag scheme as the audio binding, for AudioCacheService.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Each flag must be true for its ringtone, notification or alarm action to run in
	 * onContextItemSelected; with false the matching group id is ignored.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean shareContextEnabled = false;
	private boolean shareActionEnabled = false;
	/**
	 * Non-null exactly while registered: onStart creates and registers each only when it is null,
	 * and onStop unregisters and nulls it, so no receiver is registered twice.
	 */
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean blinkVisible = false;
	private int displayRotation = -1;
	
	/**
	 * Alternates the current-time label between visible and invisible: the flag is applied and
	 * then flipped, so starting from false the first run hides the label, the second shows it, and
	 * so on.
	 */
	private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reads the playback position from the service and writes it to the seek bar and time label,
	 * then reposts itself one second later while audio is playing, so the chain ends by itself
	 * once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					
					// A position of -1 means the service has none; the bar still receives -1,
					// which ProgressBar clamps to its minimum, and the label resets to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// Keep updating while playback is running
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Background pass that reconciles the cache service's records with files on disk and with the
	 * audio service's live state, returning Boolean true when any record changed so onPostExecute
	 * can redraw the list. startCacheSync launches it, and onStop cancels the current one.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {			
		}
		
		@Override
		protected Object doInBackground(Object... paramArrayOfParams) {
			// Do the following:
			// - Mark cached files that are missing as not downloaded
			// - Sync download status of saved cached files on start
			
			boolean anythingChanged;
			
       		// Without both a playlist and a bound cache service there is nothing to reconcile, so
       		// the pass reports no change.
       		if (playlist == null || cacheService == null) {
       			if (playlist != null) {
       				AudioCacheService service = cacheService;
       			}
       			
       			anythingChanged = false;
       		} else {
    			// Both preferences are read once per pass and applied to every row.
    			boolean autoDelete = CachePrefs.isAutoDelete();
    			boolean autoDownload = CachePrefs.isAutoDownload();
    			
    			// With the audio service available the pass also tracks which row is current;
    			// without it only the missing-file check runs.
    			if (audioService != null) {
    				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
    				AudioItem currentItem;
    				
    				// Here isPlaying means the service holds this playlist, not that audio is
    				// running; otherwise an empty item is used so that no row matches as current.
    				if (isPlaying) {
    					currentItem = audioService.getCurrentItem();
    				} else {
    					currentItem = AudioItem.empty();
    				}

    				int count = playlist.size();
    				anythingChanged = false;
    				
    				// Cancellation is checked before each row, so an interrupted pass leaves the
    				// rows it already processed updated and the rest untouched.
    				for (int i = 0; i < count && !isCancelled(); i++) {
    					AudioItem item = playlist.getItem(i);
    					
    					if (item == null) {
    						continue;
    					}
    					
    					String fileName = item.uri;
    					boolean isCurrentTrack = item.isSameAs(currentItem);
    					
    					if (cacheService.contains(fileName)) {
    						CacheItem cacheItem = cacheService.getItem(fileName);
    						
							// Check for the case where the user has deleted our file
    						if (cacheItem.downloaded && !(autoDelete && cachedFileExists(fileName))) {
       	    					cacheService.putBoolean(fileName, false);
       	    					anythingChanged = true;
    	    	    		}									

    						// Queued remote, non-live items are handed to the cache service when
    						// auto-download is on, with the same arguments the plain Download menu
    						// entry uses; otherwise a row still marked PLAYING or STREAMING that
    						// is no longer the service's current track is set back to STOPPED.
    						CacheItem.CacheState currentState = cacheItem.state;
    					
    						if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.trackType.isLiveStream()) {
									cacheService.download(item.uri, false, false);
								}
							} else if ((currentState == CacheItem.CacheState.PLAYING
									|| currentState == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !isCurrentTrack)) {
    							// Reset the state of items that are no longer being played
   								cacheService.setType(fileName, CacheItem.CacheState.STOPPED);
   								anythingChanged = true;
    						}
    					}

						// The current row's state follows the service: STREAMING or PLAYING while
						// audio runs, depending on isStreaming, and PAUSED when paused; a current
						// row that is neither keeps the state it already had.
						if (isPlaying && isCurrentTrack) {
    						if (audioService.isPlaying()) {
    		   					if (audioService.isStreaming()) {
        							cacheService.setType(fileName, CacheItem.CacheState.STREAMING);
        							anythingChanged = true;
   		   						} else {
        							cacheService.setType(fileName, CacheItem.CacheState.PLAYING);
        							anythingChanged = true;
   		   						}
   		   					} else if (audioService.isPaused()) {
    		   					cacheService.setType(fileName, CacheItem.CacheState.PAUSED);
    		   					anythingChanged = true;
    		   				}
				   		}
    				}
 				} else {
    				// Without an audio service the current track is unknown, so only the
    				// deleted-file check is applied to each row.
    				int count = playlist.size();
    				anythingChanged = false;
    				
        			for (int i = 0; i < count && !isCancelled(); i++) {
    					AudioItem item = playlist.getItem(i);
    					
    					if (item == null) {
    						continue;
    					}
    					
    					String fileName2 = item.uri;
    					
    					// Check for the case where the user has deleted our file
    					if (cacheService.contains(fileName2) && cacheService.getItem(fileName2).downloaded
    							&& !(autoDelete && cachedFileExists(fileName2))) {
 	       					cacheService.putBoolean(fileName2, false);
	       					anythingChanged = true;
						}
    				}
    			}
       		}
       		
       		return new Boolean(anythingChanged);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
	    protected void onPostExecute(Object syncResult) {
			Boolean b = (Boolean)syncResult;
			
			// The list is redrawn only when the pass reported a change, which avoids a full rebind
			// after a pass that found nothing to update.
			if (isCancelled() == false && b.booleanValue() == true && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
	     }
	}

	/**
	 * Builds share text of the form title (artist, album, date) uri inside the listening_to
	 * string; for example, title Ep 1 with artist Ann and no album gives Ep 1 (Ann, formatted
	 * date) followed by the uri. An item without a title yields just its uri, and a null item
	 * yields an empty text that is still wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text;
		String string;
				
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				
				// The parenthesis is added only when at least one of artist, album and date is
				// present; the details are joined with commas in that order.
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					
					if (hasArtist) {
						details += artist;
						
						if (hasAlbum) {
							details += (", " + album);
						}
						
						if (hasDate) {
							// Dates are parsed by DateParser and rendered with an abbreviated
							// month name, in the device locale through DateUtils.
							details += (", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
						}
					} else if (hasAlbum) {
						details += album;
						
						if (hasDate) {
							details += (", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
						}
					} else if (hasDate) {
						details += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
					
					title = details + ")";
				}
				
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String fileName = item.uri;
				
				if (fileName != null && fileName.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		
		// The formatted string resource supplies the surrounding wording; the caller receives the
		// complete sentence.
		string = getString(R.string.listening_to, text);

		return string;
	}

	/**
	 * Parks the request first so the dialog and permission callbacks, which run later, can find
	 * it. Without storage permission it either shows a rationale dialog or requests the permission
	 * directly, using the ringtone id as request code; with permission already granted it
	 * dispatches to setAsRingtone immediately and clears the parked values.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int menuItemIndex) {
		pendingPermissionType = ringtoneType;
		pendingItemIndex = menuItemIndex;

    	if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	            	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				
				showPermissionDialog(msg,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					   	switch (which){
				        case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
				        case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionType still holds the ringtone id stored on entry,
							// so onRequestPermissionsResult receives the same id as its request
							// code.
							ActivityCompat.requestPermissions(Podcast28579.this,
							        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							        pendingPermissionType);
					    	break;
						default:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
				    	}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed; request the permission
			    ActivityCompat.requestPermissions(this,
			            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			            ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
	    	// Translates the menu id into the RingtoneManager type that SetRingtoneService
	    	// expects.
	    	case IDM_SET_RINGTONE:
	    		setAsRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
	    	case IDM_SET_NOTIFICATION_SOUND:
	    		setAsRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
	    	case IDM_SET_ALARM_SOUND:
	    		setAsRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
				break;
	    	default:
	    		break;
			}
			
			// Cleared after a direct dispatch so a later settings or permission result cannot
			// replay this action.
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main); 
	}
	
	/**
	 * Asks the manager service to load the saved JSON playlist, passing the oldest acceptable age
	 * in milliseconds; 86400000 is 24 hours. The reply arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.action.LOAD", null, this,
	            Podcast28579_PlaylistManager.class);
		
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", sPlaylistFileName);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28579_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	/**
	 * Publishes an empty playlist shell carrying folder, modes and item class through the
	 * manager's static setter, then sends the resource array ids so the manager can fill it. The
	 * answer comes back as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both paths
	 * hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.action.EXPAND", null,
	            getApplicationContext(), Podcast28579_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
		builder.folder = sPlaylistPrefsName;
		builder.expandMode = sPlaylistExpandMode;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
	    builder.itemClassName = sItemClassName;
	    
		Podcast28579_PlaylistManager.setCurrentPlaylist(builder.build());
		
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28579_track_files);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28579_track_titles);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28579_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28579_track_types);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", sPlaylistFileName);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
        startService(expandIntent);
        // If the refresh menu item is not created yet, this only records the request in
        // progressStartPending for onCreateOptionsMenu to replay.
        showRefreshProgress();
	}
	
	/**
	 * On connect, adopts the service's instance when it already holds a non-empty playlist that
	 * isSameAs ours, so indexes and playback state come from the service; if the service has no
	 * playlist, ours is handed over. A service busy with a different non-empty playlist is left
	 * alone. Afterwards the cache sync runs with the now-known audio state and the menu is rebuilt
	 * so goto_current_track reflects the service.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	        audioService = (AudioService)((ServiceBinder)service).serviceRef.get();	
	        audioBound = true;
	        
	        if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						
						// recyclerView is assigned in onCreate, which always runs before onStart
						// binds the service.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				
				// Start loading the cache
				startCacheSync();
				
				// A queued request to start playback is honoured only once the service is
				// available, then cleared.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
	        
	        supportInvalidateOptionsMenu();
	    }
	    
	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
	        audioBound = false;	
	    }
	};
	
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	        // The binder exposes the service through a reference held in serviceRef.
	        cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();	
	        cacheBound = true;

	        // Loads this activity's cache file; the LOADED broadcast carrying the same name
	        // triggers a second sync in AudioCacheServiceReceiver.
	        cacheService.requestCache(sCacheFileName);
	        
	    	if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
	    	
	    	// The adapter reads each row's download state from the cache service, so it is
	    	// attached here and detached again on disconnect and in onStop.
	    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	
	    	if (adapter != null) {
				adapter.setDataStore(cacheService);
			}
	    	
	    	startCacheSync();
	    }
	    
	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	        // Detaching the data store keeps the adapter from querying a service that is gone.
	        cacheBound = false;
	        cacheData = null;
	        
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	
	    	if (adapter != null) {
	    		adapter.setDataStore((DataStore)null);
			}
	    }
	};
	
    /**
     * Reacts to cache-service broadcasts: redraws on status changes, starts playback after an
     * autoplay download, toasts deletions and errors, and reruns the sync once this activity's
     * cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
	        if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// An autoplay download of a row in this playlist is turned into playback: the uri
				// is looked up, and the row's index, for example 2 for the third row, goes into
				// TRACK_INDEX of a PLAY intent. The service is then bound in case playback started
				// before any binding existed.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				
				if (uri != null && uri.length() > 0) {
					int index = playlist != null ? playlist.indexOfUri(uri) : -1;
					
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setUseCache(true);
						}
						
						Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null,
								Podcast28579.this, AudioService.class);
						
						playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
						
						startService(playIntent);
						bindAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				
				// The toast appears only when the deleted uri belongs to this playlist, since
				// deletions from other screens reach this receiver as well.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast28579.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
				
				// Other screens request their own cache files, so LOADED is acted on only for this
				// activity's file.
				if (fileName != null && fileName.equals(sCacheFileName)) {
					startCacheSync();
			    	
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do for a cancelled download
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
				String err = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
				
				// Errors with an empty or missing message are dropped silently.
				if (err != null && err.length() > 0) {
					Toast.makeText(Podcast28579.this, err, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    /**
     * Applies audio-service broadcasts to this screen only while the service holds this playlist;
     * broadcasts about another playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
		        	
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
				} else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates move the seek bar and time label directly, without waiting
					// for progressUpdater's next tick.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
		    	} else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		// Nothing to update for the now playing text
		    	} else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
		    		// Nothing to update for a track change
		    	} else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
		    		String err = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
		    		
		    		// The message is shown in the track title view and kept in statusText so it
		    		// survives recreation.
		    		if (err != null) {
		    			setStatusText(err);
		    		}
		    	}
			}
		}
	}
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set
			} else if ("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do on error
			}
		}
	}

    /**
     * Turns playlist-manager broadcasts into state: a loaded or expanded list replaces the
     * playlist field and is synced with the service and the adapter, a missing saved list triggers
     * expansion from resources, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
	        if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before the field is replaced, so the service is updated only when it
	        	// had no playlist or held the one being replaced, never when it is playing a
	        	// different list.
	        	boolean updateService = audioService != null
	        			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist list2 = Podcast28579_PlaylistManager.getCurrentPlaylist();
					
	        	// The manager's list becomes the screen's list with repeat forced to OFF and the
	        	// current shuffle mode; the current track is carried over from the service before
	        	// the adapter is refreshed.
	        	if (list2 != null) {
	        		playlist = list2;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		syncPlaylistWithService(playlist);
	        		refreshPlaylistAdapter();
	        		// A list loaded from file is saved straight back through the manager.
	        		savePlaylist();
	        		
	        		if (updateService) {
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
	        		}
	        		
	        		supportInvalidateOptionsMenu();
	        	}
	        } else if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No usable saved playlist exists, so it is rebuilt from the resource arrays
	        	// instead.
	        	expandPlaylist();
	        } else if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same adoption as for a loaded list, except that nothing is saved and the refresh
	        	// spinner is hidden afterwards.
	        	boolean updateService = audioService != null
	        			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist list2 = Podcast28579_PlaylistManager.getCurrentPlaylist();
	        	
	        	if (list2 != null) {
	        		playlist = list2;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		syncPlaylistWithService(playlist);
	        		refreshPlaylistAdapter();
	        		
	        		if (updateService) {
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
	        		}
	        		
	        		supportInvalidateOptionsMenu();
	        	}
	        	
	        	// Hidden even when the manager had no playlist, so a failed expansion does not
	        	// leave the spinner running.
	        	hideRefreshProgress();
	        } else if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	// Nothing to do once the playlist is saved
	        } else if ("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String status = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
	        	
	        	if (status != null) {
	        		// valueOf throws IllegalArgumentException for a status string that is not a
	        		// PlaylistStatus constant; only ERROR_EXPANDING needs any action.
	        		switch (PlaylistStatus.valueOf(status)) {
	        		case ERROR_EXPANDING:
	        			hideRefreshProgress();
	        			break;
	        		default:
	        			break;
	        		}
	        	}
	        }
		}
	}
	
	/**
	 * Carries the service's current track and playback state over to a freshly built list and
	 * hands that list to the service. When the service's list fails matches() but passes
	 * isSameAs(), the current index is remapped; when it fails both, the method returns without
	 * touching the service.
	 */
	private void syncPlaylistWithService(Playlist list) {
		if (audioService != null && list != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepare();
				
				if (!servicePlaylist.matches((Object)playlist)) {
					if (!servicePlaylist.isSameAs(list)) {
						// The service holds an unrelated list, so neither the index nor the
						// service's playlist is changed.
						return;
					}
					
					// The service's own index is trusted only while it still points at the
					// service's current item; otherwise the item is looked up in the new list,
					// first with indexOf and then by uri. For example, a stale index 4 whose item
					// turns up at 6 by uri makes 6 the new current index.
					int index = servicePlaylist.getCurrentIndex();
					
					// Find the service's current item in the new list
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null) {
							index = list.indexOf(item);
							
							if (index == -1) {
								index = list.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					
					// A lookup that found nothing gives -1, which isValidIndex rejects, so the
					// list keeps its own current index.
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				
				// The context menu reads playbackState from the playlist to choose Play, Pause and
				// Stop entries, so it is copied from the service here.
				list.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(list);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Each call starts a fresh CacheSyncTask and keeps it in cacheTask so onStop can cancel it.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}
	
	/**
	 * Called from the sync task's background thread; a null or empty name, or no bound cache
	 * service, counts as missing, otherwise the cache service resolves the on-disk path that is
	 * checked.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.resolvePath(fileName)).exists();
	}
	
	/**
	 * The label is looked up lazily and cached; if the layout has no time_current view the call
	 * does nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * True when the service holds this playlist, whether or not audio is currently running.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * A null uri gives false; any other value gives true unless it equals lastBadHtml, including
	 * when lastBadHtml is still null.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart through the which argument; back or
	 * an outside tap goes to cancelListener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().
		   	    show();
	}
	
	/**
	 * Lowercases the screen type and appends _event, giving podcast_event.
	 */
	private static String getAnalyticsPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return sDetailActivity;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
	
	/**
	 * -1 means no colour was extracted, so the previous toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleBarColor, int statusBarColor) {
		if (titleBarColor != -1) {
			toolbarColor = titleBarColor;
		}
	}

	/**
	 * Sets up the list, restores saved state, then obtains the playlist one of three ways: wait
	 * for a manager request already under way, ask the manager to load the saved list, or build it
	 * directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28579_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		
		recyclerView.setLayoutManager(layoutManager);
												
		// -1 marks the theme colour as unresolved; it is resolved once and later passed to
		// AppIdResolver when building share text.
		if (themeColor == -1) {
			themeColor = AppIdResolver.resolve(this);
		}
		
		boolean restoringTrackInfo;

		// A restored activity may have been fetching or showing track info; restoringTrackInfo is
		// true in either case and later selects a zero cache age for the playlist load.
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
	        statusText = savedInstanceState.getString("StatusText");
	        
	        // A status message from before recreation is shown again.
	        if (statusText != null) {
	        	setStatusText(statusText);
	        }
	        		
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		refreshPending = false;

		// A manager request from before recreation is still running, so no second one is sent; on
		// a fresh start the expandable flag is recomputed, and the spinner reappears if expansion
		// is in progress.
		if (Podcast28579_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28579_track_types,
	                    R.array.Podcast28579_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Podcast28579_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();	
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28579_track_types,
                    R.array.Podcast28579_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// A saved list up to 24 hours old is accepted normally; while track info is shown
				// or being restored the age limit becomes 0.
				long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				
				loadPlaylist(maxAgeMillis);
			} else {	        	
	            // Non-expandable arrays are turned into a playlist here, without a round trip
	            // through the manager.
	            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

	    		builder.folder = sPlaylistPrefsName;
                builder = builder.addTracks(this, R.array.Podcast28579_track_files, R.array.Podcast28579_track_titles, R.array.Podcast28579_track_descriptions, R.array.Podcast28579_track_types);
       	    	builder.expandMode = sPlaylistExpandMode;
	     		builder.shuffleMode = getShuffleMode();
	    		builder.repeatMode = Playlist.RepeatMode.OFF;
	            builder.itemClassName = sItemClassName;

	          	playlist = builder.build();

	          	refreshPlaylistAdapter();
	        }
		}
		
		// While this activity is in front, the hardware volume keys adjust the music stream
		// instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The rotation at creation time is stored in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Binds both services and registers the four receivers; every step is guarded so a second
	 * onStart without an onStop in between does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
        // The default play mode is reread from PodcastPreferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
    	bindAudioService(); 
    	
		// The cache service is created if needed by BIND_AUTO_CREATE; cacheConnection then loads
		// the cache file and starts a sync.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
        	
        	intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
		    cacheServiceReceiver = new AudioCacheServiceReceiver();
		    
		    if (cacheServiceReceiver != null) {
		    	registerReceiver(cacheServiceReceiver, intentFilter);
		    }
		}
		
		if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
        	
        	intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
		    audioServiceReceiver = new AudioServiceReceiver();
		    
		    if (audioServiceReceiver != null) {
		    	registerReceiver(audioServiceReceiver, intentFilter);
		    }
		}
		
		if (ringtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
        	
        	intentFilter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
		    ringtoneReceiver = new SetRingtoneReceiver();
		    
		    if (ringtoneReceiver != null) {
		    	registerReceiver(ringtoneReceiver, intentFilter);
		    }
		}
		
		if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	
        	intentFilter.addAction("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	playlistReceiver = new PlaylistManagerReceiver();
		    
		    if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, intentFilter);
		    }
		}
	}
	
	/**
	 * When the user comes back to a stopped activity with an expandable list, ads are refreshed
	 * and the manager's status decides the next step: EXPANDED expands again, SAVED reloads the
	 * file with a 24-hour limit, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast28579_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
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
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Scroll position and playback state are written to preferences each time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save any playlist changes
		if (playlistExpandable && !Podcast28579_PlaylistManager.isSavingOrExpanding(this)) {
			// Runs only for expandable lists and only when the manager is not already saving or
			// expanding, so no second save request overlaps one under way.
			savePlaylist();
 		}
    	
		// Cancelling the sync task before unbinding keeps it from reporting into a screen whose
		// services are gone.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
    	// Unbinds even if the connection never completed, because bindService alone already
    	// created the binding.
    	if (audioBound || audioBindRequested) {
    		unbindService(audioConnection);
    		audioBound = false;
    		audioBindRequested = false;
    	}
    	
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	
    	if (adapter != null) {
    		adapter.setDataStore((DataStore)null);
		}
    	
    	if (cacheBound || cacheBindRequested) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBindRequested = false;
    	}
    	
    	if (cacheServiceReceiver != null) {
	    	unregisterReceiver(cacheServiceReceiver);
	    	cacheServiceReceiver = null;
	   	}
		
		if (audioServiceReceiver != null) {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	   	}
		
		if (ringtoneReceiver != null) {
	    	unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	   	}
		
		if (playlistReceiver != null) {
	    	unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	   	}
		
		// Cached views are dropped so setStatusText looks them up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		// Clears the spinner and any pending spinner request.
		hideRefreshProgress();
	}
	
	/**
	 * A running track-info fetch is cancelled and the pending item dropped, so no callback
	 * outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackItem = null;
		
		audioService = null;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys must stay identical to those read in onCreate. The scroll offset is taken from the live
	 * dialog view only while track info is showing; otherwise the previously saved offset field is
	 * not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
    	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Returning from the system write-settings screen: if writing is now allowed and an action is
	 * parked, the flow resumes, next checking storage permission; otherwise the parked action is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The request code equals the ringtone menu id stored when the request was made, so each case
	 * applies its type to pendingItemIndex. The parked values are cleared afterwards in every
	 * case, including denial and unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case IDM_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case IDM_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case IDM_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Keeps share as an always-visible icon only when enabled and keeps refresh only for
	 * expandable lists; the refresh item is captured so showRefreshProgress can swap its action
	 * view later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareActionEnabled) {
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
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A spinner requested before the menu existed is shown now.
			if (progressStartPending) {
			    showRefreshProgress();	
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * goto_current_track is visible only while the service holds this playlist and the playlist
	 * has a current index; the menu is invalidated on service connect and playlist changes so this
	 * is recomputed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
    	MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    			        
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			    int currentTrack = playlist.getCurrentIndex();
			    				
			    gotoCurrentItem.setVisible(isCurrentPlaylist && currentTrack != -1);
			} else {
				gotoCurrentItem.setVisible(false);
			}
	    }
				
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    boolean handled;
	    
		switch (item.getItemId()) {
	    case R.id.preferences:
	    	startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		// Prefers the service's now-playing text plus the current item's uri; without an active
		// service it falls back to the playlist's current item, and with nothing at all to the app
		// name.
		case R.id.share: {
			String shareText = "";

	        if (audioService != null && audioService.isActive()) {
	        	String titleText = audioService.getNowPlayingText();

	        	// The no_track placeholder text is not worth sharing, so it is skipped.
	        	if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
	        		shareText = getString(R.string.listening_to, titleText);
	        	}

				AudioItem item2 = audioService.getCurrentItem();
				
				if (item2 != null) {
	        		if (shareText.length() > 0) {
	        			shareText += " ";
	        		}
		
	        		shareText += item2.uri;
	        	}
	        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        	shareText = getNowPlayingText(playlist.getCurrentItem()); 
	        }
			
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppIdResolver.getAppName(this, themeColor));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			
			startActivity(shareIntent);	
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				// Stopping goes through a start intent with the service's own stop action rather
				// than a direct call.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		   	}

			handled = true;
			break;
		// The list position is saved first because the adapter refresh after expansion scrolls
		// back to the saved index.
		case R.id.refresh:
			saveListPosition();
			
			expandPlaylist();
			
			getAnalyticsPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Shuffle items are not handled here and fall through to the superclass.
		case R.id.shuffle_mode_on:
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Each repeat choice applies only when a playlist exists; otherwise the item falls
			// through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
   	 	// Opens the episode screen at the service's current track; the playlist is published
   	 	// through the manager's static holder for that screen, and FLAG_ACTIVITY_CLEAR_TOP reuses
   	 	// an existing instance on the back stack.
   	 	case R.id.goto_current_track:
   	 		if (playlist != null && audioService != null) {
   	 			boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
   	        	int currentTrack = playlist.getCurrentIndex();

   	     		if (isCurrentPlaylist && currentTrack != -1) {		        	        			        	
   	     			Intent i = new Intent(this, Podcast28579_Episode.class);
   	     			
   	     			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	     			i.putExtra("TRACK_INDEX", currentTrack);

   	     			Podcast28579_PlaylistManager.setCurrentPlaylist(playlist);
		     		startActivity(i);
		        } else {
		        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        }
   	 		} else {
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		}
   	     	
   	     	handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		// The superclass sees the item only when no case above handled it.
		return handled || super.onOptionsItemSelected(item);
	}
		
	/**
	 * Applies the repeat mode to the service and the playlist and persists its name under
	 * REPEAT_MODE in the SoundBoardActivity preferences file. A non-empty message is shown through
	 * one reused toast, so rapid taps replace the text instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
	    		if (toast == null) {
	    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    		}
				
	    		if (toast != null) {
	    			toast.setText(message);
	        		toast.show();
	    		}		    		
			}
		}
	}
	
	/**
	 * Before the menu exists the request is only recorded, and onCreateOptionsMenu replays it;
	 * once shown, the pending flag is cleared.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }
    
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible and
	 * findFirstCompletelyVisibleItemPosition returns -1, together with the playback state name and
	 * current track; refreshPlaylistAdapter scrolls back to listIndex.
	 */
	private void saveListPosition() {
    	if (layoutManager != null) {
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		index = index != -1 ? index : 0;
    		
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
            	
            	if (editor != null) {
            		editor.putInt("listIndex", index);
            		
            		if (playlist != null) {
            			editor.putString("playerState", playlist.playbackState.name()); 
            			editor.putInt("currentTrack", playlist.getCurrentIndex());
            		}
        	        
            		editor.commit();
            	}
		    }
    	}
	}
	
	/**
	 * Negative positions, such as RecyclerView's -1 for no position, are ignored. The episode
	 * screen receives the row as TRACK_INDEX and the playlist through the manager's static holder,
	 * and the launch itself is handed to AdLoader wrapped in an ActivityLaunchAction.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			Intent i = new Intent(this, Podcast28579_Episode.class);
			
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TRACK_INDEX", position);
   	     			
   	     	Podcast28579_PlaylistManager.setCurrentPlaylist(playlist);
	     
	     	AdLoader.load(this, new ActivityLaunchAction(this, i));
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch(view.getId()) {
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				   	
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", playlist != null
							? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
				
					startService(playIntent);
					
					getAnalyticsPrefix();
					getActivityTitleForAnalytics();
	           	}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		        }

				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			   	}

				break;
			case R.id.prev:
				// If we're already playing this playlist, go to the previous track in the service
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// If we're not playing this playlist, we can just set the current track index
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				break;
			case R.id.next:
				// Next goes through the service while it holds this playlist; otherwise only the
				// local current index advances and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode2;
				String shuffleState;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
					shuffleState = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
					shuffleState = getString(R.string.audio_shuffle_is_off);
				}
				break;
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing playlist or mode
			// treated as OFF; from OFF, one tap selects ONE_TRACK and shows
			// repeating_current_song.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
				break;
			}
		}
	}
	
	/**
	 * The track-info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	 * reach its fields and scroll view; OK or cancel clears showingTrackInfo so the dialog is not
	 * restored later. Cancelling the progress dialog stops the fetch and drops the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Every optional section hides its heading, divider and text together with GONE when
			// its value is empty, so no empty gaps remain; only the title falls back to the
			// track_has_no_title text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved offset is applied after the description has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}

			break;
		// Starts the fetch for pendingTrackItem: live streams use RemoteTrackInfoTask unless the
		// uri equals lastBadHtml, in which case an empty result is shown immediately; assets use
		// MetadataTask and other files FileTrackInfoTask. With no pending item the dialog is
		// removed through a post, after this prepare call returns.
		case DIALOG_PROGRESS:
			final AudioItem item = pendingTrackItem;
			
			if (item != null) {
				final boolean liveStream = item.trackType.isLiveStream();
				
				if (liveStream) {
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackItem = item;

						final TrackInfoWatcher callback = new TrackInfoWatcher() {
				    		@Override
				            public void onTrackInfoAvailable(String title, String artist, String album, String year, ShoutcastInfo result) 
				            {
				    			onTrackInfoLoaded(item, result);
				            }
				    	};
				    	
				    	RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
				    	trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					} else {
						onTrackInfoLoaded(item, ShoutcastInfo.empty());
					}
		    	} else {
					pendingTrackItem = item;
			    	
					final TrackInfoWatcher callback = new TrackInfoWatcher() {
			    		@Override
			    	    public void onTrackInfoAvailable(String title, String artist, String album, String year, ShoutcastInfo result) 
			    	    {
			    			onTrackInfoLoaded(item, result);
			    	    }
			    	};
			    	
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// An empty or null folder leaves the uri as the asset path; folder
							// clips with uri ep1.mp3 gives clips/ep1.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							
							metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
					        pendingTrackItem = null;
					        
					        if (handler != null) {
					        	handler.post(new Runnable() {
					        		@Override
									public void run() {
									    removeDialog(DIALOG_PROGRESS);
									}									
								});
					        }
						}
					} else {
						FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
	        } else if (handler != null) {
        		handler.post(new Runnable() {
        			@Override
					public void run() {
					    removeDialog(DIALOG_PROGRESS);
					}				
				});
	        }
			
			break;
		}
	}
	
	/**
	 * Can be reached from a task callback, so the state is cleared at once and the dialog swap is
	 * posted to the handler's thread; the scroll offset resets to 0 because the information shown
	 * is new.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo result) {
		trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override
				public void run() {
				    removeDialog(DIALOG_PROGRESS);
				    setTrackInfo(item, result);
				    trackInfoScrollY = 0;
				    showingTrackInfo = true;
				    showDialog(DIALOG_TRACK_INFO);
				    isDifferentFromLastHtml(item.uri);
				}
			});
        }
	}
	
	/**
	 * With a non-empty result the stream's song title is appended after a blank line and a block
	 * of listener and bitrate lines is assembled; otherwise only the item title is used. Artist,
	 * album and year are always reset to empty, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
		if (result != null && result != ShoutcastInfo.empty()) {
	    	String nl = System.getProperty("line.separator");
	    	
	        if (result.getSongTitle().length() > 0) {
			    trackInfoTitle = item.title + nl + nl + result.getSongTitle();
	        } else {
	        	trackInfoTitle = item.title;
	        }
			
			// A nonzero status selects the online text and zero the offline text.
			trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ nl 
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + nl 
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + nl 
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
	    
	    trackInfoArtist = "";
	    trackInfoAlbum = "";
	    trackInfoYear = "";
	    trackInfoDescription = item.description;
	}
	
	/**
	 * Remote items that are not local and not yet downloaded get cache-oriented entries: download,
	 * cancel, stream and playback controls; local or downloaded items get Play, Pause, Stop,
	 * Rewind and Delete based on the playlist's playbackState. Every entry uses the action as
	 * group id and the row position as item id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

		    if (item != null) {
		        menu.setHeaderTitle(item.title);
		    } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    
		    if (cacheService != null) {
		    	if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
		    		if (offlineCacheEnabled) {
		    			CacheItem.CacheState cacheState = cacheService.getType(item.uri);
		    			// Download is offered only when the item is not already queued,
		    			// downloading, downloaded or playing.
		    			boolean canDownload = cacheState != CacheItem.CacheState.QUEUED
		    					&& cacheState != CacheItem.CacheState.DOWNLOADING
		    					&& cacheState != CacheItem.CacheState.DOWNLOADED
		    					&& cacheState != CacheItem.CacheState.PLAYING;
		    			
		    			if (canDownload) {
		    				// Download-and-play is left out while the item is streaming, leaving
		    				// only plain download.
		    				if (cacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
		    					menu.add(IDM_CACHE_DOWNLOAD_AND_PLAY, position,
		    							Menu.NONE, R.string.audio_context_menu_download_and_play);
		    				}
		    				
		    				menu.add(IDM_CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
		    			}
		    		}
		    		
		    		if (cacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
		    			menu.add(IDM_CACHE_CANCEL_DOWNLOAD, position, Menu.NONE,
		    					R.string.audio_context_menu_cancel_download);
		    		}
		    		
		    		CacheItem.CacheState streamState = cacheService.getType(item.uri);
		    		// Streaming is offered unless the item is already streaming, downloading,
		    		// downloaded or playing.
		    		boolean canStream = streamState != CacheItem.CacheState.STREAMING
		    				&& streamState != CacheItem.CacheState.DOWNLOADING
		    				&& streamState != CacheItem.CacheState.DOWNLOADED
		    				&& streamState != CacheItem.CacheState.PLAYING;
		    		
		    		if (canStream) {
		    			menu.add(IDM_CACHE_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
		    		}
		    		
		    		boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
		    				&& playlist.isCurrentIndex(position);
		    		
		    		if (isCurrentTrack && audioService.isPlaying()) {
		    			menu.add(IDM_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
		    		}
		    		
		    		if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
		    			menu.add(IDM_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
		    			
		    			// Rewind appears for the current track when the service reports a position
		    			// past 0; for other rows it appears when the cache service stores a
		    			// position above 0.
		    			if (audioService != null && audioService.getPosition() > 0) {
		    				menu.add(IDM_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
		    			}
		    		} else if (cacheService.getInt(item.uri) > 0) {
		    			menu.add(IDM_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
		    		}
		    	} else {
		    		boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
		    				&& playlist.isCurrentIndex(position);
		    		AudioService.PlaybackState state = playlist.playbackState;
		    		
		    		// Play is hidden only when this row is current and already playing.
		    		if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
		    			menu.add(IDM_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
		    		}
		    		
		    		if (isCurrentTrack) {
		    			if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
		    				menu.add(IDM_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
		    			}
		    			
		    			if (state != AudioService.PlaybackState.Stopped) {
		    				menu.add(IDM_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
		    			}
		    			
		    			if (audioService != null && audioService.getPosition() > 0) {
		    				menu.add(IDM_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
		    			}
		    		} else if (cacheService.getInt(item.uri) > 0) {
		    			menu.add(IDM_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
		    		}
		    		
		    		if (item != null && cacheService.isDownloaded(item.uri)) {
		    			menu.add(IDM_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
		    		}
		    	}
		    }
		    
		    if (shareContextEnabled) {
		    	menu.add(IDM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		    }
	    }
	}
	
	/**
	 * An item id of -1 carries no row, so such items and unknown groups go to the superclass;
	 * every handled group reports true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean handled;
	    int itemId = menuItem.getItemId();

	    if (itemId != -1) {
	        int groupId = menuItem.getGroupId();
	        Intent shareIntent = null;

	        switch (groupId) {
	        case IDM_SET_RINGTONE:
				// The ringtone actions need two grants in order: write-settings first, then
				// storage permission inside setRingtoneWithPermission.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(IDM_SET_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(IDM_SET_RINGTONE, itemId);
					}
				}
				break;
				
		    case IDM_SET_NOTIFICATION_SOUND:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(IDM_SET_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(IDM_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
				
		    case IDM_SET_ALARM_SOUND:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(IDM_SET_ALARM_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(IDM_SET_ALARM_SOUND, itemId);
					}
				}
				break;
				
	        case IDM_SHARE:
	        	if (shareContextEnabled) {
	        		if (playlist != null) {
	        			AudioItem selectedItem = playlist.getItem(itemId);
	        			
	        			if (selectedItem != null) {
	        				String shareText = getNowPlayingText(selectedItem);

	        				if (shareText.length() == 0) {
	        					shareText = getString(R.string.listening_to,
	        							AppIdResolver.getAppName(this, themeColor));
	        				}

	        				shareIntent = new Intent(Intent.ACTION_SEND);

	        				shareIntent.setType("text/plain");
	        				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	        			} else {
	        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        			}
	        		} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        		
	        		if (shareIntent != null) {
	        			startActivity(shareIntent);
	        		}
	        	}
	        	break;
	        	
		    case IDM_TRACK_INFO:
		    	// Only stores the item and shows the progress dialog; onPrepareDialog starts the
		    	// actual fetch.
		    	if (playlist != null) {
		    		AudioItem infoItem = playlist.getItem(itemId);
		    		
		    		if (infoItem != null) {
		    			infoItem.trackType.isLiveStream();
		    			pendingTrackItem = infoItem;
		    			showDialog(DIALOG_PROGRESS);
		    		}
		    	}
		    	break;
	        	
	        // With the cache service bound the download starts directly with autoplay; otherwise a
	        // DOWNLOAD intent with AUTOPLAY true starts the service, and its DOWNLOADED or
	        // ALREADY_IN_CACHE broadcast is turned into playback by AudioCacheServiceReceiver.
	        // Live streams and non-remote items are skipped.
	        case IDM_CACHE_DOWNLOAD_AND_PLAY:
	        	if (playlist != null) {
	        		AudioItem cacheItem = playlist.getItem(itemId);
		    		boolean canCache = cacheItem != null && cacheItem.isRemote() && !cacheItem.trackType.isLiveStream();
		    		
		    		if (canCache) {
	    				if (cacheService != null) {
	    					cacheService.download(cacheItem.uri, false, true);
	    		    	} else {
		    		    	Intent i = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null,
		    		        		getApplicationContext(), AudioCacheService.class);
		    		    	
		    		    	i.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", cacheItem.uri);
		    		    	i.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
		    				
		    				startService(i);
	    		    	}
		    			
		    			getAnalyticsPrefix();
		    	    	getActivityTitleForAnalytics();
		    		}
				}

	        	break;
	        // Same as download-and-play, but with autoplay off, so finishing the download starts
	        // no playback.
	        case IDM_CACHE_DOWNLOAD:
	        	if (playlist != null) {
	        		AudioItem cacheItem = playlist.getItem(itemId);
		    		boolean canCache = cacheItem != null && cacheItem.isRemote() && !cacheItem.trackType.isLiveStream();
		    		
		    		if (canCache) {
	    				if (cacheService != null) {
	    					cacheService.download(cacheItem.uri, false, false);
	    		    	} else {
		    		    	Intent i = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null,
		    		        		getApplicationContext(), AudioCacheService.class);
		    		    	
		    		    	i.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", cacheItem.uri);
		    		    	i.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
		    				
		    				startService(i);
	    		    	}
					}
				}
		    	
		    	break;
		    	
	        case IDM_CACHE_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
		    		AudioItem cacheItem = playlist.getItem(itemId);
		    		
					if (cacheItem != null) {
						cacheService.cancelDownload(cacheItem.uri);
					}
				}
				
		    	break;
		    	
	        case IDM_CACHE_STREAM:
	    		playTrackAt(itemId);
		    	
		    	getAnalyticsPrefix();
		    	getActivityTitleForAnalytics();
	        	break;

			case IDM_PLAY:
				playTrackAt(itemId);
		    	
		    	getAnalyticsPrefix();
		    	getActivityTitleForAnalytics();
				break;
				
		    // Pause and Stop act only when the service holds this playlist and this row is its
		    // current track; otherwise the tap does nothing.
		    case IDM_PAUSE:
		    	if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
		    			&& playlist.isCurrentIndex(itemId)) {
		    		audioService.playerType = 2;
		    		audioService.setUseCache(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

		   		break;
			case IDM_STOP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
		    			&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
		    		audioService.setUseCache(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
				
			// For the current track the service seeks to 0 and the stored position is reset; for
			// any other row only the stored position is reset, which playTrackAt later passes as
			// SEEK_TO. The rows are redrawn when something changed.
			case IDM_REWIND:
				if (audioService != null && playlist != null) {
					boolean changed;
					
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						
						if (cacheService != null) {
		    				cacheService.putInt(playlist.getUri(itemId), 0);
						}
						
						changed = true;
					} else if (cacheService != null) {
		    			cacheService.putInt(playlist.getUri(itemId), 0);
		    			changed = true;
		    		} else {
		    			changed = false;
		    		}
					
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;	    	

		    // Without a bound service the delete request starts the cache service; the resulting
		    // DELETED broadcast produces the toast in AudioCacheServiceReceiver.
		    case IDM_CACHE_DELETE:
				if (playlist != null) {
		    		AudioItem cacheItem = playlist.getItem(itemId);
		    		
		    		if (cacheItem != null) {
		    			if (cacheService != null) {
							cacheService.deleteFile(cacheItem.uri);
						} else {
					    	Intent i = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null,
					        		getApplicationContext(), AudioCacheService.class);
					    	
					    	i.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", cacheItem.uri);
			
							startService(i);
						}
					}
	        	}
		    	
		    	break;
		
	        default:
	            return super.onContextItemSelected(menuItem);
	        }
	        
	        handled = true;
	    } else {
	    	handled = super.onContextItemSelected(menuItem);
	    }
		
		return handled;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes); 
	}
	
	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;		    			
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}
	
	/**
	 * Parks the action and, after confirmation, opens the system write-settings page for this
	 * package; the answer returns to onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or back
	 * drops the parked action.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int menuItemIndex) {
		pendingPermissionType = ringtoneType;
		pendingItemIndex = menuItemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
	            case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingItemIndex = -1;
					break;
	            case DialogInterface.BUTTON_POSITIVE:
	                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                
	                intent.setData(Uri.parse("package:com.mivorio.dev245803.app709841"));
	                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
	            	break;
	            default:
					pendingPermissionType = -1;
					pendingItemIndex = -1;
	            	break;
	            }
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Before Android 6.0 the write-settings permission is granted at install time, so only later
	 * versions need Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
		    	|| Settings.System.canWrite(this);
    }
	
	/**
	 * Requires mounted external storage, a valid row and a non-live item before handing the item,
	 * its folder and the ringtone type to SetRingtoneService; each failed check shows its own
	 * toast instead.
	 */
	private void setAsRingtone(int menuItemId, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem selectedItem = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
    			
    			if (selectedItem != null) {
    				if (selectedItem.trackType.isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
    							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();			
    				} else {
    					TelephonyManager tm = (TelephonyManager) getSystemService(
    							TELEPHONY_SERVICE);
    					// Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no
    					// telephony; then the ringtone type is refused while notification and
    					// alarm sounds still go ahead.
    					boolean hasTelephony = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    					
    					if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {							
    						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					} else {
    						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    						
    						setRingtoneIntent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", selectedItem);
    						setRingtoneIntent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    						setRingtoneIntent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    						
    						startService(setRingtoneIntent);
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
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (shuffleMode == null) {
	  		if (playlist != null) {
		  		shuffleMode = playlist.shuffleMode;
		  	} else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		    }
	    }
		
		return shuffleMode;
	}
	
	/**
	 * Marks the row current, fetches its item through the adapter and, when the service is bound,
	 * starts playback at that index; a position stored by the cache service that is 0 or more is
	 * passed as SEEK_TO so playback resumes there. The play intent doubles as the bind intent when
	 * no binding exists yet.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
							
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
    		
    		playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", itemIndex);

	    	if (cacheService != null) {
	    	    int position = cacheService.getInt(item.uri);
	    		
	    		if (position >= 0) {
	       			playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", position);
	    		}
	    	}
			
      		startService(playIntent);
    		
    		// The title view is looked up again on the next setStatusText call.
    		trackTitleView = null;

	    	if (!audioBound) {
	    		audioBindRequested = true;
	    		bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
	    	}
      	}
	}
	
	/**
	 * Binds with a START intent; the two flags prevent a second bind while one is pending or
	 * established.
	 */
	private void bindAudioService() {
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			
			Intent audioIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
	        
        	bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
    }
	
	/**
	 * The playlist travels through the manager's static holder, not the intent, so it is set
	 * before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev245803.app709841.Podcast28579.PlaylistManager.action.SAVE", null,
	            this, Podcast28579_PlaylistManager.class);

        i.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", sPlaylistFileName);
        Podcast28579_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(i);
	}
	
	/**
	 * Creates the adapter on first use, with cacheService possibly still null until
	 * cacheConnection attaches it, and otherwise swaps in the new playlist; it then scrolls to the
	 * position saved by saveListPosition.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
    			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
    					R.layout.podcast_list_row_podcast28579));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    			
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    				
    				if (cacheService != null) {
    					adapter.setDataStore(cacheService);
    				}
    			}
    		}
    		
    	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null) {
        	    int listIndex = prefs.getInt("listIndex", 0);

        	    if (layoutManager != null) {
        	    	layoutManager.scrollToPosition(listIndex);
        	    }
            }
    		
    		if (refreshPending && playlist != null && audioService != null) {
    			boolean sameList = playlist.isSameAs(audioService.getPlaylist());

    			// A pending start plays track 0 only when the service is stopped, or paused on
    			// another list, so running playback of this list is not interrupted.
    			if (audioService.isStopped() ||
    					(audioService.isPaused() && !sameList)) {
    		    	playTrackAt(0);
    			}   

    			refreshPending = false;
    		}
        }  
    }
	
	/**
	 * The text is kept in statusText so onSaveInstanceState can carry it across recreation.
	 */
	private void setStatusText(String string) {
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}
}
