/*
 * Shows a podcast's episode list and controls playback through a bound audio service, while a
 * bound cache service tracks downloads and resume positions for each episode. onCreate either
 * builds the playlist straight from resource arrays or, for an expandable list, asks a
 * playlist-manager service to load or expand it; the manager answers with broadcasts that replace
 * the shared playlist field. onStart binds both services and registers four receivers, and onStop
 * undoes all of it, so broadcasts and service callbacks are only handled between those two calls.
 * Context-menu groups route each row to play, pause, stop, rewind, download, delete, share, info
 * lookup or set-as-sound actions. A background sync task reconciles the cache states of all items
 * with what the audio service is actually playing.
 */
package com.mivorio.dev245803.app709841;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. The shared fields (playlist, audioService, audioCacheService) are written
 * on the main thread by the service connections and receivers, but PodcastSyncTask also reads them
 * from its background thread.
 */
public class Podcast28569 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog; the two values must stay distinct.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_LOOK_UP_TRACK_ID = 3;

	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppIdResolver, and the share
	 * fallbacks pass it to getAppName.
	 */
	int appColor = -1;
	/**
	 * Static, so it is shared by every instance; while false, onCreateItemContextMenu never offers
	 * the "download" and "download and play" entries (groups 11 and 12).
	 */
	private static boolean downloadActionsEnabled = false;
	/**
	 * Shared checker consulted by isParentReachable.
	 */
	private static MivorioActivity.NavigationChecker parentNavigation = new MivorioActivity.NavigationChecker();

	/**
	 * Pending request code (1 ringtone, 2 notification, 3 alarm) kept across the asynchronous
	 * permission dialogs, because those callbacks only get back a code or nothing at all; -1 means
	 * no request is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the item that the pending set-as-sound request applies to; it is reset to
	 * -1 together with permissionRequestCode after every outcome.
	 */
	private int permissionItemId = -1;
	/**
	 * Refreshed from the preferences in every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so that rapid repeat-mode taps replace the shown text rather than
	 * queueing one toast per tap.
	 */
	private Toast toast = null;
	private int unsetPosition = -536870913;
	private int unsetDuration = -536870913;

	/**
	 * The three flags below gate context-menu groups 1, 2 and 3 in onContextItemSelected; while
	 * one is false, choosing that group does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates both adding the share entry (group 4) to the context menu and acting on it.
	 */
	private boolean shareEnabled = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
	 * or removed from the menu.
	 */
	private boolean shareButtonVisible = false;
	private Playlist playlist;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private boolean timeBlinkToggle = false;
	private final Handler handler = new Handler();
	private int toolbarColor;
	private String statusText;
	private int displayRotation = -1;
	/**
	 * Each run flips the current-time view between visible and invisible: with the toggle false
	 * the view is hidden and the toggle becomes true, so the next run shows it again.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkToggle) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkToggle = !timeBlinkToggle;
			}
		}
	});
	/**
	 * Polls the service position into the seek bar and time label, and reschedules itself 1000 ms
	 * later only while the service reports playing, so the loop ends by itself once playback
	 * pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 still goes to the seek bar unchanged, but the label shows
					// "0:00" instead of a formatted negative time.
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
    /**
     * Runs when bindService succeeds. It either gives the service this activity's playlist, when
     * the service holds none or an empty one, or adopts the service's own playlist when it
     * matches, so that both sides share one object and index changes made by the service show up
     * in the list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service; the audioService null check a few
			// lines down covers the case where that reference yields null.
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else {
					// When the lists differ, the service keeps its own playlist and this activity
					// keeps showing its list without taking over playback.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				// Starts a fresh cache sync now that the service's current item is known, so the
				// rows show the correct playing, streaming or paused states.
				syncTask = new PodcastSyncTask();
				if (syncTask != null) syncTask.execute();
				// A play request deferred until binding completes starts from track 0 and is
				// cleared, so it fires only once.
				if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Rebuilds the options menu so that onPrepareOptionsMenu can reevaluate whether "go to
			// current track" should be shown.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			audioServiceBound = false;
		}
	};
	private boolean audioServiceBound;
	private AudioService audioService;
	private boolean audioServiceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBinding;
	/**
	 * Runs when the cache service binds: asks it to load this list's cache file, turns cache use
	 * on in the audio service if it is playing this list, gives the adapter the data store, and
	 * starts a sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The file name must equal the one AudioCacheServiceReceiver checks in its LOADED
			// branch, or the follow-up sync and redraw never happen.
			audioCacheService.requestCache("Podcast28569_cache.dat");
			if ((audioService != null) && (playlist != null) 
					&& playlist.matches(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setDataStore(audioCacheService);
			syncTask = new PodcastSyncTask();
			if (syncTask != null) syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Drops every view of the cache so that the rows stop reading a store that is gone.
			cacheServiceBound = false;
			cacheIndex = null;
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setDataStore(null);
		}
	};
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private DataStore cacheIndex;
	private SetRingtoneReceiver setRingtoneReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * The trackInfo fields below hold the text of the track-info dialog. The lookup callbacks fill
	 * them, onPrepareDialog hides any section whose text is null or empty, and they are saved and
	 * restored through the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running or about to start; it is saved under "GettingTrackInfo"
	 * and cleared once a result or a cancel arrives.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task; the progress dialog's cancel and onDestroy both cancel it.
	 */
	TrackInfoTask currentTrackTask;
	/**
	 * Uri of the last live stream whose lookup gave no info. hasNewHtml compares against it, so
	 * asking again for the same stream shows the empty result at once instead of starting another
	 * remote task.
	 */
	volatile String lastFailedHtml;
	/**
	 * True when the track arrays describe a list that must be loaded or expanded by the playlist
	 * manager; it decides between the manager path and the local build in onCreate, saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set in onCreate for expandable lists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open; its OK button and cancel clear it, and onCreate uses it
	 * to pick a max age of 0 when reloading.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the share text "title (artist, album, date) uri" from whichever parts are present.
	 * For example, title "Ep 1", artist "A", no album and a date d give "Ep 1 (A, <d formatted as
	 * an abbreviated date>) <uri>". An item without a title falls back to its uri alone.
	 */
	private String describeItem(AudioItem item) {
		String label = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			final String title = item.title;
			final String artist = item.artist;
			final String album = item.album;
			final String date = item.date;
			final boolean haveArtist = (artist != null) && (artist.length() > 0);
			final boolean haveAlbum = (album != null) && (album.length() > 0);
			final boolean haveDate = (date != null) && (date.length() > 0);
			label = title;
			// The parentheses are added only when at least one of artist, album or date is
			// present; a title with none of them gets just " <uri>" appended.
			if (haveArtist || haveAlbum || haveDate) {
				label += " (";
				if (haveArtist) {
					label += artist;
					if (haveAlbum) label += ", " + album;
					if (haveDate) label += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				} else if (haveAlbum) {
					label += album;
					if (haveDate) label += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				} else if (haveDate) {
					label += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				label += ")";
			}
			if (label.length() > 0) label += " ";
			label += item.uri;
		} else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			label = item.uri;
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Below API 23 (M) there is no runtime grant for writing system settings, so the method
	 * reports true; from M on it asks Settings.System.canWrite.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Second step of set-as-sound, after the write-settings check. It stores the code and item
	 * first because the dialog and onRequestPermissionsResult read them back later. If permission
	 * is already granted, it acts at once; otherwise it shows a rationale dialog or asks the
	 * system directly.
	 */
	private void requestStoragePermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		permissionItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK button re-issues the request with the stored code; cancel,
			// a negative tap or the back key clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Podcast28569.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionItemId = -1;
										break;
								}
							}
						};
				final DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
						};
				showPermissionRationale(message, listener, cancelListener);
			} else {
				// The result arrives in onRequestPermissionsResult, which maps the code back to a
				// sound type with the same 1/2/3 table.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Same mapping as the context-menu groups: 1 ringtone, 2 notification, 3 alarm; any
			// other code does nothing, but still clears the pending state.
			switch (requestCode) {
				case 1:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON list, accepting a saved copy no older than
	 * maxAge milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
	 * second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent service =
				new Intent("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.action.LOAD",
						null,   // URI
						this,
						Podcast28569_PlaylistManager.class);
		service.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28569_playlist.json");
		service.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(service);
	}

	/**
	 * Completes a live-stream lookup. It clears the task and pending item at once, then posts the
	 * dialog work to the handler, which was created with the activity on the main thread, so that
	 * the dialog calls run there whatever thread delivers the callback.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		currentTrackTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOOK_UP_TRACK_ID);
					// A null result or the empty() instance counts as no info: the uri is recorded
					// as failed so the next lookup for it skips the network, and only the item's
					// own title is shown.
					if ((result == null) || (result == ShoutcastInfo.empty())) {
						lastFailedHtml = item.uri;
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String lineBreak = System.getProperty("line.separator");
						// A non-empty song title is appended to the item title after a blank line,
						// e.g. "Station" then two line breaks then "Song".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ lineBreak + lineBreak + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline (status non-zero means online), current
						// and unique listeners, peak, maximum, and bitrate.
						trackInfoShoutcast =
								(
										(result.status != 0)
												? getString(R.string.metadata_status_online)
												: getString(R.string.metadata_status_offline)
								)
										+ lineBreak
										+ getString(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners)
										+ lineBreak
										+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
										+ lineBreak
										+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
										+ lineBreak
										+ getString(R.string.metadata_bitrate,
										result.bitrate);
					}
					// Streams carry no artist, album or year here, so these are blanked and
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then persists its name under
	 * REPEAT_MODE with commit, which writes synchronously. The toast appears only for non-empty
	 * text; the options-menu callers pass null and change the mode silently.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		// The preferences file is named after another activity class, so the stored mode lives in
		// that shared file rather than in this activity's own preferences.
		final SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by button id; back or an
	 * outside tap goes to the cancel listener, so the pending state is cleared on every way out
	 * except OK.
	 */
	private void showPermissionRationale(
			final String reason,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(reason)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and the path the cache
	 * resolves for it exists on disk.
	 */
	private boolean isCachedFile(final String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.resolvePath(uri)).exists();
	}

	/**
	 * True for any non-null uri other than the last failed one; while lastFailedHtml is null,
	 * every non-null uri counts as new.
	 */
	private boolean hasNewHtml(final String html) {
		return (html != null) && ! html.equals(lastFailedHtml);
	}

	/**
	 * First step of set-as-sound on devices that require a grant to write settings. OK opens the
	 * system write-settings screen for this package with request code 50; onActivityResult then
	 * rechecks the grant and continues with the storage permission using the stored code and item.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		permissionItemId = itemId;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev245803.app709841"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
						}
					}
				};
		final DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				};
		showPermissionRationale(message, listener, cancelListener);
	}

	// Brings the service's playlist in line with a freshly loaded one, keeping the current track.
	private void updateServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very playlist object, the index
				// reconciliation is skipped and only the state is copied and the list handed over.
				if (! servicePlaylist.isSameAs(playlist)) {
					// The service is playing some other list: it is left untouched, and the new
					// list is not handed over.
					if (! servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// If the service's recorded index no longer points at the item actually
					// playing, the item is searched in the new list, first by identity and then by
					// uri. For example, a service index of 3 while the playing episode sits at
					// index 5 of the refreshed list yields 5.
					int current = servicePlaylist.getCurrentIndex();
					if ((current == -1)
							|| ! AudioItem.areSame(servicePlaylist.getItem(current),
									audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							current = newPlaylist.indexOf(currentItem);
							if (current == -1) {
								current = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							current = -1;
						}
					}
					// An index that is not valid, such as -1 when nothing is found, leaves the new
					// list's own current index as it is.
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// Carries the service's playback state over so that the rows of the new list show
				// the right play or pause markers.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all, which hands it the new list
			// without reconciliation.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text in statusText so that onSaveInstanceState can store it, and looks the view up
	 * lazily because onStop and playTrack clear the cached reference.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Starts playback of one row: it sets the playlist index first so the service receives the
	 * list already pointing at the track, then sends the play action. When the cache holds a
	 * resume position of 0 or more for the item, it is passed as SEEK_TO. Without an adapter item
	 * or a bound service, only the index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null,  // URI
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int currentPosition = audioCacheService.getInt(item.uri);
				if (currentPosition >= 0) {
					intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", currentPosition);
				}
			}
			startService(intent);
			// Clears the cached title view so that the next showStatusText looks it up again.
			trackTitleView = null;
			// The same play intent is reused for binding, so a service that was only started also
			// becomes bound to this activity.
			if (! audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist, which must happen before startService.
	 */
	private void savePlaylist() {
		final Intent service =
				new Intent("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.action.SAVE",
						null,   // URI
						this,
						Podcast28569_PlaylistManager.class);
		service.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28569_playlist.json");
		Podcast28569_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item and a non-live item,
	 * then a telephony requirement that applies only to ringtones, and hands item, folder and type
	 * to SetRingtoneService. Each failed check shows a toast instead.
	 */
	private void setAsSound(int itemId, int soundType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					if (item.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						final TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// Counts as telephony unless a TelephonyManager exists and reports
						// PHONE_TYPE_NONE. For example, a device without a phone can still set a
						// notification or alarm sound, but a ringtone request gets the wifi toast.
						boolean hasTelephony =
								! ((phone != null) &&
										(phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
						if (hasTelephony || (soundType != RingtoneManager.TYPE_RINGTONE)) {
							final Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(service);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used when the playlist has no repeat mode of its own, and to reset every loaded or expanded
	 * playlist in PlaylistManagerReceiver.
	 */
	private static Playlist.RepeatMode getRepeatDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Only the three RingtoneManager types are mapped; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int soundType) {
		final String name;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays. A template
	 * playlist carrying folder, modes and item class is published through setCurrentPlaylist
	 * first, so the manager can read it; the manager is also told to save the result. The refresh
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent service =
				new Intent("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.action.EXPAND",
						null,   // URI
						getApplicationContext(),
						Podcast28569_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast28569/podcast_playlist_709841_245803_28569";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28569_Episode";
		Podcast28569_PlaylistManager.setCurrentPlaylist(builder.build());
		service.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28569_track_files);
		service.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28569_track_titles);
		service.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28569_track_descriptions);
		service.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28569_track_types);
		service.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28569_playlist.json");
		service.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, passing this activity as context and both listeners; later
	 * calls only swap in the current playlist and data store. It then scrolls to the position
	 * saved under "listIndex", defaulting to 0.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast28569));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) adapter.setDataStore(audioCacheService);
				}
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(index);
			}
			// A deferred play request starts track 0 only when the service is still Preparing or
			// is paused on a different list; the flag is cleared either way.
			if (startPlaybackPending && (playlist != null) && (audioService != null)) {
				final boolean sameList = playlist.matches(audioService.getPlaylist());
				if ((audioService.getPlaybackState() == AudioService.PlaybackState.Preparing) || (audioService.isPaused() && ! sameList)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * The starting value is non-null, so the method returns SEQUENTIAL, which expandPlaylist,
	 * onCreate and the playlist receiver stamp onto every list they build or load.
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
	 * Stores the first fully visible row, falling back to 0 when none is fully visible
	 * (NO_POSITION), together with the playlist's playback state and current index; refreshAdapter
	 * reads listIndex back to restore the scroll.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) position = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * Looks the time view up lazily, because it may not exist yet when the first position update
	 * arrives.
	 */
	private void showCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * True whenever the bound service holds a playlist matching this one, whether the audio is
	 * playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		final boolean playing =
				(audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Shows the progress layout in the refresh item's place; if the menu has not been built yet,
	 * it records the request so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * For the info dialog, it fills each section from the trackInfo fields; for the lookup dialog,
	 * it starts the lookup that fits the pending item. The framework calls it on each showDialog,
	 * so the lookup restarts every time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description follow the same rule: null or
				// empty text hides the heading, the divider and the text; otherwise all three are
				// shown.
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because a scrollTo before the text is laid out
							// has no effect; this restores the offset saved in
							// onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_LOOK_UP_TRACK_ID) {
			// Live streams use a remote lookup unless their uri failed before; assets are read
			// through an asset descriptor with MetadataTask; anything else goes to
			// FileTrackInfoTask by uri.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackItem = item;
						final TrackInfoWatcher watcher =
								new TrackInfoWatcher() {
									public void onTrackInfoAvailable(
											String title,
											String artist,
											String album,
											String year,
											ShoutcastInfo info) {
										showTrackInfo(item, info);
									}
								};
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(watcher);
						currentTrackTask = task;
						task.execute(item.uri);
					} else {
						// A stream that already failed skips the network and shows the dialog with
						// only its own title.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					final TrackInfoWatcher watcher =
							new TrackInfoWatcher() {
								public void onTrackInfoAvailable(
										final String title,
										final String artist,
										final String album,
										final String year,
										ShoutcastInfo info) {
									currentTrackTask = null;
									pendingTrackItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_LOOK_UP_TRACK_ID);
												if (title != null) {
													trackInfoTitle = title;
												} else {
													trackInfoTitle = item.title;
												}
												trackInfoArtist = (artist != null) ? artist : "";
												trackInfoAlbum = (album != null) ? album : "";
												trackInfoYear = (year != null) ? year : "";
												trackInfoDescription = item.description;
												trackInfoShoutcast = "";
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO_ID);
											}
										});
									}
								}
							};
					if (item.isAsset()) {
						final MetadataTask task = new MetadataTask(watcher);
						currentTrackTask = task;
						try {
							String filename = item.uri;
							String folder = playlist.folder;
							// Assets live under the playlist folder, so folder "F" and uri "a.mp3"
							// open "F/a.mp3"; a null or empty folder opens the uri as given.
							if ((folder != null) && ! folder.equals("")) {
								filename = folder + '/' + filename;	
							}
							AssetFileDescriptor file = getAssets().openFd(filename);
							task.execute(file);
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still appears with the
							// item's own title and description, so the user is not left with the
							// spinner.
							e.printStackTrace();
							currentTrackTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_LOOK_UP_TRACK_ID);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO_ID);
									}
								});
							}
						}
					} else {
						final FileTrackInfoTask task = new FileTrackInfoTask(watcher);
						currentTrackTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed again through the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_LOOK_UP_TRACK_ID);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				final LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills its
				// children and onSaveInstanceState reads its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_LOOK_UP_TRACK_ID:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task with interruption and
				// clears the pending item so the lookup is not restarted; with no task, nothing
				// else happens.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						final TrackInfoTask task = currentTrackTask;
						if (task != null) {
							task.cancel(true);
							currentTrackTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_LOOK_UP_TRACK_ID);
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
	 * Sets up the list, restores the saved dialog, status and menu flags, then obtains a playlist.
	 * When the manager is idle, an expandable list is loaded through it and a fixed list is built
	 * here from the resource arrays. When the manager is busy, its pending broadcast will supply
	 * the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28569_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appColor == -1) {
			appColor = AppIdResolver.resolve(this);
		}
		boolean showingDialog;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog counts as open when an info lookup was pending or the info dialog was
			// showing.
			showingDialog = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingDialog = false;
		}
		startPlaybackPending = false;
		if (! Podcast28569_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28569_track_types,
					R.array.Podcast28569_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; while a dialog was open, 0 is passed instead.
				loadPlaylist((! showingTrackInfo && ! showingDialog) ? 86400000L : 0L);
			} else {
				// Fixed lists come straight from the four parallel resource arrays, with no
				// manager round trip.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast28569/podcast_playlist_709841_245803_28569";
				final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Podcast28569_track_files,
						R.array.Podcast28569_track_titles,
						R.array.Podcast28569_track_descriptions,
						R.array.Podcast28569_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28569_Episode";
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		} else {
			// After recreation the saved flags are kept; only a fresh start recomputes whether the
			// list is expandable.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast28569_track_types, R.array.Podcast28569_track_files);
			}
			if (Podcast28569_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the request code used when opening the write-settings screen. If the grant is
			// now present and a request is still pending, the flow continues to the storage
			// permission; otherwise the pending state is dropped.
			case 50:
				if (canWriteSettings()) {
					if ((permissionRequestCode != -1) && (permissionItemId != -1)) {
						requestStoragePermission(permissionRequestCode, permissionItemId);
					}
				} else {
					permissionRequestCode = -1;
					permissionItemId = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array means the request was interrupted, so nothing is
				// set.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared after every result, including codes handed to the
		// superclass.
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	/**
	 * Binds the audio and cache services and registers the four receivers. Each step is guarded by
	 * a bound, binding or null check so a repeated onStart never binds or registers twice; onStop
	 * undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		if ((! cacheServiceBound) && ! cacheServiceBinding) {
			cacheServiceBinding = true;
			final Intent intent =
					new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START",
							null,   // URI
							this,
							AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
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
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.ERROR");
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
	// An expandable list is saved unless the manager is already saving or expanding it, which
	// would race with this save.
	if (playlistExpandable && ! Podcast28569_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync task is cancelled so its loop stops early and onPostExecute skips the redraw.
		final PodcastSyncTask task = syncTask;
		if (task != null) {
			task.cancel(true);
			syncTask = null;
		}
		// Checking the binding flag too means a bind that is still in progress is also released.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		// The adapter drops the data store before the cache service is unbound.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setDataStore(null);
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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
		// These view references are cleared so that they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the info dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saving the list position on every pause lets refreshAdapter restore it after a reload.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * On return to an expandable list, it re-expands when the manager's status is EXPANDED and
	 * reloads a copy up to 24 hours old when it is SAVED; any other status leaves the list as it
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			final PlaylistStatus status = Podcast28569_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Cancels the lookup so that its callback cannot show dialogs on a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTrackTask != null) {
			currentTrackTask.cancel(true);
			currentTrackTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public void onClick(View target) {
		if (target != null) {
			int id = target.getId();
			// Play hands the service this playlist and plays its current index, or 0 when there is
			// no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(),
							null,  // URI
							this,
							audioService.getClass());
					final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(),
							null,  // URI
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null,  // URI
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this list, prev and next are sent to it; otherwise only
				// the local index moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getPrevAction(),
							null,  // URI
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getNextAction(),
							null,  // URI
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle mode is fixed; only the message text is looked up.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode currentMode =
						((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : getRepeatDefault();
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				switch (currentMode) {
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
	 * Builds a row's context menu. Local or downloaded items get playback entries; remote items
	 * not yet downloaded get download and stream entries. The group ids match the cases of
	 * onContextItemSelected, and the item id is the playlist index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		if ((playlist != null) && playlist.isValidIndex(itemId)) {
			final AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// This branch covers items that can play without downloading: a null item, a
				// non-remote item, a local item, or one already downloaded.
				if ((item == null) || ! item.isRemote()
						|| item.isLocal() || audioCacheService.isDownloaded(item.uri)) {
					final boolean sameList = (audioService != null) && playlist.matches(audioService.getPlaylist());
					final boolean isCurrent = sameList && playlist.isCurrentIndex(itemId);
					// The state comes from the playlist, not the service. For example, a current
					// item that is Playing gets Pause and Stop, plus Rewind if the position is
					// past 0, but no Play.
					final AudioService.PlaybackState state = playlist.playbackState;
					if (! isCurrent || (state != AudioService.PlaybackState.Playing)) {
						menu.add(15, itemId, 0,
								R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if ((state == AudioService.PlaybackState.Playing)
								|| (state == AudioService.PlaybackState.Preparing)) {
							menu.add(16, itemId, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, itemId, 0,
									R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, itemId, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// For an item that is not current, Rewind is offered only when the cache
						// holds a resume position past 0.
						final int position = audioCacheService.getInt(item.uri);
						if (position > 0) {
							menu.add(18, itemId, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, itemId, 0,
								R.string.audio_context_menu_delete);
					}
				} else {
					// Download entries appear only when the item is not queued, downloading,
					// downloaded or playing; "download and play" is also withheld while it
					// streams.
					if (downloadActionsEnabled) {
						final CacheItem.CacheState downloadState = audioCacheService.getType(item.uri);
						if ((downloadState != CacheItem.CacheState.QUEUED)
								&& (downloadState != CacheItem.CacheState.DOWNLOADING)
								&& (downloadState != CacheItem.CacheState.DOWNLOADED)
								&& (downloadState != CacheItem.CacheState.PLAYING)) {
							if (audioCacheService.getType(item.uri)
									!= CacheItem.CacheState.STREAMING) {
								menu.add(11,
										itemId, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12,
									itemId, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13,
								itemId, 0, R.string.audio_context_menu_cancel_download);
					}
					final CacheItem.CacheState streamState = audioCacheService.getType(item.uri);
					if ((streamState != CacheItem.CacheState.STREAMING)
							&& (streamState != CacheItem.CacheState.DOWNLOADING)
							&& (streamState != CacheItem.CacheState.DOWNLOADED)
							&& (streamState != CacheItem.CacheState.PLAYING)) {
						menu.add(14,
								itemId, 0, R.string.audio_context_menu_stream);
					}
					// For remote items, Pause requires live playback from the service, while Stop
					// requires playing or paused.
					final boolean isCurrent = (audioService != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, itemId, 0,
								R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, itemId, 0,
								R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, itemId, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.uri) > 0) {
						menu.add(18, itemId, 0,
								R.string.audio_context_menu_rewind);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4,
						itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Opens the episode screen for the tapped index, clearing activities above it. The playlist is
	 * published through the manager first so the episode screen can reach it, and the launch goes
	 * through AdLoader; negative indexes are ignored.
	 */
	@Override
	public void onItemClick(int itemNumber) {
		if (itemNumber >= 0) {
			final Intent intent = new Intent(this, Podcast28569_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", itemNumber);
			Podcast28569_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.load(this, new ActivityLaunchAction(this, intent));
		}
	}

	/**
	 * Dispatches on the menu group, with the item id as playlist index. Groups 1 to 3 first check
	 * the write-settings grant, then storage; an item id of 0xffffffff (-1) goes straight to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled = true;
		if (itemId != 0xffffffff) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						final Intent intent;
						if (playlist != null) {
							final AudioItem currentItem = playlist.getItem(itemId);
							if (currentItem != null) {
								// The share text comes from describeItem, with the app name as
								// fallback when it is empty.
								String text = describeItem(currentItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppIdResolver.getAppName(this, appColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null) {
							listItem.isLiveStream();
							pendingTrackItem = listItem;
							showDialog(DIALOG_LOOK_UP_TRACK_ID);
						}
					}
					break;
				// Groups 11 and 12 both download; the last argument (true for 11, false for 12)
				// requests autoplay. When the cache service is unbound, the same request goes out
				// as a DOWNLOAD intent with an AUTOPLAY extra.
				case 11:
					if (playlist != null) {
						final AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null) {
							if (listItem.isRemote()
									&& ! listItem.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(listItem.uri, false, true);
								} else {
									final Intent service =
											new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
													null,   // URI
													getApplicationContext(),
													AudioCacheService.class);
									service.putExtra(
											"com.mivorio.dev245803.app709841.extra.FROM_URI", listItem.uri);
									service.putExtra(
											"com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
									startService(service);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null) {
							if (listItem.isRemote() && ! listItem.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(listItem.uri, false, false);
								} else {
									final Intent service =
											new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
													null,   // URI
													getApplicationContext(),
													AudioCacheService.class);
									service.putExtra(
											"com.mivorio.dev245803.app709841.extra.FROM_URI", listItem.uri);
									service.putExtra(
											"com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
									startService(service);
								}
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
						final AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null) {
							audioCacheService.cancelDownload(listItem.uri);
						}
					}
					break;
				case 14:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if ((audioService != null) && (playlist != null)) {
						final boolean sameList = playlist.matches(audioService.getPlaylist());
						if (sameList && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							final Intent intent = new Intent(audioService.getPauseAction(),
									null,  // URI
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						final boolean sameList = playlist.matches(audioService.getPlaylist());
						if (sameList && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							final Intent intent = new Intent(audioService.getStopAction(),
									null,  // URI
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Rewind seeks the service to 0 when the item is current, and always stores 0 as
				// the resume position so that playTrack later passes SEEK_TO 0.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean refresh = false;
						final boolean sameList = playlist.matches(audioService.getPlaylist());
						if (sameList && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUri(itemId), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(itemId), 0);
							refresh = true;
						}
						if (refresh) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (playlist != null) {
						final AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(listItem.uri);
							} else {
								final Intent service =
										new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE",
												null,   // URI
												getApplicationContext(),
												AudioCacheService.class);
								service.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", listItem.uri);
								startService(service);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * "Go to current track" is visible only when the service plays this list and the list has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null)) {
				final boolean sameList = playlist.matches(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				visible = sameList && (index != -1);
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null,  // URI
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.preferences:
				final Intent prefsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(prefsActivity);
				handled = true;
				break;
			// When the service is active, the share text is "listening to <now playing>" plus the
			// item uri, skipping the no-track placeholder; otherwise it describes the playlist's
			// current item, and finally falls back to the app name.
			case R.id.share:
				String text = "";
				if ((audioService != null) && audioService.isActive()) {
					final String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
							&& ! title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (text.length() > 0) text += " ";
						text += item1.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppIdResolver.getAppName(this, appColor));
				}
				final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);
				handled = true;
				break;
			// The scroll position is saved before expanding so that refreshAdapter can return to
			// it when the new list arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle items leave handled false, so they fall through to the superclass.
			case R.id.shuffle_mode_on:
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if ((playlist != null) && (audioService != null)) {
					final boolean sameList = playlist.matches(audioService.getPlaylist());
					final int index = playlist.getCurrentIndex();
					if (sameList && (index != -1)) {
						final Intent intent = new Intent(this, Podcast28569_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast28569_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}

		if (! handled) handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is either pinned to the toolbar with an icon or removed; refresh is kept
		// only when needRefreshAction is set, and a spinner requested earlier starts here.
		if (shareButtonVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * -1 means no color was found, so the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the binding flag before bindService, so onStart and the autoplay receiver cannot start
	 * a second bind while the first is still pending.
	 */
	private void startAudioService() {
		if (! audioServiceBound && ! audioServiceBinding) {
			audioServiceBinding = true;
			final Intent intent =
					new Intent("com.mivorio.dev245803.app709841.audio.action.START",
							null,   // URI
							this,
							AudioService.class);
			// Player type 2 is the same value every play path in this class sets on the service.
			intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Supplies the audio_main layout, whose ids (recycler, track_title, time_current,
	 * contentAdLayout) this class looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28569_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return false;
	}

	/**
	 * The "material" key selects which parent check applies.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reacts to cache broadcasts: it redraws on status changes, reports deletions of this list's
	 * files, autoplays finished downloads that asked for it, and re-syncs once this list's cache
	 * file is loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion toast appears only when the uri belongs to this playlist.
				final String uri =
						intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if ((playlist != null) && (playlist.indexOfUri(uri) != -1)) {
						Toast.makeText(Podcast28569.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int trackIndex = playlist != null ? playlist.indexOfUri(uri) : -1;
					// Only a download started with AUTOPLAY true for a uri in this list plays: the
					// service gets the playlist, a PLAY intent carries the index, and
					// startAudioService makes sure the service is bound.
					if ((trackIndex != -1)
							&& intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setUseCache(true);
						}
						final Intent service =
								new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY",
										null,   // URI
										Podcast28569.this,
										AudioService.class);
						service.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
						service.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
						startService(service);
						startAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename =
						intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
				// Other lists' cache files are ignored; only this one triggers the sync and
				// redraw.
				if ((filename != null) && filename.equals("Podcast28569_cache.dat")) {
					syncTask = new PodcastSyncTask();
					if (syncTask != null) syncTask.execute();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
				;
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
				final String message =
						intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast28569.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every audio broadcast unless the service plays this list. State changes redraw the
	 * rows, position changes move the seek bar and time label, and errors show their message as
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position =
								intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatTime(position));
					}
				} else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					;
				} else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
					;
				} else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
					final String status =
							intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					if (status != null) {
						showStatusText(status);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Applies manager results. On PLAYLIST_LOADED and PLAYLIST_EXPANDED, the new list replaces the
	 * field, takes the default repeat and shuffle modes, and is reconciled with the service and
	 * the adapter.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameList is computed before the field is replaced, so it tests whether the
				// service had no list or was following the previous one.
				final boolean sameList = (audioService != null) 
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatDefault();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Podcast28569_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					// Only a service that was following the old list, or had none, is switched to
					// the new one.
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved copy, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the load branch but without savePlaylist, since expandPlaylist already
				// asks the manager to save after expanding.
				final boolean sameList = (audioService != null) 
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatDefault();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Podcast28569_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev245803.app709841.Podcast28569.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
					// only ERROR_EXPANDING stops the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The most recent sync task; each connect and each LOADED broadcast replaces it, and onStop
	 * cancels it.
	 */
	private PodcastSyncTask syncTask;
	/**
	 * Walks the playlist in the background and brings each item's cache entry in line with the
	 * flags and with what the service is playing. It returns whether anything changed, so the main
	 * thread redraws only then.
	 */
	final class PodcastSyncTask extends AsyncTask<Void, Void, Boolean> {
		public PodcastSyncTask() {
			super();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean dataSetNeedsRefresh = false;
			if (playlist != null) {
				if (audioCacheService != null) {
					// When wifiOnly (read from isAutoDelete) is false, every entry marked
					// downloaded gets false written for its uri. When it is true, this happens
					// only if the file is missing on disk.
					final boolean wifiOnly = CachePrefs.isAutoDelete();
					final boolean autoDownload = CachePrefs.isAutoDownload();
					if (audioService != null) {
						final boolean sameList = playlist.matches(audioService.getPlaylist());
						// While the service plays another list, items are compared against
						// AudioItem.empty() rather than the service's current item.
						final AudioItem playingItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
						final int size = playlist.size();
						// The loop checks isCancelled on each step so that onStop can end it
						// early.
						for (int index = 0; (index < size) && ! isCancelled(); index++) {
							final AudioItem item = playlist.getItem(index);
							if (item != null) {
								final String uri = item.uri;
								final boolean isNowPlaying = item.isSameAs(playingItem);
								if (audioCacheService.contains(uri)) {
									CacheItem cacheItem = audioCacheService.getItem(uri);
									if (cacheItem.downloaded
											&& ! (wifiOnly && isCachedFile(uri))) {
										audioCacheService.putBoolean(uri, false);
										dataSetNeedsRefresh = true;
									}
									final CacheItem.CacheState state = cacheItem.state;
									// With auto-download on, queued remote items that are not live
									// streams start downloading without autoplay.
									if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
										if (item.isRemote() && ! item.isLiveStream()) {
											audioCacheService.download(item.uri, false, false);
										}
									} else if (((state == CacheItem.CacheState.PLAYING)
											|| (state == CacheItem.CacheState.STREAMING))) {
										// An entry left marked as playing or streaming for an item
										// that is no longer current is reset to STOPPED.
										if (! sameList || ! isNowPlaying) {
											audioCacheService.setType(uri, CacheItem.CacheState.STOPPED);
											dataSetNeedsRefresh = true;
										}
									}
								}
								// The current item takes its state from the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged when
								// stopped.
								if (sameList && isNowPlaying) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											audioCacheService.setType(uri, CacheItem.CacheState.STREAMING);
											dataSetNeedsRefresh = true;
										} else {
											audioCacheService.setType(uri, CacheItem.CacheState.PLAYING);
											dataSetNeedsRefresh = true;
										}
									} else if (audioService.isPaused()) {
										audioCacheService.setType(uri, CacheItem.CacheState.PAUSED);
										dataSetNeedsRefresh = true;
									}
								}
							}
						}
					} else {
						// With no audio service, only the downloaded marks are checked.
						final int size = playlist.size();
						for (int index = 0; (index < size) && ! isCancelled(); index++) {
							final AudioItem item = playlist.getItem(index);
							if (item != null) {
								final String uri = item.uri;
								if (audioCacheService.contains(uri)
										&& audioCacheService.getItem(uri).downloaded
										&& ! (wifiOnly && isCachedFile(uri))) {
									audioCacheService.putBoolean(uri, false);
									dataSetNeedsRefresh = true;
								}
							}
						}
					}
				}
			}
			return dataSetNeedsRefresh;
		}

		@Override
		protected void onCancelled() {
			;
		}

		@Override
		protected void onPostExecute (Boolean dataSetNeedsRefresh) {
			// A cancelled task or one with no changes leaves the list as it is.
			if (! isCancelled() && dataSetNeedsRefresh) {
				if (recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
