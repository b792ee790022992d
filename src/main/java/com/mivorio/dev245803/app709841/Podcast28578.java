/*
 * Shows a podcast episode list and lets the user play, download, share and inspect episodes, or
 * set one as a ringtone. Playback goes through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or loaded or
 * expanded by Podcast28578_PlaylistManager, which reports back through broadcasts. Each playlist
 * that arrives is pushed to the audio service and the RecyclerView adapter. onStart binds both
 * services and registers four receivers, and onStop saves, cancels the background cache sync,
 * unbinds and unregisters, so every use of a service field is guarded by a null or bound check.
 * Track-info dialogs, pending permission requests and list position are carried across recreation
 * through the instance bundle and preferences.
 */
package com.mivorio.dev245803.app709841;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click, item-click and context-menu listener: updatePlaylistView passes this
 * instance three times to the PlaylistAdapter, so taps on transport buttons and on list rows all
 * arrive here.
 */
public class Podcast28578 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Read only by onCreateItemContextMenu; while false, the download and download-and-play
     * entries (groups 12 and 11) are not added to a remote episode's menu.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set once onServiceConnected runs for the cache connection; cacheServiceBinding is set when
     * bindService is called. onStart checks both flags so the service is bound only once, and
     * onStop clears both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the most recently started reconciliation task so onStop can cancel it;
     * startCacheStateSync replaces the reference each time it runs.
     */
    private CacheStateSyncTask cacheStateSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. It is read in
     * onSaveInstanceState while the dialog shows, restored from the bundle in onCreate, and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text shown by dialog 2; fillTrackInfo or the metadata listener
     * fills them, onPrepareDialog hides each section whose string is null or empty, and
     * onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. It is set by context
     * group 6, cleared when the lookup finishes, fails or is cancelled, and parcelled into the
     * bundle so a recreated activity restarts the lookup in onPrepareDialog.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup for gettingTrackInfoItem. Cancelling the progress dialog cancels it, and
     * so does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved to the bundle. differsFromLastBad7Html compares a live stream's URI
     * with it; a match makes onPrepareDialog show empty stream info at once instead of starting a
     * RemoteTrackInfoTask.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resource arrays describe a playlist that the manager has to expand. It
     * decides between loading and building in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Reset to false in onCreate. onServiceConnected and updatePlaylistView each consume it once:
     * they start track 0 when it is set and then clear it.
     */
    private boolean startPlaybackWhenReady;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built or the refresh action is
     * removed. showRefreshProgress needs it to swap in the progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu applies
     * it once refreshMenuItem is found. It is also saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 should be shown. The dialog's OK button and cancel clear it,
     * and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private DataStore dataStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    /**
     * Last text written to the track title view; kept so onCreate can put it back after
     * recreation.
     */
    private String statusText;
    /**
     * -1 until onCreate resolves it through AppIdResolver; it is used for the fallback share text
     * that carries the app name.
     */
    int appNameId = -1;
    /**
     * The pendingPermission pair stores the ringtone request number (1, 2 or 3) and the row index
     * while a permission flow is running. -1 in either field means nothing is pending, and both
     * fields are set and reset together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primarySwatchColor = -536870913;
    private int secondarySwatchColor = -536870913;
    /**
     * audioServiceBound becomes true in onServiceConnected and audioServiceBinding when
     * bindService is called. bindAudioService checks both so it never binds twice, and onStop
     * unbinds when either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These enable flags gate the ringtone, notification, alarm and per-item share actions in
     * onContextItemSelected and onCreateItemContextMenu, and the toolbar share action in
     * onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareItemEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Flipped on each run of the blink runnable, so the current-time label alternates between
     * shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so the runnables posted to it by the track-info code run on the
     * looper of the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the audio service binds. The service instance is taken from the
        // ServiceBinder's serviceRef, and the service's playlist is reconciled with the one this
        // screen holds.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast28578.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Podcast28578.this.audioServiceBound = true;
            Podcast28578.isPlayerLoggingEnabled();
            // With no local playlist yet there is nothing to reconcile; PlaylistManagerReceiver
            // pushes the playlist to the service later.
            if (Podcast28578.this.playlist != null && Podcast28578.this.audioService != null) {
                Playlist servicePlaylist = Podcast28578.this.audioService.getPlaylist();
                // When the service already has a non-empty playlist and it is the same as ours,
                // the service's instance is adopted so current index and playback state are
                // shared. If it is a different playlist, the service keeps its own and this screen
                // is left unchanged.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast28578.this.playlist.isSameAs(servicePlaylist)) {
                        Podcast28578.this.playlist = servicePlaylist;
                        Podcast28578.this.audioService.playerType = 2;
                        Podcast28578.this.audioService.setUseCache(Podcast28578.isAutoPlayReady());
                        Podcast28578.isAutoPlayReady();
                        // The adapter must point at the adopted instance as well, or rows would
                        // show the stale local copy's current track and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast28578.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes ours, with
                    // isAutoPlayReady supplying true as the cache flag.
                    Podcast28578.this.audioService.setPlaylist(Podcast28578.this.playlist);
                    Podcast28578.this.audioService.playerType = 2;
                    Podcast28578.this.audioService.setUseCache(Podcast28578.isAutoPlayReady());
                }
                Podcast28578.isAutoPlayReady();
                // The service is now reachable, so a sync pass can mark the currently playing row
                // as PLAYING, STREAMING or PAUSED in the cache store.
                Podcast28578.this.startCacheStateSync();
                // A pending start request plays the first row exactly once; the flag is cleared so
                // a later reconnect does not restart playback.
                if (Podcast28578.this.startPlaybackWhenReady) {
                    Podcast28578.this.playTrack(0);
                    Podcast28578.this.startPlaybackWhenReady = false;
                }
            }
            // The menu is rebuilt so goto_current_track's visibility, which depends on the
            // service, is worked out again.
            Podcast28578.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy sets it to null.
            Podcast28578.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs once the cache service binds. It asks the service to load this screen's cache file,
        // gives the adapter the service as its DataStore and starts a sync pass.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast28578.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast28578.this.cacheServiceBound = true;
            // This file name is also what the LOADED branch of AudioCacheServiceReceiver checks
            // before it syncs and refreshes the list again.
            Podcast28578.this.audioCacheService.requestCache("Podcast28578_cache.dat");
            Podcast28578.isAutoPlayReady();
            // Cached playback is switched on only when the audio service is playing this same
            // playlist.
            if (Podcast28578.this.audioService != null && Podcast28578.this.playlist != null
                    && Podcast28578.this.playlist.isSameAs(Podcast28578.this.audioService.getPlaylist())) {
                Podcast28578.this.audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast28578.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataStore(Podcast28578.this.audioCacheService);
            }
            Podcast28578.this.startCacheStateSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast28578.this.cacheServiceBound = false;
            Podcast28578.this.dataStore = null;
            Podcast28578.isAutoPlayReady();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast28578.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataStore((DataStore) null);
            }
        }
    };
    /**
     * Each run shows the current-time label if blinkVisible is true and hides it otherwise, then
     * flips the flag. Starting from false, the first run hides the label, the second shows it, and
     * so on.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            boolean visible = false;
            if (Podcast28578.this.currentTimeView != null) {
                if (Podcast28578.this.blinkVisible) {
                    Podcast28578.this.currentTimeView.setVisibility(0);
                } else {
                    Podcast28578.this.currentTimeView.setVisibility(4);
                }
                Podcast28578.this.blinkVisible = !Podcast28578.this.blinkVisible ? true : visible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then posts itself again after
     * 1000 ms while the service reports playing. The loop stops once playback stops, or once
     * seekBar is null, which onStop sets.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast28578.this.audioService != null) {
                if (Podcast28578.this.seekBar != null) {
                    int position = Podcast28578.this.audioService.getPosition();
                    // -1 means the service has no position. The bar gets -1 and the label shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        Podcast28578.this.seekBar.setProgress(position);
                        Podcast28578.this.setCurrentTimeText(Podcast28578.formatTime(position));
                    } else {
                        Podcast28578.this.seekBar.setProgress(position);
                        Podcast28578.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast28578.this.audioService.isPlaying()) {
                        Podcast28578.this.seekBar.postDelayed(Podcast28578.this.seekBarUpdater, 1000L);
                    }
                } else {
                    Podcast28578.isPlayerLoggingEnabled();
                }
            }
        }
    };

    /**
     * Builds share text as title, then an optional parenthesised detail list, then a space and the
     * URI, and passes it into the listening_to string. For example, title "Ep 1" with artist "Ann"
     * and no album or date gives "Ep 1 (Ann) " followed by the URI. With no title the URI alone is
     * used, and with no item or URI the inserted text is empty.
     */
    private String getShareText(AudioItem item) {
        String text;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                int hasDate;
                if (date != null && date.length() > 0) {
                    hasDate = 1;
                } else {
                    hasDate = 0;
                }
                // Parentheses are added only when at least one of artist, album or date is
                // present; a title with no details becomes just "title uri".
                if (hasArtist != 0 || hasAlbum != 0 || hasDate != 0) {
                    String details = title + " (";
                    // Details are joined with ", " in the fixed order artist, album, date.
                    // Whichever is present first starts the list without a leading comma.
                    if (hasArtist != 0) {
                        details = details + artist;
                        if (hasAlbum != 0) {
                            details = details + ", " + album;
                        }
                        if (hasDate != 0) {
                            // The raw date string is parsed by DateParser, and its millisecond
                            // time is rendered with DateUtils.formatDateTime using the activity as
                            // context.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasAlbum != 0) {
                        details = details + album;
                        if (hasDate != 0) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasDate != 0) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                    title = details + ")";
                }
                // The title is known to be non-empty here, so a single space always separates it
                // from the URI.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request, then asks for external-storage write permission. Either a
     * rationale dialog appears first or the system prompt appears directly, with request code =
     * request number; the answer arrives in onRequestPermissionsResult. When permission is already
     * granted, setRingtone runs at once.
     */
    private void requestStoragePermission(int request, int itemIndex) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            // -2 is the dialog's negative button and -1 its positive one. Cancel
                            // drops the pending request, while OK raises the system prompt using
                            // the stored request number as the request code, so
                            // onRequestPermissionsResult can map it back.
                            case -2:
                                {
                                    Podcast28578.this.pendingPermissionRequest = -1;
                                    Podcast28578.this.pendingPermissionItem = -1;
                                    break;
                                }
                            case -1:
                                ActivityCompat.requestPermissions(Podcast28578.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast28578.this.pendingPermissionRequest);
                                break;
                            default:
                                {
                                    Podcast28578.this.pendingPermissionRequest = -1;
                                    Podcast28578.this.pendingPermissionItem = -1;
                                    break;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Podcast28578.this.pendingPermissionRequest = -1;
                        Podcast28578.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        } else {
            // Request numbers map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification
            // sound) and 3 to 4 (alarm sound), the same types getRingtoneTypeName accepts. For
            // example, an alarm request, number 3, calls setRingtone(index, 4).
            switch (request) {
                case 1:
                    setRingtone(itemIndex, 1);
                    break;
                case 2:
                    setRingtone(itemIndex, 2);
                    break;
                case 3:
                    setRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            // When permission was already granted, no result callback follows, so the pending pair
            // is cleared here.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the second leads PlaylistManagerReceiver to call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.action.LOAD", null,
                this, Podcast28578_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28578_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track-info lookup by clearing the task and item at once, then posts the UI work. That
     * work removes progress dialog 3, fills the fields from the stream info, scrolls to the top
     * and shows dialog 2.
     */
    private void showShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog whose cancel listener starts in a clean state.
                    Podcast28578.this.removeDialog(3);
                    Podcast28578.this.fillTrackInfo(item, info);
                    Podcast28578.this.trackInfoScrollY = 0;
                    Podcast28578.this.showingTrackInfo = true;
                    Podcast28578.this.showDialog(2);
                    Podcast28578.this.differsFromLastBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist and saves the mode name under
     * REPEAT_MODE in a preferences file. When a message is given it is shown in a reused Toast.
     * commit() writes synchronously, so the saved value is in place when the method returns.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message, as passed by the options-menu repeat items, skips the toast.
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast instance is kept and its text replaced, so repeated taps on the repeat
            // indicator update a single toast instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With real stream info (anything other than the ShoutcastInfo.empty() instance, compared by
     * reference), a non-empty song title is joined to the item title by two line separators, and a
     * status block is built. For example, "Radio" and "Tune" give "Radio", a blank line, then
     * "Tune". Artist, album and year are always blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The block is five lines in order: online or offline status (from status being
            // non-zero), current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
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
     * The same click listener is attached to both buttons, and the handler tells OK from Cancel by
     * the which value. Dismissing by back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isPlayerLoggingEnabled() {
        return false;
    }

    /**
     * False when the cache service is unbound or the URL is null or empty. Otherwise the cache
     * service maps the URL to a local path and File.exists decides.
     */
    private boolean isCachedFileOnDisk(String url) {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.resolvePath(url)).exists();
    }

    /**
     * A null URL counts as not different. While lastBad7Html is null, any non-null URL counts as
     * different.
     */
    private boolean differsFromLastBad7Html(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.formatTime(millis);
    }

    /**
     * Shows a rationale dialog whose OK button opens the system screen for changing this package's
     * system-settings permission. The pending pair is kept so onActivityResult can continue to the
     * storage permission when the user returns; Cancel, back or an outside tap clears it.
     */
    private void requestWriteSettingsPermission(int request, int itemIndex) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionItem = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case -2:
                        {
                            Podcast28578.this.pendingPermissionRequest = -1;
                            Podcast28578.this.pendingPermissionItem = -1;
                            break;
                        }
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev245803.app709841"));
                            Podcast28578.this.startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        {
                            Podcast28578.this.pendingPermissionRequest = -1;
                            Podcast28578.this.pendingPermissionItem = -1;
                            break;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Podcast28578.this.pendingPermissionRequest = -1;
                Podcast28578.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. If the service is
     * playing a different list, neither matching the current one nor the same as the new one,
     * nothing is changed. Otherwise the current index is carried over and playback state copied
     * before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist still matches the current local playlist, index
                // carrying is skipped and only playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when it still points at the item the
                    // service is actually playing. Otherwise the playing item is searched in the
                    // new list, first by item and then by URI. For example, an item at index 3
                    // that moved to 5 after a refresh gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all, so a fresh service simply
            // takes the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for saving, then writes it to the track_title view. The view is looked up
     * again whenever the cached reference is null, which playTrack and onStop cause.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return false;
    }

    /**
     * Moves the local current index, takes the row item from the adapter and, when both it and the
     * service exist, sends a play intent for that index. A saved resume position for the item's
     * URI is added when the cache store has one that is zero or more; for example, 42000 becomes
     * SEEK_TO 42000, while a negative value adds nothing.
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
            // The service is given this playlist and cache use before the intent, so the
            // TRACK_INDEX extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getInt(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Forces setStatusText to look up the title view again.
            trackTitleView = null;
            // The same play intent is used to bind, so the activity gets a service reference after
            // starting playback from an unbound state.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, 1);
            }
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid and the
     * item is not a live stream. Each failure shows a long toast. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1)
                                .show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
                        // The check is true only when a TelephonyManager exists and reports phone
                        // type 0. In that case only a ringtone (type 1) is refused; notification
                        // and alarm sounds still go ahead.
                        if ((telephonyManager != null && telephonyManager.getPhoneType() == 0 ? 0 : 1) == 0 && ringtoneType == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1)
                    .show();
        }
    }

    /**
     * Constant true; the setUseCache(isAutoPlayReady()) calls therefore pass true.
     */
    private static boolean isAutoPlayReady() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Accepts only types 1, 2 and 4, matching what requestStoragePermission and
     * onRequestPermissionsResult pass. Any other value throws IllegalArgumentException, which
     * setRingtone would raise while building its toast text.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String string;
        switch (ringtoneType) {
            case 1:
                string = getString(R.string.ringtone);
                break;
            case 2:
                string = getString(R.string.notification_sound);
                break;
            case 4:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return string;
    }

    private static boolean isPlaylistLoggingEnabled() {
        return false;
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Puts an empty template playlist as the manager's current playlist, carrying folder, manual
     * expand mode, shuffle, repeat off and item class. It then sends EXPAND with the four track
     * resource arrays, the JSON file name and a request to save afterwards. Progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28578_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast28578/podcast_playlist_709841_245803_28578";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28578_Episode";
        Podcast28578_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28578_track_files);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28578_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28578_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28578_track_types);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28578_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or otherwise points the existing one at the current
     * playlist and cache store. It then restores the saved scroll position and uses up any pending
     * start request.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast28578));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setDataStore(audioCacheService);
                    }
                }
            }
            // listIndex is written by saveListState to the activity's own preferences; 0 is used
            // when nothing was saved.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Plays track 0 when the service is Preparing, or when it is paused on a different
            // playlist (&& binds before ||). The flag is cleared either way so this happens at
            // most once.
            if (startPlaybackWhenReady && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                startPlaybackWhenReady = false;
            }
        }
    }

    /**
     * Shuffle mode applied to newly built or received playlists; the local starts as SEQUENTIAL
     * and that value is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index. onPause calls it, and so does the refresh
     * action before the playlist is replaced.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Same lazy lookup as setStatusText, here for the current-time label.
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
     * True only when the service is held and is playing a playlist that isSameAs the local one.
     * Transport controls and service broadcasts use it to decide whether they concern this screen.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * With the menu built, the refresh item's action view is swapped for the progress layout at
     * once. Otherwise the request is stored for onCreateOptionsMenu to apply.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Sets the local playlist as the manager's current playlist, then sends SAVE with the JSON
     * file name; PLAYLIST_SAVED needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.action.SAVE", null,
                this, Podcast28578_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28578_playlist.json");
        Podcast28578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a new reconciliation pass on AsyncTask's default executor each time. The field keeps
     * the latest task for cancellation in onStop.
     */
    private void startCacheStateSync() {
        cacheStateSyncTask = new CacheStateSyncTask();
        if (cacheStateSyncTask != null) {
            cacheStateSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Binds without starting playback, using the START action with player type 2. The binding flag
     * is set first so a second call before onServiceConnected does nothing.
     */
    private void bindAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, 1);
        }
    }

    /**
     * Opens the episode screen for a non-negative row index, passing the playlist through the
     * manager's current-playlist slot. The launch is wrapped in an ActivityLaunchAction that
     * AdLoader runs.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast28578_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", index);
            Podcast28578_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.load(this, new ActivityLaunchAction(this, intent));
        }
    }

    /**
     * Builds the row menu; each entry's item id is the row index, read back in
     * onContextItemSelected. Groups mean 11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete and 4 share. Playback and cache
     * entries are added only while the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        int isCurrentTrack = 1;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote items not yet downloaded get download and stream options. Local or
                // already downloaded items take the else branch with plain play controls.
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        String url = item.uri;
                        CacheItem.CacheState state;
                        int canDownload;
                        // Download is offered only when the cache state is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also held back
                        // while the item is STREAMING.
                        if (audioCacheService != null && (state = audioCacheService.getType(url)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            canDownload = 1;
                        } else {
                            canDownload = 0;
                        }
                        if (canDownload != 0) {
                            if (audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String url = item.uri;
                    // Cancel appears only while the cache state is DOWNLOADING.
                    if ((audioCacheService != null && audioCacheService.getType(url) == CacheItem.CacheState.DOWNLOADING ? 1 : 0) != 0) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUrl = item.uri;
                    CacheItem.CacheState state;
                    int canStream;
                    // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    if (audioCacheService != null && (state = audioCacheService.getType(streamUrl)) != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                        canStream = 1;
                    } else {
                        canStream = 0;
                    }
                    if (canStream != 0) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // The row is the current track only if the service plays this playlist and the
                    // index is current. When isCurrentTrack stays 1, audioService is therefore
                    // non-null for the calls below.
                    if ((audioService != null && playlist.isSameAs(audioService.getPlaylist()) ? 1 : 0) == 0 || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = 0;
                    }
                    if (isCurrentTrack != 0 && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack != 0 && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if ((audioService != null && playlist.isSameAs(audioService.getPlaylist()) ? 1 : 0) == 0 || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = 0;
                    }
                    // This branch reads the local playlist's playbackState rather than asking the
                    // service. Play is offered unless this row is current and Playing; pause is
                    // offered while Playing or Preparing, and stop in any state other than
                    // Stopped.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (isCurrentTrack == 0 || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack != 0) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items the cache store reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, even when the cache service is unbound.
            if (shareItemEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28578_activity_title);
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
     * Passes this activity and the "material" key to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write-settings screen
        if (requestCode == 50) {
            // On return from the settings screen, a granted permission continues the stored
            // request into the storage-permission step, which may set the ringtone at once. A
            // refusal drops the pending request.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play sends the service the current index (0 without a playlist), while
     * pause and stop go straight to the service. Prev and next go through the service only when it
     * plays this playlist; otherwise they just move the local current index and redraw the list
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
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
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A null repeat mode counts as OFF. Each tap advances OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF, saving the new mode and showing a toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * The item id carries the row index and the group id chooses the action. Any group listed
     * below returns true even if it did nothing, unlisted groups go to super, and an item id of -1
     * also goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int notCurrent = 0;
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Where system-settings permission is still needed (API 23+), the settings
                        // screen comes first and onActivityResult resumes with the storage step.
                        // Otherwise the storage step starts directly with the request number.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareItemEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = getShareText(audioItem);
                                // Falls back to the listening_to text built around the app name
                                // when getShareText returns an empty string.
                                String text = shareText.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppIdResolver.getAppName(this, appNameId)) : shareText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, 1)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.isLiveStream();
                            // Only stores the item and shows progress dialog 3; onPrepareDialog
                            // for id 3 picks the lookup type and starts it.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live streams and local items are skipped. When the cache service is
                        // unbound, a DOWNLOAD intent with AUTOPLAY true is sent instead; the
                        // resulting DOWNLOADED broadcast then starts playback in
                        // AudioCacheServiceReceiver.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as group 11, but the direct call passes false and the
                                // intent carries AUTOPLAY false, so a finished download does not
                                // start playing.
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    {
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 15:
                    {
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 16:
                    // Pause and stop act only on the row that is the service's current track in
                    // this playlist; other rows are ignored but still reported as handled.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ? 1 : notCurrent) != 0) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ? 1 : notCurrent) != 0) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track, seeks to 0 and clears its saved position. For any other
                // row, only the saved position is cleared, and only while the cache service is
                // bound. The list is redrawn when either case applied.
                case 18:
                    if (audioService != null && playlist != null) {
                        int rewound;
                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(itemId), 0);
                            }
                            rewound = 1;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(itemId), 0);
                            rewound = 1;
                        } else {
                            rewound = 0;
                        }
                        if (rewound != 0) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes directly when bound; otherwise sends a DELETE intent, whose DELETED
                    // broadcast shows a toast if the URI is in this playlist.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores saved state and then chooses the playlist source. If the manager
     * is idle, an expandable playlist is loaded from JSON and any other is built at once from the
     * resource arrays. If the manager is busy, only flags are recomputed and progress shown,
     * because its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Podcast28578_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppIdResolver.resolve(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo is true when a lookup was in progress or the info dialog was
            // showing before recreation.
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBad7Html = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        startPlaybackWhenReady = false;
        if (!Podcast28578_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast28578_track_types,
                    R.array.Podcast28578_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Loads with a maximum age of 86,400,000 ms, one day, or 0 when a track-info
                // dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast28578/podcast_playlist_709841_245803_28578";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast28578_track_files,
                        R.array.Podcast28578_track_titles,
                        R.array.Podcast28578_track_descriptions,
                        R.array.Podcast28578_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28578_Episode";
                // A non-expandable playlist is ready at once, so the view is filled here rather
                // than from a broadcast.
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                // Only a fresh start recomputes the flags; after recreation the bundle values are
                // kept.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast28578_track_types,
                        R.array.Podcast28578_track_files);
            }
            if (Podcast28578_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 inflates the track-info layout and keeps it in trackInfoView for onPrepareDialog
     * and scroll saving; OK and cancel both end showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel aborts the running lookup and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Podcast28578.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Podcast28578.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Podcast28578.this.trackInfoTask != null) {
                                Podcast28578.this.trackInfoTask.cancel(true);
                                Podcast28578.this.trackInfoTask = null;
                                Podcast28578.this.gettingTrackInfoItem = null;
                                Podcast28578.this.removeDialog(3);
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

    /**
     * Share is shown as a toolbar action when enabled and removed otherwise. Refresh is kept and
     * remembered only when needRefreshAction is set, and a deferred progress request is applied
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Cancels any lookup and drops the item and service references; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text plus the current URI while the service is
     * active, ignoring the no_track placeholder, and otherwise uses getShareText on the playlist's
     * current item. For example, now-playing "Ep 2" gives the listening_to text for "Ep 2", a
     * space, then the URI. An empty result falls back to the app-name text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = 1;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to,
                            AppIdResolver.getAppName(this, appNameId)) : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding, so updatePlaylistView can
                    // restore it when the new playlist arrives.
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    handled = 0;
                    break;
                }
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    handled = 0;
                    break;
                }
            // The repeat items count as handled only when a playlist exists; otherwise the item
            // passes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.goto_current_track:
                // The episode screen opens only when the service plays this playlist and a current
                // index exists; otherwise a no-current-track toast is shown.
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast28578_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast28578_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, 1).show();
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        return handled != 0 || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For id 2, each section (artist, album, year, stream info, description) is shown with its
     * text when non-empty and otherwise gone, and the title falls back to track_has_no_title. For
     * id 3, the lookup for gettingTrackInfoItem starts; with no item, the progress dialog is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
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
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it happens after the newly filled text has
                            // been laid out; an immediate scrollTo would clamp to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast28578.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live streams are queried by RemoteTrackInfoTask unless their URI equals
                // lastBad7Html. In that case empty stream info is shown at once, which gives only
                // title and description.
                if (item.isLiveStream()) {
                    if (differsFromLastBad7Html(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        TrackInfoWatcher shoutcastListener = new TrackInfoWatcher() {
                            @Override
                            public void onTrackInfoAvailable(String title, String artist, String album, String year, ShoutcastInfo info) {
                                Podcast28578.this.showShoutcastTrackInfo(item, info);
                            }
                        };
                        RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showShoutcastTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    TrackInfoWatcher listener = new TrackInfoWatcher() {
                        @Override
                        public void onTrackInfoAvailable(String title, String artist, String album, String year, ShoutcastInfo info) {
                            Podcast28578.this.trackInfoTask = null;
                            Podcast28578.this.gettingTrackInfoItem = null;
                            Podcast28578.this.removeDialog(3);
                            // An empty or missing tag title falls back to the playlist item's
                            // title. Stream info is blanked because this path is only for
                            // non-stream items.
                            Podcast28578.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            Podcast28578.this.trackInfoArtist = artist;
                            Podcast28578.this.trackInfoAlbum = album;
                            Podcast28578.this.trackInfoYear = year;
                            Podcast28578.this.trackInfoShoutcast = "";
                            Podcast28578.this.trackInfoDescription = item.description;
                            Podcast28578.this.trackInfoScrollY = 0;
                            Podcast28578.this.showingTrackInfo = true;
                            Podcast28578.this.showDialog(2);
                        }

                        // TrackInfo.empty() is passed to onTrackInfoError; any other value goes to
                        // the interface's default handling.
                        @Override
                        public void onMetaDataLoaded(TrackInfo trackInfo) {
                            // A file whose tags could not be read arrives as TrackInfo.empty().
                            if (trackInfo == TrackInfo.empty()) {
                                onTrackInfoError();
                            } else {
                                TrackInfoWatcher.super.onMetaDataLoaded(trackInfo);
                            }
                        }

                        // Shows the dialog with just the item's own title and description.
                        public void onTrackInfoError() {
                            Podcast28578.this.showShoutcastTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    // Assets are read through an AssetFileDescriptor; other URIs go to
                    // FileTrackInfoTask as strings.
                    if (item.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the folder and URI joined by "/", or the URI alone
                            // when the folder is null or empty. For example, folder "shows" and
                            // URI "ep1.mp3" give "shows/ep1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast28578.this.removeDialog(3);
                                        Podcast28578.this.fillTrackInfo(item, null);
                                        Podcast28578.this.trackInfoScrollY = 0;
                                        Podcast28578.this.showingTrackInfo = true;
                                        Podcast28578.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask urlTask = new FileTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast28578.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(isSamePlaylist && currentIndex != -1 ? true : visible);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4 when the first result is granted
     * (0). The pending pair is cleared afterwards for every request code, including codes passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only expandable playlists are refreshed. A manager status of EXPANDED triggers a new
     * expansion, SAVED a load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Podcast28578_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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

    /**
     * The dialog scroll position is read from the live ScrollView only while the info dialog
     * shows; otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers. Each is guarded by a flag or null
     * check, so repeated starts without a stop do not register twice, and onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, 1);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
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
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync pass, unbinds and unregisters. The adapter's store is cleared before the cache
     * service is unbound so rows stop reading it. audioService keeps its reference until
     * onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Podcast28578_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateSyncTask != null) {
            cacheStateSyncTask.cancel(true);
            cacheStateSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setDataStore((DataStore) null);
        }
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
        // Dropping the cached views makes the lazy lookups find them again. seekBar being null
        // also stops the seekBarUpdater loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 is ignored, so a missing swatch keeps the previous color.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED install the manager's current playlist with repeat OFF and the
         * current shuffle mode, sync it with the service and redraw; LOADED also saves it.
         * NOT_LOADED falls back to expanding, and an ERROR carrying status ERROR_EXPANDING hides
         * the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int updateService = 1;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old local playlist before it is replaced. The service is
                // updated again only when it exists and either has no playlist or is playing the
                // same list, so updateService = 1 guarantees audioService is non-null below.
                if (Podcast28578.this.audioService == null
                        || Podcast28578.this.audioService.getPlaylist() != null && !Podcast28578.this.audioService.getPlaylist().isSameAs(Podcast28578.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Podcast28578.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast28578.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast28578_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast28578.this.playlist = loadedPlaylist;
                    Podcast28578.this.playlist.repeatMode = repeatMode;
                    Podcast28578.this.playlist.shuffleMode = shuffleMode;
                    Podcast28578.this.syncServicePlaylist(Podcast28578.this.playlist);
                    Podcast28578.this.updatePlaylistView();
                    Podcast28578.this.savePlaylist();
                    if (updateService != 0) {
                        Podcast28578.this.audioService.setPlaylist(Podcast28578.this.playlist);
                        Podcast28578.this.audioService.playerType = 2;
                    }
                    Podcast28578.isPlaylistLoggingEnabled();
                    Podcast28578.isPlayerLoggingEnabled();
                    Podcast28578.isAutoPlayReady();
                    Podcast28578.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Podcast28578.this.expandPlaylist();
            } else if ("com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Podcast28578.this.audioService == null
                        || Podcast28578.this.audioService.getPlaylist() != null && !Podcast28578.this.audioService.getPlaylist().isSameAs(Podcast28578.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Podcast28578.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast28578.this.getShuffleMode();
                Playlist expandedPlaylist = Podcast28578_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Podcast28578.this.playlist = expandedPlaylist;
                    Podcast28578.this.playlist.repeatMode = repeatMode;
                    Podcast28578.this.playlist.shuffleMode = shuffleMode;
                    Podcast28578.this.syncServicePlaylist(Podcast28578.this.playlist);
                    Podcast28578.this.updatePlaylistView();
                    if (updateService != 0) {
                        Podcast28578.this.audioService.setPlaylist(Podcast28578.this.playlist);
                        Podcast28578.this.audioService.playerType = 2;
                    }
                    Podcast28578.isAutoPlayReady();
                    Podcast28578.this.supportInvalidateOptionsMenu();
                }
                Podcast28578.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev245803.app709841.Podcast28578.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not in the enum.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Podcast28578.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list. DOWNLOADED and ALREADY_IN_CACHE may start playback, and
     * DELETED toasts for URIs in this playlist. LOADED for this screen's cache file starts a sync
     * and redraws, and ERROR toasts a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Podcast28578.isAutoPlayReady();
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast28578.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast28578.this.playlist != null
                            && Podcast28578.this.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast28578.this,
                                R.string.downloaded_file_deleted, 1).show();
                    }
                } else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
                    if (filename != null && filename.equals("Podcast28578_cache.dat")) {
                        Podcast28578.this.startCacheStateSync();
                        RecyclerView.Adapter adapter = Podcast28578.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast28578.this, errorMessage, 1).show();
                    }
                }
            } else {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index;
                    if (Podcast28578.this.playlist != null) {
                        index = Podcast28578.this.playlist.indexOfUri(fromUri);
                    } else {
                        index = -1;
                    }
                    // Playback starts only when the URI is in this playlist and the broadcast's
                    // AUTOPLAY extra is true, as set by download-and-play (group 11).
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false)) {
                        if (Podcast28578.this.audioService != null) {
                            Podcast28578.this.audioService.setPlaylist(Podcast28578.this.playlist);
                            Podcast28578.this.audioService.playerType = 2;
                            Podcast28578.this.audioService.setUseCache(Podcast28578.isAutoPlayReady());
                        }
                        // Plays through an explicit PLAY intent so it works even while unbound,
                        // then binds so the activity gets a service reference.
                        Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null,
                                Podcast28578.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                        Podcast28578.this.startService(playIntent);
                        Podcast28578.this.bindAudioService();
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED redraws
     * rows, POSITION_CHANGED moves the seek bar and label (0 when the extra is missing), and ERROR
     * puts the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast28578.this.isServicePlaylistCurrent()) {
                if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast28578.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast28578.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
                        Podcast28578.this.seekBar.setProgress(position);
                        Podcast28578.this.setCurrentTimeText(Podcast28578.formatTime(position));
                    } else {
                        Podcast28578.isPlayerLoggingEnabled();
                    }
                } else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Podcast28578.isNowPlayingLoggingEnabled();
                } else if (!"com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast28578.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and walks the playlist to reconcile each cache entry with the
     * files on disk and the service's playback. It returns whether anything changed, and
     * onPostExecute redraws the list only then. It reads activity fields directly, so onStop
     * cancels it, and the loop checks isCancelled on every item.
     */
    final class CacheStateSyncTask extends AsyncTask {
        public CacheStateSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (Podcast28578.this.playlist != null && Podcast28578.this.audioCacheService != null) {
                boolean cleanupEnabled = CachePrefs.isAutoDelete();
                boolean resumeEnabled = CachePrefs.isAutoDownload();
                if (Podcast28578.this.audioService != null) {
                    boolean isSamePlaylist = Podcast28578.this.playlist.isSameAs(Podcast28578.this.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so isSameTrack compares each row against that empty item.
                    AudioItem currentItem = isSamePlaylist ? Podcast28578.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast28578.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = Podcast28578.this.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (Podcast28578.this.audioCacheService.contains(url)) {
                                CacheItem cacheItem = Podcast28578.this.audioCacheService.getItem(url);
                                // The downloaded flag is reset unless cleanupEnabled is on and the
                                // file exists on disk.
                                if (cacheItem.downloaded && (cleanupEnabled && Podcast28578.this.isCachedFileOnDisk(url) ? 1 : 0) == 0) {
                                    Podcast28578.this.audioCacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With resumeEnabled, entries left QUEUED are downloaded again
                                // without autoplay, skipping live streams and non-remote items.
                                if (resumeEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.isLiveStream()) {
                                        Podcast28578.this.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameTrack)) {
                                    Podcast28578.this.audioCacheService.setType(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while it plays, depending on isStreaming, or PAUSED while
                            // paused. Each write counts as a change even when the state was
                            // already the same.
                            if (isSamePlaylist && isSameTrack) {
                                if (Podcast28578.this.audioService.isPlaying()) {
                                    if (Podcast28578.this.audioService.isStreaming()) {
                                        Podcast28578.this.audioCacheService.setType(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        Podcast28578.this.audioCacheService.setType(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (Podcast28578.this.audioService.isPaused()) {
                                    Podcast28578.this.audioCacheService.setType(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-flag rule is applied.
                    int size = Podcast28578.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = Podcast28578.this.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (Podcast28578.this.audioCacheService.contains(url) && Podcast28578.this.audioCacheService.getItem(url).downloaded
                                    && (cleanupEnabled && Podcast28578.this.isCachedFileOnDisk(url) ? 1 : 0) == 0) {
                                Podcast28578.this.audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (Podcast28578.this.playlist != null) {
                    AudioCacheService service = Podcast28578.this.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && changed && Podcast28578.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast28578.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
