/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads for it through
 * two bound services, an audio service and an audio cache service. The playlist is either built
 * directly from resource arrays or, when expandable, loaded from or expanded into a JSON file by a
 * playlist manager service. That service replies by broadcast, and the playlist then travels
 * through a static setter and getter on the manager class. onStart binds both services and
 * registers four broadcast receivers, and onStop saves the playlist, unbinds and unregisters them.
 * The receivers replace the playlist, rescan cache state and refresh rows. Row context menus are
 * built from cache and playback state; setting a track as ringtone, notification or alarm sound
 * goes through a write-settings then storage permission chain, and the pending request is kept in
 * two fields between the asynchronous steps.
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
import java.util.Date;

/**
 * Implements the playlist adapter's click and context-menu callbacks, so row taps and long presses
 * come back to this activity as onItemClick and onCreateItemContextMenu with the row position.
 */
public class Podcast28573 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static and read only by onCreateItemContextMenu, where it decides whether the two download
	 * entries can be offered for remote rows that are not yet downloaded.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * key.
	 */
	private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it from AppIdResolver, and the share actions use
	 * it to fetch the app name as fallback text.
	 */
	int channelId = -1;
	/**
	 * Request code of a set-as-sound action waiting on a dialog, the system settings screen or a
	 * permission result: 1 ringtone, 2 notification, 3 alarm, -1 none.
	 */
	private int pendingPermissionRequestCode = -1;
	/**
	 * Playlist position that the pending request applies to, -1 when nothing is pending; it is
	 * reset together with the request code once the chain finishes or is declined.
	 */
	private int pendingPermissionItem = -1;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28573_activity_title);
	}

	/**
	 * Starts as STREAM and is replaced from the podcast preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Builds share text as "title (artist, album, date) uri" and passes it as the argument of the
	 * listening_to string. For example, title "Ep 1", artist "Host", no album and a date give "Ep
	 * 1 (Host, <short date>) <uri>". Empty parts are left out together with their comma, and the
	 * brackets appear only if at least one of the three is present. With no title the uri alone is
	 * used, and with a null item or no title and no uri the format argument is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				StringBuilder builder = new StringBuilder(title);
				if (haveArtist || haveAlbum || haveYear) {
					builder.append(" (");
					if (haveArtist) {
						builder.append(artist);
						if (haveAlbum) {
							builder.append(", ").append(album);
						}
						if (haveYear) {
							// The date string is parsed and shown in the device's date format with
							// an abbreviated month and no time; the same three steps repeat in
							// each branch below.
							Date date = DateParser.parse(year);
							long timeMillisecs = date.getTime();
							String dateText = DateUtils.formatDateTime(this, timeMillisecs,
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							builder.append(", ").append(dateText);
						}
					} else if (haveAlbum) {
						builder.append(album);
						if (haveYear) {
							Date date = DateParser.parse(year);
							long timeMillisecs = date.getTime();
							String dateText = DateUtils.formatDateTime(this, timeMillisecs,
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							builder.append(", ").append(dateText);
						}
					} else if (haveYear) {
						Date date = DateParser.parse(year);
						long timeMillisecs = date.getTime();
						String dateText = DateUtils.formatDateTime(this, timeMillisecs,
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						builder.append(dateText);
					}
					builder.append(")");
				}
				// The builder holds at least the non-empty title here, so a single space separates
				// the description from the uri.
				if (builder.length() > 0) {
					builder.append(" ");
				}
				builder.append(item.uri);
				trackText = builder.toString();
			} else {
				// Without a title only the uri is used, and only when it is non-empty.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * The list shown in the recycler; replaced by the service's own instance when it matches, and
	 * by the manager's result when a load or expand finishes.
	 */
	private Playlist playlist;
	/**
	 * Set from onToolbarSwatchReady; a value of -1 leaves it unchanged.
	 */
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Bound becomes true in onServiceConnected; requested is set before bindService so a second
	 * bindAudioService call does not bind twice. onStop unbinds when either is true and clears
	 * both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Same bound and requested pair for the cache service connection, handled the same way in
	 * onStart and onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * These trackInfo strings are the contents of the track info dialog; showTrackInfo fills them,
	 * onPrepareDialog displays them and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view, saved while the dialog is showing and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched while the wait dialog is up; saved as a parcelable so a
	 * recreated activity can show the dialog again and restart the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running background fetch, kept so the wait dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True from the moment the info dialog is shown until OK or cancel; saved so the dialog
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared with an item's uri in isNewBadHtml to decide whether a live stream's remote info
	 * fetch runs; restored from and saved to the instance bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Refresh menu item captured in onCreateOptionsMenu, or null when the menu is not built yet or
	 * the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private String statusText;
	private Toast toast = null;
	private int swatchTitleColor = -536870913;
	private int swatchBodyColor = -536870913;
	/**
	 * Flipped by every blink run, so successive runs alternate between visible and invisible.
	 */
	private boolean showCurrentTime = false;
	/**
	 * Created with the looper of the thread that builds the activity; task callbacks post through
	 * it so dialog changes run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Lowercases the type name, giving "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * True when the track type and file arrays need expanding through the manager service;
	 * restored from the bundle and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private DataStore cacheSnapshot;

	// Toggles the visibility of the current time text
	private BlinkHandler currentTimeBlinker = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			// The view is looked up lazily by setCurrentTimeText, so before the first time update
			// there is nothing to toggle.
			if (currentTimeView != null) {
				if (showCurrentTime) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				showCurrentTime = !showCurrentTime;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is passed to the seek bar as is, while the text falls back
					// to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself on the seek bar every 1000 ms only while the
					// service reports playing, so the chain ends as soon as playback pauses or
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * When the menu item exists its action view becomes the refresh_progress layout; otherwise
	 * refreshSpinning records the request and onCreateOptionsMenu starts the spinner once the item
	 * is there.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears the pending flag in both cases, so a spinner requested before the menu existed is not
	 * started later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Builds an empty playlist template, hands it to the manager through its static setter, then
	 * sends EXPAND with the resource IDs of the track files, titles, descriptions and types and
	 * asks the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, which stops the spinner started here.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28573_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast28573/podcast_playlist_709841_245803_28573";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28573_Episode";
		Podcast28573_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28573_track_files);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28573_track_titles);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28573_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28573_track_types);
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28573_playlist.json");
		expandIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved JSON playlist no older than maxAgeMillisecs. A
	 * PLAYLIST_LOADED reply replaces the playlist, and PLAYLIST_NOT_LOADED falls back to
	 * refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.action.LOAD", null, this, Podcast28573_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28573_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Clears the task and pending item first, so the wait dialog's cancel listener no longer acts
	 * and a saved state will not restart the fetch; the dialog work is posted to the handler.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_WAIT_TRACK_INFO_ID);
				String separator = System.getProperty("line.separator");
				// Null and the shared empty() instance, compared by reference, both take the
				// plain-title branch.
				if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
					String streamName = shoutcastInfo.getSongTitle();
					if (streamName.length() > 0) {
						// With a song title the dialog title is the item title, a blank line, then
						// the song, for example "Show" + separator + separator + "Live set".
						trackInfoTitle = audioItem.title + separator + separator + streamName;
					} else {
						trackInfoTitle = audioItem.title;
					}
					StringBuilder builder = new StringBuilder();
					String statusString;
					// A non-zero status is shown as online, zero as offline; the listener, peak,
					// max and bitrate lines follow, one per line.
					if (shoutcastInfo.status != 0) {
						statusString = getString(R.string.metadata_status_online);
					} else {
						statusString = getString(R.string.metadata_status_offline);
					}
					builder.append(statusString).append(separator);
					builder.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(separator);
					builder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(separator);
					builder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(separator);
					builder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
					trackInfoShoutcast = builder.toString();
				} else {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are emptied so onPrepareDialog hides those rows for this
				// dialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO_ID);
				isNewBadHtml(audioItem.uri);
			}
		});
	}

	/**
	 * Applies the mode to the service and the playlist when present, then stores its enum name
	 * under REPEAT_MODE in the named preferences file with a synchronous commit. A toast is shown
	 * only for non-empty text, so the menu paths that pass null stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("REPEAT_MODE", newMode.name());
				sharedPreferencesEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One Toast is created and reused, so repeated messages replace the visible text instead of
	 * queueing further toasts.
	 */
	private void showToast(String message) {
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

	/**
	 * The same listener receives both buttons, so callers tell OK from Cancel by the which
	 * argument; the cancel listener covers dismissal by back or outside touch.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the text first so onSaveInstanceState keeps it even when the view cannot be found;
	 * the view is looked up again after onStop or playTrackAt clear it.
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
	 * Looks up the time view lazily and ignores the text when the layout has none.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Dialog IDs passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO_ID = 2;
	private final static int DIALOG_WAIT_TRACK_INFO_ID = 3;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Second step of the set-as-sound chain: request codes 1, 2 and 3 map to ringtone,
     * notification and alarm. The code and item are stored first so a dialog or
     * onRequestPermissionsResult can resume with them. With storage permission already granted it
     * acts at once and clears the pending pair; otherwise it asks, showing an explanation dialog
     * first when the platform says one is due.
     */
    private void requestSaveTrack(final int requestCode, int item) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the explanation drops the pending request, so
                                        // a later permission result cannot act on a stale item.
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Podcast28573.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * First step when the app cannot write system settings: after OK, the system
     * MANAGE_WRITE_SETTINGS screen opens for this package with request code 50, and
     * onActivityResult continues with the stored request and item. Cancel, dismissal or any other
     * button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, int item) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItem = item;
        showChoiceDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app709841"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

	/**
	 * When the service holds a different playlist that still matches the given one, the cursor is
	 * carried over: the service's current index is used if the item there is its current item,
	 * otherwise the current item is looked up in the given list by item and then by uri. For
	 * example, service index 3 whose current item now sits at position 5 gives index 5. A
	 * non-matching service playlist returns early and nothing is handed over.
	 */
	private void setPlaylistFrom(final Playlist playlistToCompare) {
		// Adjust playlist current index and state to match the audio service
		if (audioService != null && playlistToCompare != null) {
			Playlist soundBoardPlaylist = audioService.getPlaylist();
			if (soundBoardPlaylist != null) {
                Playlist.prepare();
				if (!soundBoardPlaylist.isSameAs(playlist)) {
					if (!soundBoardPlaylist.matches(playlistToCompare)) {
						return;
					}
					int currentIndex = soundBoardPlaylist.getCurrentIndex();
					// An index of -1, or one whose item differs from what the service is actually
					// playing, triggers the search below.
					if (currentIndex == -1 || !AudioItem.areSame(soundBoardPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							currentIndex = playlistToCompare.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlistToCompare.indexOfUri(currentItem.uri);
							}
						}
					}
					// A search that finds nothing leaves -1, which is not a valid index, so the
					// playlist keeps its own cursor.
					if (playlistToCompare.isValidIndex(currentIndex)) {
						playlistToCompare.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied even when no index work was needed, because the
				// context menu reads it from the playlist.
				playlistToCompare.playbackState = audioService.getPlaybackState();
            }
			// Reached also when the service has no playlist at all, so the given playlist becomes
			// the service's list.
			audioService.setPlaylist(playlistToCompare);
			audioService.playerType = 2;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// Result of the write-settings screen; on success it continues to the storage step
			// with the stored request, which needs both pending values.
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequestCode != -1 && pendingPermissionItem != -1) {
						requestSaveTrack(pendingPermissionRequestCode, pendingPermissionItem);
					}
				} else {
					// Permission still missing, so the pending request is dropped.
					pendingPermissionRequestCode = -1;
					pendingPermissionItem = -1;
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
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist the step is sent to it; otherwise only the
				// local cursor moves and the rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, and each tap cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF with a toast naming the new mode.
				Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode) {
					case OFF:
						currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(currentRepeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(currentRepeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						currentRepeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(currentRepeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Group IDs come from onCreateItemContextMenu and the item ID is the row position; groups 1 to
	 * 3 are the set-as-sound actions, the rest use the constants declared below.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
        int itemId = item.getItemId();
        // An item ID of -1 is left to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // Set ringtone
                    // Each set-as-sound group runs only when its allowed flag is set, and goes
                    // straight to the storage step only when system settings are already writable.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSaveTrack(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: // Set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSaveTrack(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: // Set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSaveTrack(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case SHARE :
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Share text comes from buildNowPlayingText; an empty result falls
                                // back to the app name.
                                String trackText = buildNowPlayingText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppIdResolver.getAppName(this, channelId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case INFO :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.isLiveStream();
                            // The info fetch is not started here: showDialog calls
                            // onPrepareDialog, which reads this field and starts the matching
                            // task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_WAIT_TRACK_INFO_ID);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Downloads apply only to remote items that are not live streams. With the
                        // cache service bound it is called directly, otherwise the request goes by
                        // intent with AUTOPLAY true, so the DOWNLOADED broadcast starts playback.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_ONLY :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Same as above, but with autoplay off.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",  null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD :
                    if (playlist != null) {
                        // Cancelling needs the bound service; without it the selection is ignored.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Stream and play both go through playTrackAt; the choice between streaming and
                // cached playback is left to the services.
                case MENU_GROUP_STREAM :
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY :
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE :
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track.
                    if (audioService != null && playlist != null) {
                        boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (usingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_STOP :
                    if (audioService != null && playlist != null) {
                        boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (usingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_REWIND :
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        boolean usingThisPlaylist = (playlist.matches(audioService.getPlaylist()));
                        // For the current track the service seeks to 0; in either case a bound
                        // cache service stores 0 for the item's uri, so playTrackAt later resumes
                        // from the start, and the rows are redrawn.
                        if (usingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(itemId), 0);
                            }
                            modified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(itemId), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy directly when bound, otherwise by DELETE
                                // intent; the DELETED broadcast then shows a toast.
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE",  null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every matched group counts as handled, even when its guard skipped the action.
            return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the recycler, restores dialog and refresh state, then either asks the manager for
	 * the playlist or builds it at once from resources. Nothing is bound here; onStart binds the
	 * services and registers the receivers that deliver a loaded playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28573_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once; the field keeps its value for the life of this instance.
		if (channelId == -1) {
			channelId = AppIdResolver.resolve(this);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog means track info is being restored, which
			// changes the load age below.
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored text is pushed into the status view right away.
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared here, so neither the service connection nor setupRecyclerAdapter starts playback
		// on their own after creation.
		autoPlayPending = false;
		// With the manager idle, an expandable playlist is loaded from its saved JSON. The maximum
		// age is one day (1000 * 60 * 60 * 24 = 86,400,000 ms), or 0 when track info is open or
		// being restored. A plain playlist is built from the resource arrays and shown at once.
		if (!Podcast28573_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28573_track_types, R.array.Podcast28573_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast28573/podcast_playlist_709841_245803_28573";
				builder = builder.addTracks(this, R.array.Podcast28573_track_files, R.array.Podcast28573_track_titles, R.array.Podcast28573_track_descriptions, R.array.Podcast28573_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28573_Episode";
				playlist = builder.build();
				setupRecyclerAdapter();
			}
		} else {
			// The manager is still busy from an earlier instance, so no new request is sent and
			// the result arrives through the receiver. Without a saved state, the expandable flag
			// is recomputed so the refresh item is offered.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28573_track_types, R.array.Podcast28573_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner again if an expand is still running.
			if (Podcast28573_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
		// Records the current rotation in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds each dialog once; removeDialog discards the cached instance so the next showDialog
	 * builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = alert
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// OK and cancel both clear the flag, so a closed dialog is not restored
						// after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case DIALOG_WAIT_TRACK_INFO_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait dialog stops the running fetch and removes the
						// dialog; without a running task the dialog is only dismissed and stays
						// cached.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_WAIT_TRACK_INFO_ID);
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
	 * Keeps the share item only when shareMenuVisible is set and the refresh item only when
	 * needRefreshAction is set, capturing refreshMenuItem so a spinner requested earlier can start
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.preferences :
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.share :
                // When the service is active the text is listening_to with its now-playing title,
                // unless that title is the no_track string, followed by the current item's uri;
                // otherwise the playlist's current item is described, and empty text falls back to
                // the app name.
                String text = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
				}
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIdResolver.getAppName(this, channelId));
                }
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the expand replaces the list.
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Both shuffle items leave handled false, so the superclass receives them.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items set the mode without a toast and pass to the superclass when there
				// is no playlist.
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				// Opens the episode screen at the current track only when the service holds this
				// playlist and it has a current index; the playlist goes through the manager's
				// static setter.
				if (playlist != null && audioService != null) {
					boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (usingThisPlaylist && currentIndex != -1) {
						Intent detailIntent = new Intent(this, Podcast28573_Episode.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast28573_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(detailIntent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				handled = false;
		}
		if (handled) {
			// Consume all items handled here
			return true;
		} else {
			// Let superclass handle common menu items
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog each field's heading, line and text are shown
	 * when the value is non-empty and hidden with GONE otherwise. For the wait dialog it starts
	 * the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			// Only fills the view while showingTrackInfo is set and the view has been inflated by
			// onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTextHeading != null) {
						artistTextHeading.setVisibility(View.VISIBLE);
					}
					if (artistTextLine != null) {
						artistTextLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTextHeading != null) {
						artistTextHeading.setVisibility(View.GONE);
					}
					if (artistTextLine != null) {
						artistTextLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumTextLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTextHeading != null) {
						albumTextHeading.setVisibility(View.VISIBLE);
					}
					if (albumTextLine != null) {
						albumTextLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumTextHeading != null) {
						albumTextHeading.setVisibility(View.GONE);
					}
					if (albumTextLine != null) {
						albumTextLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearTextLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTextHeading != null) {
						yearTextHeading.setVisibility(View.VISIBLE);
					}
					if (yearTextLine != null) {
						yearTextLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearTextHeading != null) {
						yearTextHeading.setVisibility(View.GONE);
					}
					if (yearTextLine != null) {
						yearTextLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTextHeading != null) {
						shoutcastTextHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextLine != null) {
						shoutcastTextLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastTextHeading != null) {
						shoutcastTextHeading.setVisibility(View.GONE);
					}
					if (shoutcastTextLine != null) {
						shoutcastTextLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTextHeading != null) {
						descriptionTextHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionTextLine != null) {
						descriptionTextLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog view has been laid
							// out; before that the restored offset would be lost.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTextHeading != null) {
						descriptionTextHeading.setVisibility(View.GONE);
					}
					if (descriptionTextLine != null) {
						descriptionTextLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_WAIT_TRACK_INFO_ID) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// For a live stream a remote fetch starts only when its uri differs from
				// lastBadHtml; otherwise the dialog shows at once with empty server info.
				if (audioItem.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						TrackInfoWatcher trackInfoListener = new TrackInfoWatcher() {
							@Override
							public void onTrackInfoAvailable(String title, String artist, String album, String year, final ShoutcastInfo shoutcastInfo) {
								showTrackInfo(audioItem, shoutcastInfo);
							}
							public void onTrackInfoAbort() {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_WAIT_TRACK_INFO_ID);
							}
						};
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					final TrackInfoWatcher trackInfoListener = new TrackInfoWatcher() {
						@Override
						public void onTrackInfoAvailable(String title, String artist, String album, String year, final ShoutcastInfo shoutcastInfo) {
							showTrackInfo(audioItem, shoutcastInfo);
						}
						public void onTrackInfoAbort() {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_WAIT_TRACK_INFO_ID);
						}
					};
					// Asset tracks are read from the app's assets with the playlist folder
					// prefixed, for example folder
					// "Podcast28573/podcast_playlist_709841_245803_28573" and uri "ep1.mp3" give
					// ".../ep1.mp3". Other tracks are read from their uri by a file task.
					if (audioItem.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(trackInfoListener);
						trackInfoTask = metadataTask;
						try {
							String fileName = audioItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							metadataTask.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_WAIT_TRACK_INFO_ID);
									}
								});
							}
						}
					} else {
						FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(trackInfoListener);
						trackInfoTask = fileTrackInfoTask;
						fileTrackInfoTask.execute(audioItem.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_WAIT_TRACK_INFO_ID);
					}
				});
			}
		}
	}

	/**
	 * Shows "go to current track" only when the service holds this playlist and it has a current
	 * index; supportInvalidateOptionsMenu after connections and playlist changes makes this run
	 * again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				menuItem.setVisible((usingThisPlaylist && currentIndex != -1));
			} else {
				menuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The result carries only the request code, so the item comes from pendingPermissionItem. Only
	 * a grant in the first slot acts, and the pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequestCode = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * For an expandable playlist the manager's saved status decides the step: EXPANDED expands
	 * again, SAVED reloads with a one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast28573_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24); // 1 day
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

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Uses the same keys that onCreate reads; the scroll offset is taken from the live view only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle paramBundle) {
		super.onSaveInstanceState(paramBundle);
		if (pendingTrackInfoItem != null) {
			paramBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		paramBundle.putString("LastBad7Html", lastBadHtml);
		paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		paramBundle.putString("TrackInfoTitle", trackInfoTitle);
		paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		paramBundle.putString("TrackInfoArtist", trackInfoArtist);
		paramBundle.putString("TrackInfoYear", trackInfoYear);
		paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		paramBundle.putString("TrackInfoDescription", trackInfoDescription);
		paramBundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		paramBundle.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds the audio and cache services unless bound or requested, and
	 * registers each receiver only when its field is null. onStop unregisters and nulls them, so
	 * each start and stop pair registers once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheServiceIntentFilter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
			audioCacheServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
			audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, audioCacheServiceIntentFilter);
            }
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
		}
		if (ringtoneReceiver == null) {
			IntentFilter chooseRingtoneIntentFilter = new IntentFilter("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
			chooseRingtoneIntentFilter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
			chooseRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, chooseRingtoneIntentFilter);
            }
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast28573_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Stops a running cache scan so it does not outlive the bindings.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		// The adapter drops the cache service before it is unbound below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setDataStore(null);
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
		// A body colour of -1 leaves toolbarColor unchanged.
		if (bodyTextColor != -1) {
			toolbarColor = bodyTextColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set from the binder on connection and nulled in onDestroy; most actions check it for null
	 * first.
	 */
	private AudioService audioService;
	/**
	 * When set, the first track is played once the service connects or the adapter is set up, and
	 * the flag is cleared.
	 */
	private boolean autoPlayPending;

	/**
	 * On connection the service is taken from the binder's serviceRef. A non-empty service
	 * playlist that matches ours replaces our instance, so both share one cursor and state, and
	 * the adapter shows it. An empty service receives our playlist, and a non-matching one is left
	 * alone. A cache scan then starts and the menu is rebuilt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist playlistInSoundBoardService = audioService.getPlaylist();
				if (playlistInSoundBoardService != null && playlistInSoundBoardService.size() != 0) {
					if (playlist.matches(playlistInSoundBoardService)) {
						playlist = playlistInSoundBoardService;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistInSoundBoardService);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				startCacheTask();
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Every broadcast is ignored unless the service holds this playlist. A state change redraws
	 * the rows, a position change moves the seek bar and time, and an error message goes to the
	 * status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
					// Get extra data included in the Intent
					intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int newPosition = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.formatTime(newPosition));
					}
				} else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action)) {
			}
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
	 * The first call creates the adapter with this playlist and whatever cache service is bound;
	 * later calls swap in the current playlist and, when bound, the cache service. The list then
	 * scrolls to the saved listIndex, 0 by default.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28573);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setDataStore(audioCacheService);
					}
				}
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int currentTrack = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(currentTrack);
				}
			}
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
				// A pending autoplay starts track 0 only when the service is preparing, or paused
				// on another playlist; the flag is cleared either way.
				boolean startPlayingNow = (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !usingThisPlaylist));
				if (startPlayingNow) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
	 * playback state name and current index when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int currentFirstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentFirstItem == -1) {
				currentFirstItem = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentFirstItem);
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
	 * True when the service's playlist matches this one, whether or not audio is currently
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED swap in the manager's playlist with
	 * repeat OFF, sync its cursor from the service, rebuild the adapter and, if the service had no
	 * playlist or was on the old one, hand the new list to the service. LOADED also saves,
	 * EXPANDED stops the spinner, and NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the swap, against the old playlist, to tell whether the service
				// should receive the new list.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast28573_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFrom(playlist);
					setupRecyclerAdapter();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast28573_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFrom(playlist);
					setupRecyclerAdapter();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
				if (text != null) {
					// valueOf needs the exact constant name; only ERROR_EXPANDING stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Moves the cursor, then starts the service only when the adapter has an item at the position
	 * and the service is known. A position stored in the cache for the item's uri is sent as
	 * SEEK_TO when it is 0 or more, so a rewound track starts from 0 and others resume.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
            audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int currentPosition = audioCacheService.getInt(item.uri);
				if (currentPosition >= 0) {
					intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", currentPosition);
				}
			}
			startService(intent);
			// Forces setStatusText to look the view up again.
			trackTitleView = null;
            // Also binds with the play intent when the connection is not yet established.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
		}
	}

	/**
	 * Hands the playlist through the manager's static setter and asks for it to be saved to the
	 * JSON file; the PLAYLIST_SAVED reply is not acted on.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev245803.app709841.Podcast28573.PlaylistManager.action.SAVE", null, this, Podcast28573_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28573_playlist.json");
		Podcast28573_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Needs mounted external storage, a valid index and a non-live item. A ringtone also needs a
	 * phone radio; a device reporting PHONE_TYPE_NONE gets a toast instead, while notification and
	 * alarm sounds are allowed. Without a telephony service the device is treated as having one.
	 */
	private void setTrackAsSound(final int trackIndex, final int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))	{
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean usingPhoneNetwork = true;
						if (telephonyService != null) usingPhoneNetwork = telephonyService.getPhoneType()
								!= TelephonyManager.PHONE_TYPE_NONE;
						if (usingPhoneNetwork || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setRingtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types produced by the 1 to 3 request mapping;
	 * any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Before API 23 (M) there is no runtime check for system settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Gate the ringtone, notification and alarm groups in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Group IDs shared by onCreateItemContextMenu and onContextItemSelected; they must stay
	 * distinct from each other and from the literal 1 to 3 used for the sound groups.
	 */
	private final static int SHARE = 4;
	private final static int INFO = 6;

	private final static int MENU_GROUP_DOWNLOAD = 11;
	private final static int MENU_GROUP_DOWNLOAD_ONLY = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_STREAM = 14;
	private final static int MENU_GROUP_PLAY = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_REWIND = 18;
	private final static int MENU_GROUP_DELETE = 19;

	/**
	 * shareAllowed gates the row Share entry and its handling; shareMenuVisible decides whether
	 * the toolbar Share item is kept.
	 */
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;

	/**
	 * Builds row actions only for a valid position. Without a bound cache service only Share can
	 * be added. For remote rows that are not downloaded the offers depend on cache state; for
	 * others, on the playlist's copied playback state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote items that are not yet downloaded get the download and stream options
				boolean isRemoteNotDownloaded = (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocal() && !audioCacheService.isDownloaded(selectedItem.uri));
				if (isRemoteNotDownloaded) {
					if (downloadEnabled) {
						// For example, state STREAMING allows "download" but not "download and
						// play", and it blocks Stream; QUEUED blocks both downloads but still
						// allows Stream.
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getType(selectedItem.uri);
							canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
									&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						}
						if (canDownload) {
							if (audioCacheService.getType(selectedItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getType(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getType(selectedItem.uri);
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(MENU_GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
					}
					boolean usingThisPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = usingThisPlaylist && playlist.isCurrentIndex(position);
					// Pause needs the service to be playing this row; Stop also appears when
					// paused, and Rewind when the position is past 0. Other rows offer Rewind when
					// the cache holds a position above 0.
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getInt(selectedItem.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean usingThisPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = usingThisPlaylist && playlist.isCurrentIndex(position);
					// Uses the state that setPlaylistFrom copied into the playlist rather than
					// asking the service.
					AudioService.PlaybackState audioServiceState = playlist.playbackState;
					// Play is offered for any other row, and for the current one unless it is
					// Playing.
					if (!isCurrentTrack || audioServiceState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (audioServiceState == AudioService.PlaybackState.Playing || audioServiceState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (audioServiceState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getInt(selectedItem.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for rows whose file the cache reports as downloaded.
					if (selectedItem != null && audioCacheService.isDownloaded(selectedItem.uri)) {
						menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareAllowed) {
				menu.add(SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Set from the display in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

    /**
     * Reconciles cache entries with the playlist and playback on a background thread and returns
     * whether any row changed; onPostExecute then redraws the list. Each loop checks isCancelled,
     * so the cancel in onStop ends a scan early.
     */
    final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {}
		@Override
		protected final void onCancelled() {
		}
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsNotifyDataSetChanged;
            if (playlist != null && audioCacheService != null) {
        		boolean keepDownloads = CachePrefs.isAutoDelete();
        		boolean autoDownload = CachePrefs.isAutoDownload();
        		if (audioService != null) {
        			boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
    				// When the service is on another playlist, the empty item stands in for the
    				// current item so no row counts as current.
    				AudioItem currentPlaylistItem = usingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
        			int size = playlist.size();
        			needsNotifyDataSetChanged = false;
        			for (int i = 0; i < size && !isCancelled(); i++) {
        				AudioItem item = playlist.getItem(i);
        				if (item != null) {
        					String file = item.uri;
        					boolean isCurrentPlaylistItem = item.isSameAs(currentPlaylistItem);
        					if (audioCacheService.contains(file)) {
        						CacheItem cacheItem = audioCacheService.getItem(file);
        						// A downloaded entry loses its flag unless isAutoDelete is on and
        						// the file still exists; for example, a file removed from storage
        						// while that setting is on is cleared here.
        						if (cacheItem.downloaded && !(keepDownloads && isCachedFile(file))) {
        							audioCacheService.putBoolean(file, false);
        							needsNotifyDataSetChanged = true;
        						}
        						CacheItem.CacheState cacheState = cacheItem.state;
        						if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
        							// Start downloading if configured to do so
        							if (item.isRemote() && !item.isLiveStream()) {
        								audioCacheService.download(item.uri, false, false);
        							}
        						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
        							// Mark as stopped if not the current track
        							if (!usingThisPlaylist || !isCurrentPlaylistItem) {
        								audioCacheService.setType(file, CacheItem.CacheState.STOPPED);
        								needsNotifyDataSetChanged = true;
        							}
        						}
        					}
    						// The current row's state is taken from the service: STREAMING or
    						// PLAYING while playing, PAUSED while paused, and left as is
    						// otherwise.
    						if (usingThisPlaylist && isCurrentPlaylistItem) {
    							if (audioService.isPlaying()) {
    								if (audioService.isStreaming()) {
    									audioCacheService.setType(file, CacheItem.CacheState.STREAMING);
        								needsNotifyDataSetChanged = true;
    								} else {
    									audioCacheService.setType(file, CacheItem.CacheState.PLAYING);
        								needsNotifyDataSetChanged = true;
    								}
    							} else if (audioService.isPaused()) {
        							audioCacheService.setType(file, CacheItem.CacheState.PAUSED);
        							needsNotifyDataSetChanged = true;
        						}
        					}
        				}
        			}
        		} else {
        			// Without the audio service only the downloaded flags are checked.
        			int size = playlist.size();
        			needsNotifyDataSetChanged = false;
        			for (int i = 0; i < size && !isCancelled(); i++) {
        				AudioItem item = playlist.getItem(i);
        				if (item != null) {
        					String file = item.uri;
        					if (audioCacheService.contains(file) && audioCacheService.getItem(file).downloaded
        							&& !(keepDownloads && isCachedFile(file))) {
        						audioCacheService.putBoolean(file, false);
        						needsNotifyDataSetChanged = true;
        					}
        				}
        			}
        		}
        	} else {
        		if (playlist != null) {
        			AudioCacheService service = audioCacheService;
        		}
        		needsNotifyDataSetChanged = false;
        	}
            return new Boolean(needsNotifyDataSetChanged);
        }
        /** Called on the UI thread after doInBackground has completed */
 		@Override
 		protected final void onPostExecute(Object result) {
			Boolean needsNotifyDataSetChanged = (Boolean)result;
     		// Rows are redrawn only when something changed and the task was not cancelled.
     		if (!isCancelled() && needsNotifyDataSetChanged && recyclerView != null) {
     			RecyclerView.Adapter adapter = recyclerView.getAdapter();
     			if (adapter != null) {
     				adapter.notifyDataSetChanged();
     			}
     		}
        }
 	}

	/**
	 * Holds the most recently started scan so onStop can cancel it.
	 */
	private CacheStatusTask cacheTask;

	/**
	 * Opens the episode screen at the tapped position, clearing activities above it, with the
	 * playlist passed through the manager's static setter; the launch goes through AdLoader with
	 * an ActivityLaunchAction.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position >= 0) {
			Intent detailIntent = new Intent(this, Podcast28573_Episode.class);
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.putExtra("TRACK_INDEX", position);
			Podcast28573_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.load(this, new ActivityLaunchAction(this, detailIntent));
		}
	}

	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * On connection it asks the cache service to open this screen's cache file, whose LOADED
	 * broadcast triggers another scan. It turns on cache use if the audio service holds this
	 * playlist, attaches the service to the adapter and starts a scan. On disconnect the adapter
	 * loses its data store.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCache("Podcast28573_cache.dat");
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataStore(audioCacheService);
			}
			startCacheTask();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataStore(null);
			}
		}
	};

	/**
	 * An AsyncTask runs only once, so each scan needs a new instance.
	 */
	private void startCacheTask() {
		cacheTask = new CacheStatusTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
	}

	/**
	 * False for a null or empty name or an unbound service; otherwise it checks that the path the
	 * cache service resolves exists on disk.
	 */
	private boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.resolvePath(fileName)).exists();
	}

	/**
	 * Status changes redraw the rows. A finished or already cached download autoplays only when
	 * its uri is in this playlist and AUTOPLAY was set. A deletion shows a toast for this
	 * playlist's items, a loaded cache file named for this screen triggers a scan and redraw, and
	 * errors are shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (text != null && text.length() > 0) {
					int position = playlist != null ? playlist.indexOfUri(text) : -1;
					// For example, a uri at position 2 with AUTOPLAY true sends PLAY with
					// TRACK_INDEX 2, then binds if not already bound or requested.
					boolean autoPlay = position != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
					if (autoPlay) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setUseCache(true);
						}
						Intent soundBoardIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, Podcast28573.this,
			    				AudioService.class);
						soundBoardIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", position);
						soundBoardIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
						startService(soundBoardIntent);
						bindAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
				if (text != null && text.length() > 0 && playlist != null) {
					int position = playlist.indexOfUri(text);
					if (position != -1) {
						Toast.makeText(Podcast28573.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
				String audioCacheDatabaseFileName = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
				if (audioCacheDatabaseFileName != null && audioCacheDatabaseFileName.equals("Podcast28573_cache.dat")) {
					cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
				if (text != null && text.length() > 0) {
					Toast.makeText(Podcast28573.this, text, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Binds once per stop cycle: the requested flag blocks repeat calls until onStop clears it,
	 * and the START intent carries player type 2.
	 */
	private void bindAudioService() {
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent soundBoardIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, Podcast28573.this,
	    				AudioService.class);
			soundBoardIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
			bindService(soundBoardIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

}
