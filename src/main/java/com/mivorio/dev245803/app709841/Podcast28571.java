/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads, cache states and saved seek
 * positions for each episode URI. onStart binds both services and registers four broadcast
 * receivers; onStop saves an expandable playlist, unbinds the services and unregisters the
 * receivers, so service callbacks and broadcasts only reach the activity between those two calls.
 * The playlist is either built straight from resource arrays or, when expandable, loaded or
 * expanded by Podcast28571_PlaylistManager, which hands the result back through its static current
 * playlist plus a broadcast. Ringtone permission steps share pendingPermissionType and
 * pendingTrackIndex, and the track-info flow runs through showDialog, onPrepareDialog and
 * background tasks that report back on the UI thread.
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

public class Podcast28571 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * While false, the download and download-and-play entries are never added to an item's context
	 * menu.
	 */
	private static boolean downloadEnabled = false;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppIdResolver, and the share actions use
	 * it to look up the app name for their fallback text.
	 */
	int podcastId = -1;
	
	/**
	 * Carry a ringtone action across the permission dialogs, the system settings screen and the
	 * permission callback: the type is 1 ringtone, 2 notification or 3 alarm, and the index is the
	 * playlist position. -1 in either means nothing is pending, and every exit path resets both.
	 * The type is also passed as the request code to requestPermissions, so
	 * onRequestPermissionsResult can switch on it directly.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Replaced in every onStart by the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Gate the ringtone, notification, alarm and share context actions; each flag is checked again
	 * in onContextItemSelected before the matching action runs. showShareOption decides whether
	 * the share item stays in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShareOption = false;
	
	/**
	 * Builds share text of the form "title (artist, album, date) uri" and wraps it in the
	 * listening_to string. With title "Ep 1", artist "Host", album "Show" and no date, the inner
	 * text is "Ep 1 (Host, Show) " followed by the item's URI. An item with no title contributes
	 * only its URI, and a null item contributes an empty string, still wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.date;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// The parentheses appear only when at least one of artist, album or date is
				// present, and a comma goes only between parts that exist. The date string is
				// parsed by DateParser and shown as an abbreviated date through DateUtils.
				if (hasArtist || hasAlbum || hasYear) {
					String s = trackTitle + " (";
					if (hasArtist) {
						s += trackArtist;
						if (hasAlbum) {
							s += ", " + trackAlbum;
						}
						if (hasYear) {
							String date = DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							s += ", " + date;
						}
					} else if (hasAlbum) {
						s += trackAlbum;
						if (hasYear) {
							String date = DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							s += ", " + date;
						}
					} else {
						if (hasYear) {
							String date = DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							s += date;
						}
					}
					s += ")";
					trackTitle = s;
				}
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				result = trackTitle + item.uri;
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					result = item.uri;
				}
			}
		}
		// The text is passed as the format argument, so the returned string always carries the
		// listening_to wording, even around an empty argument.
		result = getString(R.string.listening_to, result);
		return result;
	}
	
	/**
	 * Second step of the ringtone flow, after write-settings access is in place. Records what is
	 * pending, then either runs the action at once when storage write is already granted, or asks
	 * for it. A rationale dialog comes first when the system says one is due; otherwise the
	 * request goes straight out with the type as request code and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						// OK and Cancel share this listener, so the button id decides. OK
						// re-requests using the stored type as request code; any other button
						// clears the pending pair so a later callback cannot act on a stale track.
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast28571.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission already held: map the type to RingtoneManager's constant and run the
			// action now. An unknown type does nothing, and the pending pair is cleared in every
			// case.
			switch (type) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;		
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}		
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver. Callers pass 24*60*60*1000 = 86,400,000 ms, one day, or
	 * 0 from onCreate when a track-info dialog must be restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.action.LOAD", null, this, Podcast28571_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28571_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound is set by the connection callback and requested by onStart before bindService. onStart
	 * binds only when both are false, and onStop unbinds when either is true, so a bind still in
	 * flight is also released and no second bind is stacked.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheCleanupTask cacheCleanupTask;
	
	/**
	 * The info dialog's content view, inflated once in onCreateDialog; onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. They are kept in fields rather than passed along so that
	 * onPrepareDialog can fill the dialog, and so onSaveInstanceState can carry them across a
	 * configuration change and reshow the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	
	
	/**
	 * Shows the info dialog for an item with optional stream statistics. It clears the fetch state
	 * first so a rotation after this point does not restart a fetch, then does the dialog work on
	 * the UI thread through uiHandler. Artist, album and year are blanked because this path only
	 * has the item's own title and description.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
	
        trackInfoTask = null;
        pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// ShoutcastInfo.empty() is compared by reference, so only that exact shared
					// object, or null, counts as having no stream data.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online. Status, listeners, peak, maximum and
						// bitrate each go on their own line, using the platform line separator.
						trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBad7Html(item.uri);
				}
			});
		}
	}
    
    /**
     * The item whose info is being fetched. onSaveInstanceState stores it under
     * "GettingTrackInfo", so a rotation during a fetch makes onCreate restore it and
     * onPrepareDialog start the fetch again; it is cleared when a fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    
    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog: the finished
     * info sheet, and the indeterminate progress shown while info loads.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The fetch now running, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * URI of the last live stream whose remote info fetch failed. Once it is set, a new request
     * for the same URI skips the network and shows the item's basic info. It is volatile so a
     * write from a task callback is visible to the UI thread, and it is saved across recreation.
     */
    volatile String lastBad7Html;
    
    /**
     * Whether the playlist comes from the playlist manager rather than only from resource arrays;
     * it decides whether onStop saves it and whether onRestart resynchronises it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or adapter update starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean playWhenReady;
    /**
     * Set when the framework asks for retained state during a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the info dialog should show content; onPrepareDialog fills the views only when it
     * is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    
    /**
     * Applies a repeat mode to the service and the local playlist, then persists it under
     * "REPEAT_MODE" in a separate preferences file using commit, which writes synchronously. A
     * single Toast is reused, so quick taps replace its text instead of queueing several toasts; a
     * null or empty string shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) { 
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
   		if (toastString != null && toastString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
	    } 
	}  

	
	/**
	 * Only updated by onToolbarSwatchReady, which ignores -1.
	 */
	private int toolbarColor;
	

	/**
	 * Builds a two-button alert for a permission rationale. OK and Cancel share one click
	 * listener, which tells them apart by the button id, while back or an outside touch goes to
	 * the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {		
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	/**
	 * True when the URI is non-null and differs from the last failed one. While lastBad7Html is
	 * still null, any non-null URI counts as new.
	 */
	private boolean isNewBad7Html(String html) {
		return html != null && !html.equals(lastBad7Html);
	}
	
	/**
	 * First step of the ringtone flow on devices that gate system settings. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * from there; any other button or a cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app709841"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	private int hiddenFlags = 0xdfffffff;
	private int otherFlags = 0xdfffffff;




	/**
	 * Same bound/requested pair as for the cache service, guarding the audio binding made by
	 * startAudioService and playTrack and its release in onStop.
	 */
	private boolean audioServiceBound;
	private boolean audioBindRequested;

	/**
	 * Reconciles the service's playlist with the activity's when the binding completes. A service
	 * with no playlist, or an empty one, takes ours; a service already playing an equivalent list
	 * is adopted, so activity, adapter and service share one object and rows show live state. A
	 * service playing some other list is left alone. A cache cleanup then runs, a pending
	 * playWhenReady starts track 0, and the menu is rebuilt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {			
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			audioServiceBound = true;
			
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else {
					if (playlist.isSameAs(serviceList)) {
						// Swap in the service's own instance so that index and state changes made
						// by the service are the ones this screen displays.
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// Playback state is known now, so stale PLAYING or STREAMING cache marks can be
				// corrected against it.
				cacheCleanupTask = new CacheCleanupTask();
				if (cacheCleanupTask != null) {
			        cacheCleanupTask.execute();
				}
				if (playWhenReady) {
					playTrack(0);
					playWhenReady = false;
				}
			}

			// Rebuilding the menu makes onPrepareOptionsMenu recompute whether "go to current
			// track" applies now that the service is known.
			supportInvalidateOptionsMenu();
		}
		
		// Only the bound flag is cleared here; the audioService reference itself is dropped in
		// onDestroy.
		public void onServiceDisconnected(ComponentName componentName) {			
			audioServiceBound = false;
		}
	};

	/**
	 * Null after the cache service disconnects; handed to the adapter then so rows stop reading
	 * cache data.
	 */
	private DataStore dataStore;

	/**
	 * Gets the cache service, asks it to load this screen's cache file and enables cache use if
	 * the service is already playing this list. It then gives the adapter the service as its data
	 * store so rows can show download state and saved positions, and starts a cleanup. A LOADED
	 * broadcast for the same file name later triggers another cleanup.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {			
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Podcast28571_cache.dat");
			boolean playingPlaylist = false;
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				playingPlaylist = true;
			}
			if (playingPlaylist) {
				audioService.setUseCache(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataStore(audioCacheService);
			}
			cacheCleanupTask = new CacheCleanupTask();
			if (cacheCleanupTask != null) {
		        cacheCleanupTask.execute();
			}
		}
		
		// Detaches the adapter from the store so no row reads from a service that is gone.
		public void onServiceDisconnected(ComponentName componentName) {			
			cacheServiceBound = false;
			dataStore = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataStore(dataStore);
			}
		}
	};
	
	/**
	 * Each run of the runnable flips the elapsed-time view between visible and invisible, so
	 * successive runs make it blink.
	 */
	private boolean blinkOn;
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);								
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Created with the activity on the main thread, so work posted here from task callbacks
	 * touches views and dialogs on that thread.
	 */
	private final Handler uiHandler = new Handler();
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Copies the service's position into the seek bar and the elapsed-time label. A position of -1
	 * means none is known, and the label then reads "0:00". It re-posts itself every 1000 ms only
	 * while the service is playing, so it stops after a pause or stop and has to be posted again
	 * to resume. The label is looked up lazily because onStop drops cached views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String time = TimeFormatter.formatTime(seekPosition);
							timeCurrentView.setText(time);
						}
					} else {
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String time = "0:00";
							timeCurrentView.setText(time);
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private Toast toast = null;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28571_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override	
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * refreshMenuItem is set only while the menu keeps its refresh item. startProgressWhenReady
	 * records a spinner that was requested before the menu existed, so onCreateOptionsMenu can
	 * start it later. needRefreshAction decides whether the refresh item survives menu creation;
	 * both flags are saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {				
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist also proves audioService is non-null, which the service
				// intents below depend on.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffle = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF. With no playlist the mode counts as OFF, so the first tap selects
				// ONE_TRACK.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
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

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int menuInfo) {
		if (playlist != null && playlist.isValidIndex(menuInfo)) {
			AudioItem audioItem = playlist.getItem(menuInfo);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// First branch: remote items not yet on the device get download and stream
				// entries. The else branch covers local or downloaded items, which get play
				// controls and delete.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
					if (downloadEnabled) {
						String uri = audioItem.uri;
						boolean queueable = false;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getType(uri);
							// Downloading is offered only when the item is not queued,
							// downloading, downloaded or playing; download-and-play is
							// additionally withheld while it is streaming.
							queueable = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						}
						if (queueable) {
							if (audioCacheService.getType(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, menuInfo, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, menuInfo, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = audioItem.uri;
					boolean downloading = false;
					if (audioCacheService != null) {
					    downloading = audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING;
					}
					if (downloading) {
						menu.add(13, menuInfo, 0, R.string.audio_context_menu_cancel_download);
					}
					uri = audioItem.uri;
					boolean playable = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getType(uri);
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded or playing.
						playable = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}
					if (playable) {
						menu.add(14, menuInfo, 0, R.string.audio_context_menu_stream);
					}
					// Many features have separate behavior if audioService is playing the current playlist.
					boolean playingPlaylist = false;
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
						playingPlaylist = true;
					}
					// An item counts as current only when the service is playing this same
					// playlist and the item is at its current index.
					boolean currentItem = playingPlaylist && playlist.isCurrentIndex(menuInfo);
					if (currentItem && audioService.isPlaying()) {
						menu.add(16, menuInfo, 0, R.string.audio_context_menu_pause);
					}
					if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, menuInfo, 0, R.string.audio_context_menu_stop);
						if (audioService != null) {
							if (audioService.getPosition() > 0) {
								menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else if (audioCacheService.getInt(audioItem.uri) > 0) {
						menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Many features have separate behavior if audioService is playing the current playlist.
					boolean playingPlaylist = false;
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
						playingPlaylist = true;
					}
					boolean currentItem = playingPlaylist && playlist.isCurrentIndex(menuInfo);
					// This branch reads the playlist's own playbackState instead of asking the
					// service. Play is offered unless this row is current and Playing; pause when
					// current and Playing or Preparing; stop when current and not Stopped.
					AudioService.PlaybackState status = playlist.playbackState;
					if (!currentItem || status != AudioService.PlaybackState.Playing) {
						menu.add(15, menuInfo, 0, R.string.audio_context_menu_play);
					}
					if (currentItem) {
						if (status == AudioService.PlaybackState.Playing || status == AudioService.PlaybackState.Preparing) {
							menu.add(16, menuInfo, 0, R.string.audio_context_menu_pause);
						}
						if (status != AudioService.PlaybackState.Stopped) {
							menu.add(17, menuInfo, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null) {
							if (audioService.getPosition() > 0) {
								menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else if (audioCacheService.getInt(audioItem.uri) > 0) {
						menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is listed only for items the cache reports as downloaded.
					if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
						menu.add(19, menuInfo, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareAllowed) {
				menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
			}	
		}
	}

	@Override
	public void onItemClick(int menuInfo) {
		if (menuInfo >= 0) {
			final Intent i = new Intent(this, Podcast28571_Episode.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TRACK_INDEX", menuInfo);
			Podcast28571_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.load(this, new ActivityLaunchAction(this, i));
		}		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			handled = true;
			Intent shareIntent = null;
			switch (item.getGroupId()) {
			// Ringtone actions run write-settings access first and storage permission second; each
			// step records the pending type and index so that the later callbacks can finish the
			// action.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
				
			case 3:
				if (alarmAllowed) {	
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String postText = getNowPlayingText(audioItem);
							// Fallback share text names the app when the built text is empty.
							if (postText.length() == 0) {
								postText = getString(R.string.listening_to, AppIdResolver.getAppName(this, podcastId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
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

			// Records the item and shows the progress dialog. The fetch itself starts in
			// onPrepareDialog, which the framework calls as part of showDialog.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						boolean remote = audioItem.trackType.isLiveStream();
						pendingItem = audioItem;
		            	showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Download with autoplay for remote, non-live items. When the cache service is not
			// bound, an explicit DOWNLOAD intent carries the URI and autoplay flag instead; either
			// way the DOWNLOADED broadcast with AUTOPLAY set makes AudioCacheServiceReceiver start
			// playback.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent download = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
							startService(download);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			// Same as above, but with autoplay off, so the file is only downloaded.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent download = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				break;
				
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Stream and play both go through playTrack, which resumes from the item's saved
			// position when the cache has one.
			case 14:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the service's current item of this playlist; for any
			// other row the menu item is consumed without effect.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = false;
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
						playingPlaylist = true;
					}
					boolean currentItem = playingPlaylist && playlist.isCurrentIndex(trackIndex);
					if (currentItem) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = false;
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
						playingPlaylist = true;
					}
					boolean currentItem = playingPlaylist && playlist.isCurrentIndex(trackIndex);
					if (currentItem) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Rewind for the current item seeks the service to 0 and clears the saved position.
			// For other rows only the saved position is cleared, which needs the cache service.
			// Rows are redrawn so their progress display updates.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = false;
					boolean refreshNeeded = false;
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
						playingPlaylist = true;
					}
					boolean currentItem = playingPlaylist && playlist.isCurrentIndex(trackIndex);
					if (currentItem) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						refreshNeeded = true;
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(trackIndex), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(trackIndex), 0);
							refreshNeeded = true;
						}
					}
					if (refreshNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound cache service, or through an explicit DELETE intent when
			// it is not bound; the DELETED broadcast then shows a toast if the URI belongs to this
			// playlist.
			case 19:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.deleteFile(audioItem.uri);
						}
					} else {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							Intent delete = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
							startService(delete);
						}
					}
				}
				break;
			// Unknown groups go straight to the superclass.
			default:
				return super.onContextItemSelected(item);
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	
	/**
	 * Last status message, saved and restored with instance state and set from the audio service's
	 * ERROR broadcast.
	 */
	private String statusText;

	/**
	 * Stores the text so it survives recreation, and looks the title view up lazily because onStop
	 * and playTrack drop the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast28571_activity_title);
				
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
		
		if (podcastId == -1) {
			podcastId = AppIdResolver.resolve(this);
		}
		
    	boolean needGetTrackInfo = false;
		// Restores dialog content and menu flags. needGetTrackInfo becomes true when a fetch was
		// in flight at save time, so the pending item comes back with it.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needGetTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        
		playWhenReady = false;
		
		if (!Podcast28571_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28571_track_types, R.array.Podcast28571_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// When an info dialog must be restored, the maximum age is 0 instead of one day,
				// which is 86,400,000 ms.
				loadPlaylist((showingTrackInfo || needGetTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// Non-expandable path: the folder prefixes asset file names, and the built list is
				// shown at once.
				Playlist.PlaylistBuilder p = new Playlist.PlaylistBuilder(this);
				p.folder = "Podcast28571/podcast_playlist_709841_245803_28571";
				Playlist.PlaylistBuilder builder = p.addTracks(this, R.array.Podcast28571_track_files, R.array.Podcast28571_track_titles, R.array.Podcast28571_track_descriptions, R.array.Podcast28571_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28571_Episode";
				playlist = builder.build();
				updateAdapter();
			}
		} else {
			// A fresh start while the manager is busy still decides expandability; after
			// recreation the restored flags are kept. A spinner is started only while an expansion
			// is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28571_track_types, R.array.Podcast28571_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast28571_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Records the screen rotation at creation time in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog ad = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			result = ad;
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			result = pd;
			} break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	final int id = item.getItemId();
      	boolean handled = false;
		switch (id) {
		case R.id.preferences:
			handled = true;
			Intent settingsActivity = new Intent(this, PodcastPreferences.class);
			startActivity(settingsActivity);
			break;
		case R.id.share: {
			String postText = "";
			if (audioService != null && audioService.isActive()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
					postText = getString(R.string.listening_to, track);
				}				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (postText.length() > 0) {
						postText += " ";
					}
					postText += audioItem.uri;
				}
			} else {
				if (playlist != null) {
					int selectedIndex = playlist.getCurrentIndex();
					if (selectedIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						postText = getNowPlayingText(audioItem);
					}
				}
			}
			if (postText.length() == 0) {
				postText = getString(R.string.listening_to, AppIdResolver.getAppName(this, podcastId));
			}
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, postText);
			startActivity(sharingIntent);
			handled = true;
			} break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
        case R.id.refresh:
        	savePreferences();				
   			refreshPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
        	handled = true;
        	break;
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;	
		// Uses the same condition as onPrepareOptionsMenu: the service must be playing this
		// playlist and an index must be selected. Otherwise a toast reports that no track is
		// current.
		case R.id.goto_current_track: {
			boolean playingPlaylist = false;
			if (playlist != null && audioService != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					playingPlaylist = true;
				}
				int selectedIndex = playlist.getCurrentIndex();
				if (playingPlaylist && selectedIndex != -1) {
					final Intent i = new Intent(this, Podcast28571_Episode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("TRACK_INDEX", selectedIndex);
					Podcast28571_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(i);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			} break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		View h;
		View l;
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					h = trackInfoView.findViewById(R.id.artist_heading);
					l = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					h = trackInfoView.findViewById(R.id.album_heading);
					l = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					h = trackInfoView.findViewById(R.id.year_heading);
					l = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					h = trackInfoView.findViewById(R.id.shoutcast_heading);
					l = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					h = trackInfoView.findViewById(R.id.description_heading);
					l = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog content has been
							// laid out; the saved offset is then applied to the scroll view.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Three fetch paths. A live stream uses a remote task unless its URI failed before, in
			// which case the basic info is shown at once with ShoutcastInfo.empty(). An asset is
			// read through an asset file descriptor. Anything else is read by URI. Each task
			// reports to a listener that clears trackInfoTask and pendingItem first.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.trackType.isLiveStream()) {
					if (isNewBad7Html(item.uri)) {
						pendingItem = item;
						TrackInfoWatcher listener = new TrackInfoWatcher() {
							public void onTrackInfoAvailable(String tagTitle, String tagArtist, String tagAlbum, String tagYear, ShoutcastInfo info) {
								trackInfoTask = null;
								pendingItem = null;
								String title = item.title;
								String html = "";
								int bitRate = -1;
								// A result other than the empty sentinel counts as success: the
								// page, if present, is parsed for HTML and a bitrate, and the HTML
								// is sanitised before display. A failure records the URI in
								// lastBad7Html, so later requests for it skip the network.
								if (info != ShoutcastInfo.empty()) {
									if (info.page != null) {
										Bad7Parser bad7Parser = new Bad7Parser();
										html = bad7Parser.parseHtml(info.page);
										bitRate = bad7Parser.getBitrate();
										if (html != null) {
											html = HtmlSanitizer.sanitize(html);
										}
										if (html == null) {
											html = "";
										}
									} 
									trackInfoTitle = title;
									// With no page, html stays "" and bitRate stays -1, so the
									// stream section holds only the bitrate footer formatted with
									// -1.
									String footer = getString(R.string.bitrate, bitRate);
									if (html.length() > 0) {
										trackInfoShoutcast = html + System.getProperty("line.separator") + footer;
									} else {
										trackInfoShoutcast = footer;
									}
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showDialog(DIALOG_TRACK_INFO);
									isNewBad7Html(item.uri);
								} else {
									lastBad7Html = item.uri;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Context c = Podcast28571.this;
									Toast.makeText(c, R.string.error_unable_to_get_metadata, Toast.LENGTH_LONG).show();
								}
							}
						};
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					String metadataUri = item.uri;
					MetaDataListener listener = new MetaDataListener() {
						public void onMetaDataLoaded(TrackInfo metadata) {
							trackInfoTask = null;
							pendingItem = null;
							String title = item.title;
							String album = "";
							String artist = "";
							String year = "";
							String track = "";
							String durationString = "";
							// TrackInfo.empty() marks a failed read and ends in a toast. A null
							// result keeps the item's title with blank fields. The year line joins
							// year, track and duration with ", ": year "", track "3", duration
							// "4:05" gives "3, 4:05".
							if (metadata != TrackInfo.empty()) {
								if (metadata != null) {
									AudioTags audioTags = AudioTags.parse(metadata);
									if (audioTags != null) {
										title = audioTags.getTitle();
										album = audioTags.getAlbum();
										artist = audioTags.getArtist();
										year = audioTags.getYear();
										track = audioTags.getTrack();
										durationString = audioTags.getDuration();
									}
								}
								trackInfoTitle = title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								if (track.length() > 0) {
									if (trackInfoYear.length() > 0) {
										trackInfoYear += ", ";
									}
									trackInfoYear += track;
								}
								if (durationString.length() > 0) {
									if (trackInfoYear.length() > 0) {
										trackInfoYear += ", ";
									}
									trackInfoYear += durationString;
								}
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showDialog(DIALOG_TRACK_INFO);
							} else {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Context c = Podcast28571.this;
								Toast.makeText(c, R.string.error_unable_to_get_metadata, Toast.LENGTH_LONG).show();
							}
						}
					};
					if (item.isAsset()) {
						MetadataTask assetTask = new MetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							// Asset names are relative to the playlist folder, or to the default
							// folder when there is no playlist, so "ep1.mp3" becomes
							// "Podcast28571/podcast_playlist_709841_245803_28571/ep1.mp3".
							String folder = playlist != null ? playlist.folder : "Podcast28571/podcast_playlist_709841_245803_28571";
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(filename);
							assetTask.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Context c = Podcast28571.this;
										Toast.makeText(c, R.string.error_unable_to_get_metadata, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(metadataUri);
					}
				}
			} else {
				// No pending item, for example a restored progress dialog whose fetch already
				// finished: dismiss it and report failure.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Context c = Podcast28571.this;
							Toast.makeText(c, R.string.error_unable_to_get_metadata, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean playingPlaylist = false;
			if (playlist != null && audioService != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					playingPlaylist = true;
				}
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(playingPlaylist && currentTrack != -1);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast28571_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY(); 
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent service = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(service, audioCacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}	
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}	
		}
	}
		
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Podcast28571_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setDataStore((DataStore)null);
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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
		hideRefreshItem();
	}
	
	@Override
	protected void onToolbarSwatchReady(int strippedColor, int swatchColor) {
		if (strippedColor != -1) {
			toolbarColor = strippedColor;
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and, for the ringtone type only, that the device
	 * has a phone radio. Notification and alarm sounds skip the radio check. SetRingtoneService
	 * then gets the item, folder and type, and reports back by broadcast; each failed check shows
	 * its own toast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// First verify that there is external storage available.
		// If there's none, we can't write the ringtone.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						String errorString = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
					} else {
						boolean canSetRingtoneOnCurrentConnection = false;
						final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					    if(tm != null) {
					        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
					        	canSetRingtoneOnCurrentConnection = true;
					        }
					    }
					    
						if (!canSetRingtoneOnCurrentConnection && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// All the preconditions for success have been met, so call SetRingtoneService.
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", audioItem);
							service.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(service);
						}
					}
				} else {
					String errorString = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
				}
			} else {
				String errorString = getString(R.string.error_no_playlist);
				Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorString = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
		}
	}

	
	private int lastRotation = -1;
	/**
	 * Maps the three RingtoneManager types to display labels and throws IllegalArgumentException
	 * for anything else; setAsRingtone only passes those three types.
	 */
	private String getTypeLabel(int ringtoneType) {
		String result;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	
	/**
	 * Reconciles cache entries with the files on disk and the service's playback state on a
	 * background thread, then redraws the list when anything changed and the task was not
	 * cancelled. It reads the playlist and service fields of the activity directly, and stops
	 * early when cancelled from onStop. onPostExecute receives the Boolean change flag returned by
	 * doInBackground.
	 */
	final class CacheCleanupTask extends AsyncTask {
		
		public CacheCleanupTask() {
			
		}

		@Override
		protected final void onCancelled() {
			
		}

		@Override
		protected final Object doInBackground(Object[] params) {	
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean keepCached = CachePrefs.isAutoDelete();
				boolean autoDownloadQueued = CachePrefs.isAutoDownload();
				if (audioService != null) {
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is used as the
					// current item, and isCurrentItem is only ever acted on together with
					// playingPlaylist.
					AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// The downloaded flag is kept only when the auto-delete preference
								// is on and the file at the cached path still exists; in every
								// other case it is cleared.
								if (cacheItem.downloaded) {
									// Clear the cached flag when the cached file is no longer on disk.
									boolean inAndroidCache = keepCached && audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getString(uri)).exists();
									if (!inAndroidCache) {
										audioCacheService.putBoolean(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued remote, non-live items are downloaded without autoplay
								// when auto-download is on. A PLAYING or STREAMING mark on any
								// item other than the service's current one is reset to STOPPED.
								if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.trackType.isLiveStream()) {
											audioCacheService.download(item.uri, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !isCurrentItem) {
										audioCacheService.setType(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This runs whether or not the URI was already cached, so the current
							// item gets a STREAMING, PLAYING or PAUSED state that matches the
							// service.
							if (playingPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setType(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setType(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setType(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No service bound yet: only the downloaded flags are checked, and playback
					// states are left alone.
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Clear the cached flag when the cached file is no longer on disk.
									boolean inAndroidCache = keepCached && audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getString(uri)).exists();
									if (!inAndroidCache) {
										audioCacheService.putBoolean(uri, false);
										changed = true;
									}
								}
							}
						}
					}
	
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}



	/**
	 * Selects the index, then fetches the item through the adapter, so nothing plays without both
	 * an adapter item and a connected service. The play intent carries the index and, when the
	 * cache has one, the saved seek point; 0 counts as a seek point too. When not yet bound, the
	 * same intent is reused to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekPoint = audioCacheService.getInt(audioItem.uri);
				if (seekPoint >= 0) {
					service.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPoint);
				}
			}
			startService(service);
			trackTitleView = null;
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}


	/**
	 * Starts an expansion from the resource arrays. A track-less template playlist with the same
	 * settings as onCreate's is placed in the manager's static slot for the service to fill, and
	 * the service saves the JSON once it has expanded. The spinner runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28571_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Podcast28571/podcast_playlist_709841_245803_28571";
		playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28571_Episode";
		Podcast28571_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28571_track_files);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28571_track_titles);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28571_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28571_track_types);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28571_playlist.json");
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshItem();		
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist and data store.
	 * It scrolls back to the "listIndex" position written by savePreferences, with 0 as the
	 * default. A pending playWhenReady plays track 0 only when the service is stopped, or paused
	 * on a different list.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28571));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setDataStore(audioCacheService);
					}
				}
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				int selectedIndex = sharedPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(selectedIndex);
				}
			}
			if (playWhenReady && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				playWhenReady = false;
			}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}
	
	/**
	 * Replaced by the manager's list on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and may become the
	 * service's own instance after a connection.
	 */
	private Playlist playlist;
	
	/**
	 * Records the first fully visible row, with -1 when none is visible stored as 0, plus the
	 * playlist's playback state and current index. These keys live in the activity's own
	 * preferences, apart from the REPEAT_MODE file.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", selectedIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 there is no runtime check for this access, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Puts a progress view in the refresh slot, or, when the menu has not been created yet, flags
	 * the spinner so onCreateOptionsMenu starts it.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Restores the normal refresh icon and cancels any spinner still waiting for the menu.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist goes to the manager through its static current playlist and the intent carries
	 * only the file name; the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.action.SAVE", null, this, Podcast28571_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28571_playlist.json");
		Podcast28571_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loadIntent);
	}
	
    
    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed; audioServiceConnection
     * does the rest once connected. The requested flag prevents a second bind while the first is
     * still pending.
     */
    private void startAudioService() {
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent service = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
			bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
		}
    }

	// Hands a freshly loaded playlist to the audio service, keeping the track the service is on.
	private void applyPlaylistToService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// Callers assign the new list to playlist before calling, so both checks compare
				// the service's list with newList. When it passes neither check the method returns
				// early and the service keeps its list. When it passes matches, the index
				// carry-over is skipped.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newList)) {
						return;
					}
					int trackIndex = currentPlaylist.getCurrentIndex();
					// The service's index is kept only when it still points at the item the
					// service is playing. Otherwise the item is searched for in the new list,
					// first by item equality and then by URI; if it sat at 2 and now sits at 3,
					// the new list's current index becomes 3. An index that is not found is not
					// applied.
					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// First try to find position based on item equality, then fall back to path equality.
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newList.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The new list copies the service's playback state so rows show the right controls
				// straight away.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * STATUS_CHANGE redraws the rows. DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY set plays that
	 * URI's index in this playlist, ignoring URIs it does not contain, and binds the service if
	 * needed. DELETED toasts only for this playlist's items. LOADED for this screen's cache file
	 * reruns the cleanup, and ERROR toasts any message it carries.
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
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) { 
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = playlist != null ? playlist.indexOfUri(uri) : -1;
					if (index != -1) {
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
						if (autoplay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setUseCache(true);
							}
							// The play intent is built from literal action strings, so it works
							// even when audioService is still null and no action helper can be
							// called.
							Intent service = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, Podcast28571.this, AudioService.class);
							service.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
							service.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
							startService(service);
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					boolean isPlaylistItem = playlist != null && playlist.indexOfUri(uri) != -1;
					if (isPlaylistItem) {
						Toast.makeText(Podcast28571.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}	
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
				if (cacheName != null && cacheName.equals("Podcast28571_cache.dat")) {				
					cacheCleanupTask = new CacheCleanupTask();
					if (cacheCleanupTask != null) {
				        cacheCleanupTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast28571.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}

	}
	
	/**
	 * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
	 * redraws the rows, POSITION_CHANGED moves the seek bar and elapsed-time label, and ERROR
	 * shows its message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {				
				if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				} else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String time = TimeFormatter.formatTime(seekPosition);
							timeCurrentView.setText(time);
						}
					}
				} else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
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
			} else if ("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's list with repeat set to OFF and the current
	 * shuffle mode, pass it to the service and refresh the adapter. LOADED also saves it back.
	 * EXPANDED skips the save, because the expand request already asked the manager to save
	 * afterwards, and stops the spinner. NOT_LOADED falls back to an expansion from the resource
	 * arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingPlaylist = false;
				if (audioService != null) {
					// Checked against the old list, before it is replaced; a service with no
					// playlist also counts, so it is given the new one.
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						playingPlaylist = true;
					}
				} 
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Podcast28571_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {	
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);
					
					updateAdapter();
	
					savePlaylist();
					
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}	
					
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						playingPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Podcast28571_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {	
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylistToService(playlist);

					updateAdapter();
					
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}	
					
					supportInvalidateOptionsMenu();
				}
				
				hideRefreshItem();
			} else if ("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev245803.app709841.Podcast28571.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is converted with PlaylistStatus.valueOf, which throws
				// IllegalArgumentException for a name it does not know; only ERROR_EXPANDING stops
				// the spinner.
				String status = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
			
		}
	}
}
