/*
 * Shows a podcast playlist in a list and drives playback of its episodes through a bound audio
 * service and a bound download cache service. The playlist is either built straight from resource
 * arrays or, when it can be expanded, loaded or expanded by a separate playlist manager service,
 * which hands the result back through a static field and a broadcast. Four broadcast receivers are
 * registered in onStart and removed in onStop; they carry results from the audio, cache, ringtone
 * and playlist services back into the list. A background CacheSyncTask brings each episode's cache
 * state in line with what the audio service is playing. Context menu group ids act as action codes
 * that onContextItemSelected dispatches on, and pending fields hold a request across the storage
 * and system-settings permission steps until their results arrive.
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
import android.content.res.AssetManager;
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

/**
 * Acts as its own click listener for the player buttons and as the adapter's item and context menu
 * listener, so list rows call back into onItemClick and onCreateItemContextMenu.
 */
public class Podcast28570 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Gates the download and download-and-play entries in a remote episode's context menu; being
	 * static, it is shared by every instance.
	 */
	private static boolean downloadEnabled = false;

	/**
	 * Name of the file that the playlist manager is asked to load the expanded playlist from and
	 * save it to.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast28570_playlist.json";

	/**
	 * Stored as the folder of each playlist built here; asset lookups prepend it to a track's uri,
	 * and it is passed to the ringtone service with the item.
	 */
	private static final String PLAYLIST_KEY = "Podcast28570/podcast_playlist_709841_245803_28570";

	/**
	 * Cache file requested from the cache service on connect; the LOADED broadcast is only acted
	 * on when it names this file.
	 */
	private static final String CACHE_FILENAME = "Podcast28570_cache.dat";

	/**
	 * Dialog ids for showDialog: DIALOG_GET_TRACK_INFO shows a spinner while a lookup runs, and
	 * DIALOG_TRACK_INFO shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * True while the track info dialog is open; it is saved across recreation, and onCreate then
	 * passes an age of 0 when loading the playlist instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated content of the track info dialog, kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The track info fields are filled by showTrackInfo, saved and restored with the instance
	 * state, and rendered by onPrepareDialog, which hides each section whose value is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running lookup task; it is cancelled when the waiting dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched; it is saved as a Parcelable, so a lookup that was in
	 * progress starts again after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Uri of the last live stream whose lookup returned no info, so a repeat request for it skips
	 * the remote lookup; volatile so a write from any thread is seen by the next reader.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource arrays describe a playlist that the playlist manager must load or
	 * expand, rather than one built here directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the first track should start once both the playlist and the audio service are
	 * ready; onCreate clears it.
	 */
	private boolean autoStartPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	int themeColor = -1;
	private int toolbarColor;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and list index held across the permission
	 * dialogs; -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private static NavigationChecker themeChecker = new NavigationChecker();
	/**
	 * Read from preferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Bound is set by the connection callback and requested by the bind call; together they stop a
	 * second bind and tell onStop whether to unbind.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private Playlist playlist;
	private DataStore cacheData;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private Toast toast;
	private String statusText;
	private int unsetPosition = ~((1 << 29));
	private int unsetDuration = ~((1 << 29));
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareEnabled;
	private boolean showShareAction;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Alternates on each blink run to show or hide the current-time text.
	 */
	private boolean titleBlinkOn;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read at the end of onCreate; it stays -1 until then, or if no display is
	 * returned.
	 */
	private int rotation = -1;


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker, with the material tag, whether the parent screen can be
		// navigated to.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int alpha) {
		// Keeps the previous toolbar color when the swatch reports -1.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28570_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Returns the lowercase activity type with an event suffix, giving podcast_event.
	 */
	private static String buildAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds share text for one item: the title, then artist, album and formatted date in
	 * parentheses when present, then the uri, all wrapped by the listening_to string. For title Ep
	 * 1, artist Ann, no album and no date, it builds Ep 1 (Ann), a space and the uri. Without a
	 * title only the uri is used, and a null item gives listening_to with an empty string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String author = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlaying = title;
				if (hasAuthor || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasAuthor) {
						nowPlaying += author;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							// The date string is parsed and shown as an abbreviated date through
							// DateUtils, in the device's date format.
							long date = DateParser.parse(year).getTime();
							nowPlaying += ", " + DateUtils.formatDateTime(this, date,
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							long date = DateParser.parse(year).getTime();
							nowPlaying += ", " + DateUtils.formatDateTime(this, date,
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						long date = DateParser.parse(year).getTime();
						nowPlaying += DateUtils.formatDateTime(this, date,
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlaying += ")";
				}
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Connection to the audio service; the binder exposes the service through the reference held
	 * in serviceRef.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			// The service keeps its own playlist. An empty one is replaced with this screen's
			// playlist. A matching one replaces this screen's playlist, so the list shows the
			// service's current index and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so give it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						// Show the service's copy of the playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Resync cache states now that the service and its playlist are known.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}
				// Start the first track if that was requested before the
				// service was bound
				if (autoStartPending) {
					playTrackAt(0);
					autoStartPending = false;
				}
			}
			// Rebuild the options menu, since the go-to-current-track item depends on the service
			// being bound.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to the cache service; once bound, it is the adapter's data store and the source
	 * of per-episode download state and saved positions.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Load the cache file of this playlist
			cacheService.requestCache(CACHE_FILENAME);

			// The audio service is told to use the cache only when it already plays a playlist
			// matching this one.
			if (audioService != null) {
				if (playlist != null && playlist.matches(audioService.getPlaylist())) {
					audioService.setUseCache(true);
				}
			}

			// Give the cache data to the adapter for display
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataStore(cacheService);
			}

			// Launch a background task to sync the playlist with the cache
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Drop every reference to the unbound service's data so the list stops reading from
			// it.
			cacheServiceBound = false;
			cacheData = null;
			// Clear the cache data from the adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataStore((DataStore) null);
			}
		}
	};


	/**
	 * Each run flips the current-time text between visible and invisible, giving a blink when the
	 * run is repeated.
	 */
	private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (titleBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time text, then reposts itself one
	 * second later while the service reports playing, so it stops on its own when playback ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means none is known, and the time text falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Runs the sound-setting action for type 1, 2 or 3 when storage write permission is held.
	 * Otherwise it asks for the permission and uses the type as the request code, so
	 * onRequestPermissionsResult can tell the three apart. The type and index are stored first
	 * because the result arrives later in a separate callback. If the system says a rationale is
	 * due, a dialog explains first, and only its positive button sends the request.
	 */
	private void saveWithPermission(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationaleDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast28570.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or dismissing clears the pending request so a
									// later result cannot act on it.
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
			case 1:
				setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The action ran at once, so nothing is left pending.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the playlist manager service with a LOAD action, the playlist file name and the age
	 * limit in milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylistWithMaxAge(long ageMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast28570_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields from the item and the optional stream status, then opens the
	 * info dialog. It first clears the running task and pending track, then posts the dialog work
	 * to the handler so it runs on the handler's thread whichever thread calls it. A null or empty
	 * status leaves only the item title. Otherwise the current song title is added after a blank
	 * line, and a status block of listener counts and bitrate is built with one value per line.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// The platform line separator breaks the title and status text into lines.
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
									newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + newline
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners) + newline
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					// Artist, album and year are cleared so values from an earlier track are not
					// shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to both the service and the local playlist so they agree whether or
	 * not this playlist is playing. It then stores the mode's name under REPEAT_MODE and shows the
	 * message as a toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the value
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev245803.app709841.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show a status message if one was given
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One toast is reused so rapid changes replace its text instead of queueing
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
	}

	/**
	 * The same click listener receives both buttons and tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
									 DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True when the uri is non-null and differs from the last stream uri that gave no info; a null
	 * argument counts as not new.
	 */
	private boolean isNewErrorHtml(String html) {
		boolean isNewError = html != null && !html.equals(lastBadHtml);
		return isNewError;
	}

	/**
	 * Resolves the uri to the cache service's file path and checks that the file exists on disk;
	 * false whenever the service is unbound or the uri is null or empty.
	 */
	private boolean isCacheFileExisting(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.resolvePath(uri)).exists();
	}

	/**
	 * Shows a rationale and, on OK, opens the system screen where the user lets this package write
	 * system settings. The pending type and index survive until onActivityResult, which replays
	 * saveWithPermission if the setting is now granted.
	 */
	private void requestSettingsPermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		showRationaleDialog(getString(R.string.write_settings_permission_request),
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
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Merges the audio service's live state into a freshly loaded playlist before handing it to
	 * the service. When the service plays a different playlist that is the same list as the loaded
	 * one, the current index is carried over. It comes from the service's playlist if that index
	 * still agrees with the service's current item; otherwise the item is looked up in the new
	 * list, by item and then by uri. If the service's playlist is some other list, the method
	 * returns without replacing it.
	 */
	private void applyPlaylist(Playlist servicePlaylist) {
		if (audioService != null && servicePlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.prepare();
				if (!playingPlaylist.matches(playlist)) {
					if (playingPlaylist.isSameAs(servicePlaylist)) {
						int currentIndex = playingPlaylist.getCurrentIndex();
						// For example, if the service's playlist is at index 3 but the service is
						// playing what the loaded list holds at index 5, the lookup finds 5 and
						// that index is used.
						if (currentIndex == -1 || !AudioItem.areSame(
								playingPlaylist.getItem(currentIndex),
								audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = servicePlaylist.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = servicePlaylist.indexOfUri(currentItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}
						// A failed lookup leaves -1, which fails this check, so the loaded
						// playlist keeps its own index.
						if (servicePlaylist.isValidIndex(currentIndex)) {
							servicePlaylist.setCurrentIndex(currentIndex);
						}
					} else {
						return;
					}
				}
				// The loaded playlist takes the service's playback state so the list shows playing
				// or paused correctly.
				servicePlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, or when its playlist matched or was the
			// same list.
			audioService.setPlaylist(servicePlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Sets up the list and restores saved UI state, then chooses how to get the playlist. If the
	 * playlist manager is already loading or expanding, the screen waits for it. If the playlist
	 * is expandable, the manager is asked to load the saved file. Otherwise the playlist is built
	 * from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28570_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track info lookup was in progress; it makes the load below use an age of 0.
		boolean hasPendingTrackList = false;
		if (themeColor == -1) {
			themeColor = AppIdResolver.resolve(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				hasPendingTrackList = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the last status or error text again in the title view.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Load or build the playlist unless the manager is already working on it
		autoStartPending = false;
		// The manager is still busy, so only the flags are set, and its broadcast will deliver the
		// playlist.
		if (Podcast28570_PlaylistManager.isLoadingOrExpanding(this)) {
			// With saved state, these flags were already restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Podcast28570_track_types,
						R.array.Podcast28570_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress keeps the refresh spinner visible.
			if (Podcast28570_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast28570_track_types,
					R.array.Podcast28570_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age is 0 when track info is showing or pending, otherwise one day: 24 × 60 ×
				// 60 × 1000 = 86,400,000 ms.
				loadPlaylistWithMaxAge(showingTrackInfo || hasPendingTrackList ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// The playlist cannot be expanded, so build it from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
						this,
						R.array.Podcast28570_track_files,
						R.array.Podcast28570_track_titles,
						R.array.Podcast28570_track_descriptions,
						R.array.Podcast28570_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28570_Episode";
				playlist = resourceBuilder.build();
				// The playlist exists at once here, so the list is filled without waiting for a
				// broadcast.
				updateAdapter();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);


		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Creates the list adapter on first use or swaps the new playlist into the existing one. It
	 * then restores the scroll position saved by savePlaybackState and handles a pending
	 * autostart. Autostart only plays when the service is preparing, or paused on a different
	 * playlist. The flag is cleared either way, so it fires at most once.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						cacheService,
						R.layout.podcast_list_row_podcast28570);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// The cache service may not be bound yet; the cache connection attaches it
					// later.
					if (cacheService != null) {
						adapter.setDataStore(cacheService);
					}
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Defaults to the top of the list when no position was saved.
				int position = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			if (autoStartPending && playlist != null && audioService != null) {
				boolean isSame = playlist.matches(audioService.getPlaylist());
				// Start the playlist if the service is preparing, or paused on another playlist
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing ||
						(audioService.isPaused() && !isSame)) {
					playTrackAt(0);
				}
				autoStartPending = false;
			}
		}
	}

	/**
	 * True when the audio service holds a playlist matching this one; callers use it to decide
	 * whether a command goes to the service or acts on the local list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no runtime grant is needed to write system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * The spinner replaces the refresh menu item's view; if the menu is not built yet, the request
	 * is remembered and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the normal refresh item and drops any deferred spinner request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Hands the current playlist to the manager through its static field, then asks the manager to
	 * write the playlist file; the field is set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast28570_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast28570_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds to the audio service once; the request flag stops a second bind while the first
	 * connection is still pending. BIND_AUTO_CREATE creates the service if it is not running.
	 */
	private void startAudioService() {
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev245803.app709841.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Opens the episode screen for the tapped row and shares the playlist through the manager's
	 * static field. CLEAR_TOP clears any screens above an existing episode screen in the task. The
	 * launch is wrapped in an action passed to AdLoader.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast28570_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast28570_PlaylistManager.setPlaylist(playlist);
			AdLoader.load(this, new ActivityLaunchAction(this, intent));
		}
	}

	/**
	 * Builds a row's context menu. Each entry's group id is the action code that
	 * onContextItemSelected switches on, and its item id is the row index. Local or downloaded
	 * tracks get play, pause, stop, rewind and delete entries as the playback state allows. Remote
	 * tracks get download, cancel, stream, pause, stop and rewind entries chosen from their cache
	 * state.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without the cache service no playback or download entries are added, only share.
			if (cacheService != null) {
				if ((item == null) || !item.isRemote() || item.isLocal() ||
						cacheService.isDownloaded(item.uri)) {
					// Show the Play menu if we are not playing this track
					// or it is not playing.  If it is the current track,
					// show the Pause, Stop and Rewind menu items as needed.
					boolean canPlay = audioService != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					AudioService.PlaybackState state = playlist.playbackState;
					if (!canPlay || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, Menu.NONE,
								R.string.audio_context_menu_play);
					}
					if (canPlay) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							// Show the Pause menu item
							menu.add(16, index, Menu.NONE,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							// Show the Stop menu item
							menu.add(17, index, Menu.NONE,
									R.string.audio_context_menu_stop);
						}
						// Rewind appears only when playback has moved past the start.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// For a row that is not current, a saved resume position above zero in the
						// cache offers rewind instead.
						if (cacheService.getInt(item.uri) > 0) {
							menu.add(18, index, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}
					if (item != null && cacheService.isDownloaded(item.uri)) {
						menu.add(19, index, Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				} else {
					if (downloadEnabled) {
						String filename = item.uri;
						CacheItem.CacheState downloadState;
						// Download is offered only when the file is not queued, downloading,
						// downloaded or playing.
						boolean canDownload = cacheService != null
								&& (downloadState = cacheService.getType(filename)) != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							// Download-and-play is also hidden while the file is streaming.
							if (cacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}
					String filename2 = item.uri;
					boolean isDownloading = cacheService != null
							&& cacheService.getType(filename2) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, index, Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}

					String filename3 = item.uri;
					CacheItem.CacheState streamState;
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded or playing.
					boolean canStream = cacheService != null
							&& (streamState = cacheService.getType(filename3)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;

					if (canStream) {
						menu.add(14, index, Menu.NONE,
								R.string.audio_context_menu_stream);
					}

					boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, index, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, Menu.NONE,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getInt(item.uri) > 0) {
						menu.add(18, index, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				}
			}
			// Share is added for any valid row, whether or not the cache service is bound.
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position and playback state on every pause, and clears the
	 * retained-instance flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) and the playlist's playback
	 * state name and current index to the activity's private preferences; updateAdapter reads
	 * listIndex back to restore the scroll.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that the activity is being recreated for a
		// configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the play mode, binds the audio and cache services and registers the four receivers.
	 * Each step is guarded by a flag or a null check that onStop resets, so a start after a stop
	 * binds and registers everything again without doubling up.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Make sure the service is started and bind to it
		startAudioService();
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(
					new Intent(
							"com.mivorio.dev245803.app709841.AudioCache.action.START",
							null,
							this,
							AudioCacheService.class),
					cacheConnection,
					Context.BIND_AUTO_CREATE
			);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
			// The default category is added so broadcasts that carry it still match this filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		// Start listening for interesting changes in the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * On return to an expandable playlist, it asks for a new expansion when the manager reports
	 * EXPANDED, or reloads the saved file with a one-day age limit when the manager reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast28570_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load with a maximum age of one day.
				loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Saves the same keys that onCreate reads back. This includes the info dialog's scroll offset,
	 * taken from its scroll view, so a reopened dialog keeps its place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the sync task, unbinds both services and unregisters all receivers. The adapter loses its
	 * data store before the cache service is unbound. Cached view references are dropped; with
	 * seekBar null, the progress updater stops reposting itself.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast28570_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the expanded playlist
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setDataStore((DataStore) null);
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels a running info lookup and drops the pending track and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	/**
	 * Returns true for handled items; anything left unhandled falls through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		// Share text comes from the service's now-playing text and current uri when the service is
		// active, else from this playlist's current item, and else from the app name.
		case R.id.share: {
			String currentTrack = "";

			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					currentTrack = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (currentTrack.length() > 0) {
						currentTrack += " ";
					}
					currentTrack += item2.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					currentTrack = formatNowPlaying(playlist.getCurrentItem());
				}
			}
			if (currentTrack.length() == 0) {
				currentTrack = getString(R.string.listening_to,
						AppIdResolver.getAppName(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
			startActivity(intent);
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				));
			}
			break;
		case R.id.refresh:
			// The scroll position is saved first so the rebuilt list reopens at the same row.
			savePlaybackState();
			expandPlaylist();
			buildAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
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
		// Opens the episode screen for the current track only when the service is playing this
		// playlist and it has a current index.
		case R.id.goto_current_track:
			if (playlist == null || audioService == null) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isCurrent && currentIndex != -1) {
					Intent intent2 = new Intent(this, Podcast28570_Episode.class);
					intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent2.putExtra("TRACK_INDEX", currentIndex);
					Podcast28570_PlaylistManager.setPlaylist(playlist);
					startActivity(intent2);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
	 * playlist carrying the folder, modes and item class is first handed over through the static
	 * field, and the array ids go as extras. The manager is asked to save after expanding. The
	 * spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast28570_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = PLAYLIST_KEY;
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28570_Episode";
		Podcast28570_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast28570_track_files);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast28570_track_titles);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast28570_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast28570_track_types);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Shows go-to-current-track only while the service plays this playlist and a current index is
	 * set; the service connection and the playlist receiver invalidate the menu so this is
	 * recomputed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoItem.setVisible(isCurrent && currentTrack != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps share as a permanent toolbar action when showShareAction is set, and removes it
	 * otherwise; refresh is kept only when needRefreshAction is set. refreshMenuItem is captured
	 * here because showRefreshProgress needs the item, and a spinner requested earlier is shown
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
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
		// If refresh was enabled at onCreate time, show the action icon
		// and possibly the progress indicator if it is too early for the
		// action.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Creates the two dialogs. The info dialog clears showingTrackInfo on OK or cancel. Cancelling
	 * the waiting dialog aborts the lookup task and removes the dialog, so the next request builds
	 * a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog waiting = new ProgressDialog(this);
			dialog = waiting;
			waiting.setMessage(getString(R.string.getting_track_info));
			waiting.setIndeterminate(true);
			waiting.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs each time a dialog is shown. For the info dialog, it writes each field into its text
	 * view and shows the heading, divider and text together, or hides all three when the value is
	 * empty. For the waiting dialog, it starts the lookup that fits the track: a remote lookup for
	 * live streams, an asset metadata read for bundled tracks, and a file lookup otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows a placeholder rather than a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView a = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (a != null) {
							// The scroll is posted so it runs after the new text is laid out.
							a.post(new Runnable() {
								@Override
								public final void run() {
									a.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			if (pendingTrack != null) {
				final AudioItem track = pendingTrack;
				// A live stream whose uri matches the last one that gave no info skips the remote
				// lookup and shows the title alone.
				if (track.isLiveStream()) {
					if (isNewErrorHtml(track.uri)) {
						pendingTrack = track;
						TrackInfoWatcher listener =
								new TrackInfoWatcher() {
									public final void onTrackInfoAvailable(String title, String artist, String album, String year, ShoutcastInfo info) {
										// A real result clears the remembered uri, so a later
										// failure is recorded again.
										if (info != ShoutcastInfo.empty()) {
											lastBadHtml = null;
											showTrackInfo(track, info);
										} else {
											// The lookup hands on no page, so the stream's uri is the error text.
											String html = track.uri;
											lastBadHtml = html;
											String prefix = getString(R.string.about_stream_prefix);
											// If the text contains the about_stream_prefix string,
											// only the part after it is shown; otherwise the whole
											// uri is shown.
											int start = html.indexOf(prefix);
											if (start != -1) {
												html = html.substring(start + prefix.length());
											}
											final String error = html;
											// Dialog changes are posted to the handler, as
											// showTrackInfo does.
											if (handler != null) {
												handler.post(new Runnable() {
													@Override
													public final void run() {
														removeDialog(DIALOG_GET_TRACK_INFO);
														new ErrorInfoDialog(
																Podcast28570.this,
																getString(R.string.cannot_get_track_information_title),
																getString(R.string.cannot_get_track_information_message),
																error,
																null,
																null).show();
													}
												});
											}
										}
										// Either way the lookup is over, so its task and track are
										// released.
										trackInfoTask = null;
										pendingTrack = null;
									}
								};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = track;
					final TrackInfoWatcher listener =
							new TrackInfoWatcher() {
								public final void onTrackInfoAvailable(String title, String artist, String album, String year, ShoutcastInfo result) {
									showTrackInfo(track, result);
								}
							};
					if (track.isAsset()) {
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						try {
							AssetManager assets = getAssets();
							String file = track.uri;
							// Asset tracks sit under the playlist folder, so file a.mp3 in folder
							// f opens f/a.mp3.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							AssetFileDescriptor assetInfo = assets.openFd(file);
							task.execute(new AssetFileDescriptor[]{assetInfo});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										new ErrorInfoDialog(
												Podcast28570.this,
												getString(R.string.cannot_get_track_information_title),
												getString(R.string.cannot_get_track_information_message),
												track.uri,
												null,
												null).show();
									}
								});
							}
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					}
				}
			} else {
				// With no pending track there is nothing to look up, so the spinner is replaced by
				// an error.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							new ErrorInfoDialog(
									Podcast28570.this,
									getString(R.string.cannot_get_track_information_title),
									getString(R.string.cannot_get_track_information_message),
									getString(R.string.track_to_get_information_for_not_found),
									null,
									null).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu and treats the item id as the row
	 * index. Codes 1 to 3 set sound types after the settings and storage permission steps. Codes
	 * 11 and 12 download with or without autoplay, and 13 cancels a download. Codes 14 and 15
	 * play, 16 and 17 pause and stop the current track only, 18 rewinds and 19 deletes the cached
	 * file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			int value = item.getGroupId();
			switch (value) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(1, index);
						} else {
							requestSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(2, index);
						} else {
							requestSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(3, index);
						} else {
							requestSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						// Share text is built from the chosen row and falls back to the app name
						// when empty.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String info = formatNowPlaying(audioItem);
								if (info.length() == 0) {
									info = getString(R.string.listening_to,
											AppIdResolver.getAppName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, info);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.isLiveStream();
							// The track is stored before showDialog so onPrepareDialog can start
							// its lookup.
							pendingTrack = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream()) {
							// With the service bound, the download is requested directly;
							// otherwise a DOWNLOAD intent starts the service with the same uri and
							// autoplay flag.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							buildAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
								// This break leaves the switch, so the intent path only runs
								// without the service.
								break;
							}
							Intent downloadIntent = new Intent(
									"com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(index);
					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(index);
					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean rewound;
						// For the current track, the player also seeks to 0; for any other row,
						// only the stored resume position is reset.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getUri(index), 0);
							}
							rewound = true;
						} else if (cacheService != null) {
							cacheService.putInt(playlist.getUri(index), 0);
							rewound = true;
						} else {
							rewound = false;
						}
						// Redraw the rows so the reset position shows.
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
								break;
							}
							Intent deleteIntent = new Intent(
									"com.mivorio.dev245803.app709841.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}


	/**
	 * On return from the write-settings screen, a pending sound request is replayed through
	 * saveWithPermission if access was granted, which may then ask for storage permission; a
	 * refusal clears the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						saveWithPermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types that saveWithPermission used as request codes; a
	 * granted result sets the pending track as that sound type. The pending request is cleared
	 * afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Supplies the shuffle mode for playlists that this screen builds or receives: SEQUENTIAL, as
	 * set on its first line.
	 */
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
	 * Handles the player buttons. Play hands this playlist to the service and plays from its
	 * current index, or from 0 without a playlist. Prev and next go to the service when it plays
	 * this playlist; otherwise they move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent2 = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent2.putExtra(
							"com.mivorio.dev245803.app709841.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent2.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					startService(intent2);
					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass()
					));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String title = "";
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					title = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					title = getString(R.string.audio_shuffle_is_off);
				}

			} else if (id == R.id.indicator_repeat) {
				// Switch to the repeat mode that follows the current one
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// A missing playlist or repeat mode counts as OFF, so the cycle runs OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, and the first tap turns on single-track
				// repeat.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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
	 * Keeps the text for onSaveInstanceState and looks up the title view lazily, since onStop and
	 * playTrackAt drop the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks up the time view on first use and caches it; the call does nothing if the layout has
	 * no such view.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Makes the row current, hands this playlist to the service and sends a play intent with the
	 * index. When the cache holds a position for the uri, it is sent as SEEK_TO: a saved 0 is
	 * still sent, and a negative value sends no seek. If the service is not marked bound, the same
	 * intent is also used to bind to it.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Get the new track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int position = cacheService.getInt(audioItem.uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			// Dropping the title view makes the next status update look it up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks each condition in turn and shows a toast for the first that fails: external storage
	 * mounted, a playlist, a valid row, not a live stream and, for ringtones, a phone radio. When
	 * all pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSystemSound(int index, int soundType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {
				if (audioItem.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeLabel(soundType)),
							Toast.LENGTH_LONG).show();
				} else {
					// To set a ringtone, the device must be using the phone network.
					// If not, warn the user this won't work.
					boolean isPhoneNetwork = true;
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					// PHONE_TYPE_NONE means the device has no phone radio; that blocks only
					// ringtones, and notification and alarm sounds still go ahead.
					if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
						isPhoneNetwork = false;
					}
					if (!isPhoneNetwork && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for the error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		String soundTypeString = null;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeString;
	}

	/**
	 * Receives the ringtone service's result broadcasts; both are accepted without further action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}


	/**
	 * Handles cache service broadcasts. It redraws on status changes and starts playback when a
	 * finished download asked for autoplay. It reports deletions and errors, and resyncs when this
	 * screen's cache file finishes loading.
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
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				int position = -1;
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// The broadcast names a file by uri, so it is mapped back to a row; a file
						// not in this playlist gives -1 and is ignored.
						position = playlist.indexOfUri(fromUri);
					}
					// Start playback if it was requested with the download
					if (position != -1) {
						boolean restart = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
						if (restart) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setUseCache(true);
							}
							Intent serviceIntent = new Intent(
									"com.mivorio.dev245803.app709841.audio.action.PLAY",
									null,
									Podcast28570.this,
									AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", position);
							serviceIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
							startService(serviceIntent);
							// Makes sure a binding exists so the screen can follow the playback it
							// just started.
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				// Only deletions of this playlist's files are reported.
				if (file != null && file.length() > 0 &&
						playlist != null && playlist.indexOfUri(file) != -1) {
					Toast.makeText(
							Podcast28570.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
				// Other cache files can arrive in this broadcast, so only this screen's file
				// triggers a sync.
				if (filename != null && filename.equals(CACHE_FILENAME)) {
					// Cache file has been loaded
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute(new Void[0]);
					}
					// Update the adapter so the cache data is displayed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(
							Podcast28570.this,
							message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies playlist manager results. On load or expansion, the manager's playlist replaces the
	 * local one, with repeat OFF and the current shuffle mode, and takes the service's state
	 * through applyPlaylist. The list is then refilled. If the service had no playlist or was
	 * playing the old list, the new playlist is also given to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares the service with
				// the previous list; a service with no playlist counts as the same.
				boolean sameAsService = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				// Take the loaded playlist from the PlaylistManager and apply it
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist data = Podcast28570_PlaylistManager.getPlaylist();
				if (data != null) {
					playlist = data;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Apply properties like the playback state and the current index
					applyPlaylist(playlist);
					updateAdapter();
					// A loaded playlist is saved back at once; the expanded branch does not save,
					// because the expansion was requested with save-after-expanding.
					savePlaylist();
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so expand it.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist has been expanded.  Refresh the list.
				boolean sameAsService = audioService != null
						&& (audioService.getPlaylist() == null
						||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist data = Podcast28570_PlaylistManager.getPlaylist();
				if (data != null) {
					playlist = data;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					updateAdapter();
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				// The spinner is hidden even when the manager had no playlist to hand over.
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.mivorio.dev245803.app709841.Podcast28570.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only a failed expansion needs handling here, to stop the refresh spinner.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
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
	 * Acts on audio service broadcasts only while the service plays this playlist, so broadcasts
	 * about any other playlist leave this list alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar is null after onStop, so positions arriving then are ignored.
					if (seekBar != null) {
						int pos = 0;
						pos = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.formatTime(pos));
					}
				} else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
					// Error text replaces the status text in the title view and is kept for the
					// saved state.
					String text = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					if (text != null) {
						setStatusText(text);
					}
				}
			}
		}
	}

	/**
	 * Background pass over every episode that brings the cache service's per-file state in line
	 * with the audio service. It reads the activity's fields from the worker thread and checks
	 * isCancelled on each item, so onStop can stop it early. It returns whether anything changed,
	 * so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		// Ensure that the cache status is up to date with the service.
		// If AUTO_DOWNLOAD is on, trigger the download for queued
		// items.

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist playlist = Podcast28570.this.playlist;
			boolean updated = false;
			if (playlist == null || cacheService == null) {
				if (playlist != null) {
					AudioCacheService service = cacheService;
				}
			} else {
				// Both cache preferences are read once per pass.
				boolean isAutoDelete = CachePrefs.isAutoDelete();
				boolean isAutoDownload = CachePrefs.isAutoDownload();
				if (audioService != null) {
					// There is an audio service so we may be playing or paused
					// and need to have the playlist show a playing or paused
					// state.
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = null;
					if (isPlaying) {
						currentItem = audioService.getCurrentItem();
					} else {
						// With another playlist in the service, each item is compared against an
						// empty item.
						currentItem = AudioItem.empty();
					}
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String filename = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (cacheService.contains(filename)) {
							CacheItem cacheItem = cacheService.getItem(filename);
							// The downloaded flag is kept only when auto-delete is on and the
							// cached file still exists; in every other case it is cleared.
							if (cacheItem.downloaded && !(isAutoDelete && isCacheFileExisting(filename))) {
								cacheService.putBoolean(filename, false);
								updated = true;
							}
							// All items with the QUEUED status should be
							// be automatically downloaded.
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued remote episodes that are not live
							// streams are downloaded without autoplay.
							if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.isLiveStream()) {
									cacheService.download(item.uri, false, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A playing or streaming mark left on an episode that is no longer
								// current is reset to STOPPED.
								if (!isPlaying || !isCurrent) {
									// Reset the state
									cacheService.setType(filename, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The current episode is marked STREAMING or PLAYING depending on whether
						// the service is streaming, or PAUSED; a stopped player leaves the mark as
						// it was.
						if (isPlaying && isCurrent) {
							// Show the current item as playing, streaming or paused
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									// Show it as streaming
									cacheService.setType(filename, CacheItem.CacheState.STREAMING);
									updated = true;
								} else {
									// Show it as playing a cached file
									cacheService.setType(filename, CacheItem.CacheState.PLAYING);
									updated = true;
								}
							} else if (audioService.isPaused()) {
								cacheService.setType(filename, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without an audio service, only the downloaded flags are checked.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String filename = item.uri;
						if (cacheService.contains(filename) && cacheService.getItem(filename).downloaded
								&& !(isAutoDelete && isCacheFileExisting(filename))) {
							cacheService.putBoolean(filename, false);
							updated = true;
						}
					}
				}
			}
			// The result is boxed as a Boolean because the raw AsyncTask passes its result as an
			// Object.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; a cancelled task or a pass with no changes leaves the list
		 * alone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
