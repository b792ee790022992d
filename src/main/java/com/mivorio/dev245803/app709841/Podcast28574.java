/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting through bound and started services. onStart binds the playback and cache services and
 * registers four broadcast receivers, and onStop releases them all, so the service fields are
 * usable only between those calls. The playlist is either built at once from resource arrays or
 * loaded or expanded by the playlist manager service, whose broadcast hands it back to be
 * installed, synced into the playback service and bound to the adapter. A background task
 * reconciles each episode's cache state with what the player is doing.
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

public class Podcast28574 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{
  /**
   * Static flag shared by every instance. While false, onCreateItemContextMenu leaves out the
   * Download and Download-and-play entries (groups 11 and 12) for remote items that are not yet
   * downloaded.
   */
  private static boolean showDownloadActions;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static NavigationChecker parentChecker;

  static {
    showDownloadActions = false;
    parentChecker = new NavigationChecker();
  }

  /**
   * Taken from the binder in playbackConnection and dropped in onDestroy. Most callers null-check
   * it, because taps and broadcasts can arrive before the bind completes or after the connection
   * is lost.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Together with cacheBindRequested, tells onStart and onStop whether a cache bind is
   * outstanding. The request flag is set when bindService is called and this one when the
   * connection arrives, so a bind is neither issued twice nor left unreleased.
   */
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Holds the most recent reconciliation task. A new one replaces it after each service connection
   * and after each LOADED broadcast for this screen's cache file. onStop cancels whichever one is
   * current.
   */
  private Podcast28574.CacheSyncTask cacheSyncTask;
  /**
   * Stays at -1 until onCreate resolves it through AppIdResolver. It is later passed to getAppName
   * for the share fallback text.
   */
  int defaultColor;
  /**
   * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) while a permission
   * dialog or the settings screen is open. pendingTrackIndex holds the episode index alongside it.
   * -1 in either field means nothing is pending, and every end of the flow resets both.
   */
  private int pendingRequestCode;
  private int pendingTrackIndex;
  private PlayerType playerMode;
  private Toast toast;
  private int lastProgressMs;
  private int lastDurationMs;
  /**
   * Works like the cache pair: serviceBindRequested is set when bindService is issued and
   * serviceBound when onServiceConnected fires. startAudioService and onStop test both flags.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  /**
   * These three flags gate the set-as-ringtone, notification and alarm actions in
   * onContextItemSelected. shareEnabled gates the per-row share entry. All four start false.
   */
  private boolean ringtoneGroupEnabled;
  private boolean notificationGroupEnabled;
  private boolean alarmGroupEnabled;
  private boolean shareEnabled;
  /**
   * Decides in onCreateOptionsMenu whether the share item is kept and pinned to the toolbar, or
   * removed.
   */
  private boolean shareVisible;
  private boolean blinkOn;
  /**
   * A no-argument Handler binds to the looper of the constructing thread, which for an activity is
   * the main thread. Posts from task callbacks therefore run dialog work on the UI thread.
   */
  private final Handler handler;
  private int displayRotation;
  private View trackInfoView;
  /**
   * Content of the track-info dialog (id 2). It is filled before showDialog(2), copied into the
   * views by onPrepareDialog, and saved and restored across recreation so the dialog reopens with
   * the same text and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched while the wait dialog (id 3) is up. It is parcelled
   * into the saved state, and a non-null value on restore makes onCreate treat track info as still
   * wanted.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata lookup, kept so that cancelling the wait dialog or onDestroy can cancel
   * it.
   */
  TrackInfoTask pendingTrackTask;
  /**
   * Compared with a stream URL by hasNewErrorHtml; an equal value makes the info dialog skip the
   * remote lookup. It is carried across recreation under the LastBad7Html key.
   */
  volatile String lastErrorHtml;
  /**
   * True when the playlist comes from the playlist manager service instead of being built from
   * resources. It chooses the path taken in onCreate, onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * While set, the first track is started as soon as both the playlist and the playback service
   * exist. It is cleared once acted on.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * The refresh spinner can be requested before the options menu exists. progressWhenReady records
   * that request so onCreateOptionsMenu can show the spinner once refreshMenuItem is found.
   * refreshNeeded decides whether the refresh item stays in the menu at all.
   */
  private boolean progressWhenReady;
  private boolean refreshNeeded;
  /**
   * True while the info dialog should be visible. It is cleared by the dialog's OK button or by
   * cancelling, and it is saved so a recreated activity reopens the dialog.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private DataStore cacheSource;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private int toolbarColor;
  /**
   * The last message put in the track title view, saved so it is shown again after recreation.
   */
  private String statusText;
  private ServiceConnection playbackConnection;
  private ServiceConnection cacheConnection;
  private BlinkHandler blinkTask;
  private Runnable progressTask;

  public Podcast28574()
  {
    this.defaultColor = -1;
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
    this.playerMode = PlayerType.STREAM;
    this.toast = null;
    this.lastProgressMs = -536870913;
    this.lastDurationMs = -536870913;
    this.serviceBound = false;
    this.serviceBindRequested = false;
    this.ringtoneGroupEnabled = false;
    this.notificationGroupEnabled = false;
    this.alarmGroupEnabled = false;
    this.shareEnabled = false;
    this.shareVisible = false;
    this.blinkOn = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    // Runs on the main thread when the playback service binds. If the service has no playlist, it
    // adopts this one. If it already holds an equivalent list, that instance replaces ours so both
    // sides share one object with one current index and state.
    this.playbackConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder)
      {
        // The binder is cast to the app's ServiceBinder, whose serviceRef reference yields the
        // service.
        audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
        serviceBound = true;
        if (playlist != null && audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          // An absent or empty service playlist means nothing else is queued, so ours is installed
          // with player type 2 and caching on.
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
          }
          else if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setUseCache(true);
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
          // A fresh sync runs on every bind, because cache states depend on which item the service
          // is playing.
          cacheSyncTask = new CacheSyncTask();
          if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
          }
          // A pending auto-play whose playlist already existed before the service bound is started
          // here.
          if (autoPlayPending) {
            playTrackAt(0);
            autoPlayPending = false;
          }
        }
        // Rebuilds the options menu so that service-dependent items, such as go-to-current-track,
        // are evaluated again.
        supportInvalidateOptionsMenu();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName componentName) {
        serviceBound = false;
      }
    };
    // When the cache service binds, it is told which cache file this screen uses. The adapter then
    // reads download and position data from it, and a sync task reconciles cache states.
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
        cacheServiceBound = true;
        // A LOADED broadcast naming this same file later triggers another sync and a list redraw
        // in AudioCacheServiceReceiver.
        audioCacheService.requestCache("Podcast28574_cache.dat");
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
          audioService.setUseCache(true);
        }
        // recyclerView is set in onCreate, which runs before onStart issues this bind, so the
        // lookup is not null-guarded.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setDataStore(audioCacheService);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute(new Void[0]);
        }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName componentName) {
        // The adapter's data store is cleared so rows stop querying a service that is gone.
        cacheServiceBound = false;
        cacheSource = null;
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setDataStore(null);
        }
      }
    };
    // Each run flips the current-time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
    // the label's space, so the surrounding layout does not shift while it blinks.
    this.blinkTask = new BlinkHandler(new Runnable() {
      @Override
      public final void run() {
        if (timeCurrentView != null) {
          if (blinkOn) {
            timeCurrentView.setVisibility(0);
          }
          else {
            timeCurrentView.setVisibility(4);
          }
          blinkOn = !blinkOn;
        }
      }
    });
    // Copies the service's position into the seek bar and time label. It reposts itself every 1000
    // ms only while the service reports playing, so it stops by itself after pause or stop. A
    // position of -1 is still sent to the seek bar, but the label shows 0:00.
    this.progressTask = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null) {
          if (seekBar != null) {
            final int position = audioService.getPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              if (timeCurrentView == null) {
                timeCurrentView = (TextView)findViewById(R.id.time_current);
              }
              if (timeCurrentView != null) {
                timeCurrentView.setText(TimeFormatter.formatTime(position));
              }
            }
            else {
              seekBar.setProgress(position);
              if (timeCurrentView == null) {
                timeCurrentView = (TextView)findViewById(R.id.time_current);
              }
              if (timeCurrentView != null) {
                timeCurrentView.setText("0:00");
              }
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed((Runnable)this, 1000L);
            }
          }
        }
      }
    };
  }

  /**
   * Builds share text for an item and wraps it in the listening_to string. With a title, the text
   * is the title, then album, artist and date in parentheses (each only if non-empty, comma
   * separated), a space and the URI. For example, title T, album A, no artist and date D give "T
   * (A, D) uri". Without a title, only the URI is used; a null item yields empty inner text.
   */
  private String buildNowPlayingText(final AudioItem audioItem) {
    String shareText = "";
    if (audioItem != null) {
      final String title = audioItem.title;
      if (title == null || title.length() <= 0) {
        final String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          shareText = audioItem.uri;
        }
      }
      else {
        final String album = audioItem.album;
        final String artist = audioItem.artist;
        final String dateStr = audioItem.date;
        final boolean haveAlbum = album != null && album.length() > 0;
        final boolean haveArtist = artist != null && artist.length() > 0;
        final boolean haveDate = dateStr != null && dateStr.length() > 0;
        String temp = title;
        if (haveAlbum || haveArtist || haveDate) {
          temp = title + " (";
          if (haveAlbum) {
            temp += album;
            if (haveArtist) {
              temp += ", " + artist;
            }
            if (haveDate) {
              // The date string is parsed to a Date and formatted as a date only, with abbreviated
              // month and weekday names in the device locale.
              temp += ", " + DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (haveArtist) {
            temp += artist;
            if (haveDate) {
              temp += ", " + DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (haveDate) {
            temp += DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          temp += ")";
        }
        if (temp.length() > 0) {
          temp += " ";
        }
        shareText = temp + audioItem.uri;
      }
    }
    return this.getString(R.string.listening_to, shareText);
  }

  /**
   * Second gate of the ringtone flow. The request is stored first so the permission callbacks can
   * resume it. Without external storage write permission, it either shows a rationale dialog or
   * asks the system directly, using the request code so onRequestPermissionsResult knows the type.
   * With permission, it maps requests 1, 2 and 3 to types 1, 2 and 4 and clears the pending state.
   */
  private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // checkSelfPermission returns 0 (PERMISSION_GRANTED) only when the permission is already held.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showPermissionRationale(this.getString(R.string.file_save_permission_request), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            // -1 is the positive button, which goes on to the system prompt. The negative (-2) and
            // neutral (-3) buttons abandon the request.
            switch (which) {
              case -1: {
                // The stored field is read rather than the method parameter, because this runs
                // later, when the user answers the dialog.
                ActivityCompat.requestPermissions(Podcast28574.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast28574.this.pendingRequestCode);
                break;
              }
              case -2:
              case -3:
              default: {
                Podcast28574.this.pendingRequestCode = -1;
                Podcast28574.this.pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, (DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
          // Dismissing with back or an outside tap abandons the pending request as well.
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Podcast28574.this.pendingRequestCode = -1;
            Podcast28574.this.pendingTrackIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else {
      // Request codes and ringtone types differ: the alarm is request 3 but type 4, which is also
      // the value ringtoneTypeName expects.
      switch (requestCode) {
        default: {
          break;
        }
        case 1: {
          this.setAsRingtone(trackIndex, 1);
          break;
        }
        case 2: {
          this.setAsRingtone(trackIndex, 2);
          break;
        }
        case 3: {
          this.setAsRingtone(trackIndex, 4);
          break;
        }
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load this screen's saved JSON playlist, passing maxAge in
   * milliseconds as the maximum file age. The outcome comes back as a broadcast handled by
   * PlaylistManagerReceiver; PLAYLIST_NOT_LOADED leads to an expansion.
   */
  private void loadPlaylist(final long maxAge) {
    final Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.action.LOAD", null, this, Podcast28574_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28574_playlist.json");
    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
  }

  /**
   * Called from a lookup listener, which may run off the main thread, so all dialog work is posted
   * to the handler. It clears the pending task, closes the wait dialog and fills the info fields.
   * With Shoutcast data, the song title is added after a blank line, and a status block lists
   * online state, current and unique listeners, peak, maximum and bitrate, one per line.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    this.pendingTrackTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post((Runnable)new Runnable() {
        @Override
        public final void run() {
          Podcast28574.this.removeDialog(3);
          // ShoutcastInfo.empty() is compared by identity, so only null or the exact object it
          // returns counts as no stream data.
          if (info == null || info == ShoutcastInfo.empty()) {
            Podcast28574.this.trackInfoTitle = item.title;
            Podcast28574.this.trackInfoShoutcast = "";
          }
          else {
            final String eol = System.getProperty("line.separator");
            String infoName = info.getSongTitle();
            if (infoName.length() > 0) {
              Podcast28574.this.trackInfoTitle = item.title + eol + eol + infoName;
            }
            else {
              Podcast28574.this.trackInfoTitle = item.title;
            }
            String statusStr = null;
            // A status of 0 is shown as offline; any other value is shown as online.
            if (info.status != 0) {
              statusStr = Podcast28574.this.getString(R.string.metadata_status_online);
            }
            else {
              statusStr = Podcast28574.this.getString(R.string.metadata_status_offline);
            }
            statusStr += eol + Podcast28574.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol + Podcast28574.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + eol + Podcast28574.this.getString(R.string.metadata_max_listeners, info.maxListeners) + eol + Podcast28574.this.getString(R.string.metadata_bitrate, info.bitrate);
            Podcast28574.this.trackInfoShoutcast = statusStr;
          }
          // Artist, album and year are blanked because this path fills no file tags, so
          // onPrepareDialog hides those sections.
          Podcast28574.this.trackInfoArtist = "";
          Podcast28574.this.trackInfoAlbum = "";
          Podcast28574.this.trackInfoYear = "";
          Podcast28574.this.trackInfoDescription = item.description;
          Podcast28574.this.trackInfoScrollY = 0;
          Podcast28574.this.showingTrackInfo = true;
          Podcast28574.this.showDialog(2);
          Podcast28574.this.hasNewErrorHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the repeat mode to the service and to the local playlist, then stores its enum name
   * under REPEAT_MODE in a named preferences file. A non-empty statusMessage is shown in one
   * reused toast, so quick repeated taps replace the text instead of stacking toasts.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusMessage) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity", 0);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, here on the main thread.
        editor.commit();
      }
    }
    if (statusMessage != null && statusMessage.length() > 0 && statusMessage != null && statusMessage.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(statusMessage);
        this.toast.show();
      }
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument (-1 or -2).
   * Cancelling by back goes to cancelListener instead.
   */
  private void showPermissionRationale(final String message, final DialogInterface.OnClickListener yesNoListener, final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * True only when the cache service is bound and the URL is non-empty, and the path resolved for
   * that URL exists on disk. The sync task calls it from a background thread.
   */
  private boolean hasCachedFile(final String url) {
    return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.resolvePath(url)).exists();
  }

  /**
   * True for a non-null URL that differs from lastErrorHtml. While lastErrorHtml is null, every
   * non-null URL counts as new.
   */
  private boolean hasNewErrorHtml(final String url) {
    return url != null && !url.equals(this.lastErrorHtml);
  }

  /**
   * Stores the text so it survives recreation, then shows it. The view is looked up lazily because
   * playTrackAt and onStop drop the cached reference.
   */
  private void setStatusText(final String statusText) {
    this.statusText = statusText;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(statusText);
    }
  }

  /**
   * First gate of the ringtone flow, used when writing system settings needs user approval. OK
   * opens the system's manage-write-settings screen for this package with request code 50, and
   * onActivityResult resumes the stored request from there. Any other choice clears it.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (which) {
          default: {
            Podcast28574.this.pendingRequestCode = -1;
            Podcast28574.this.pendingTrackIndex = -1;
            break;
          }
          case -1: {
            final Intent intentSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intentSettings.setData(Uri.parse("package:com.mivorio.dev245803.app709841"));
            Podcast28574.this.startActivityForResult(intentSettings, 50);
            break;
          }
          case -2:
          case -3: {
            Podcast28574.this.pendingRequestCode = -1;
            Podcast28574.this.pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, (DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialogInterface) {
        Podcast28574.this.pendingRequestCode = -1;
        Podcast28574.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Marks the index current. Then, only if the adapter has an item at that index and the service
   * is known, it installs the playlist and starts the service with a play intent carrying the
   * index. A saved position of 0 or more for the item's URI is added as the seek target. If the
   * connection has been lost, the same intent is used to bind again.
   */
  private void playTrackAt(final int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem trackItem;
    if (adapter != null) {
      trackItem = (AudioItem)adapter.getItem(index);
    }
    else {
      trackItem = null;
    }
    if (trackItem != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setUseCache(true);
      final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
      if (this.audioCacheService != null) {
        final int savedPosition = this.audioCacheService.getInt(trackItem.uri);
        if (savedPosition >= 0) {
          intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", savedPosition);
        }
      }
      this.startService(intent);
      // Dropping the cached view makes setStatusText look it up again.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBindRequested = true;
        this.bindService(intent, this.playbackConnection, 1);
      }
    }
  }

  /**
   * Last step of the ringtone flow. It needs mounted external storage, a playlist and a valid
   * index, and it refuses live streams. A device without a phone radio cannot take a ringtone
   * (type 1) but can still take notification or alarm sounds. The item, the playlist folder and
   * the type are handed to SetRingtoneService.
   */
  private void setAsRingtone(final int index, final int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem trackItem;
        if (this.playlist.isValidIndex(index)) {
          trackItem = this.playlist.getItem(index);
        }
        else {
          trackItem = null;
        }
        if (trackItem != null) {
          if (trackItem.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else {
            final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
            // hasPhone is true unless the manager exists and reports phone type 0 (none); a
            // missing manager counts as a phone.
            final boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == 0);
            if (!hasPhone && ringtoneType == 1) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", trackItem);
              intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              this.startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps ringtone types 1, 2 and 4 to display names. Any other value throws, so callers must pass
   * a type and not a request code; request 3 would throw.
   */
  private String ringtoneTypeName(final int ringtoneType) {
    String name;
    switch (ringtoneType) {
      case 1: {
        name = this.getString(R.string.ringtone);
        break;
      }
      case 2: {
        name = this.getString(R.string.notification_sound);
        break;
      }
      case 4: {
        name = this.getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return name;
  }

  private static String eventName() {
    // Lowercasing the literal gives podcast_event.
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Builds an empty playlist template with this screen's folder and modes and hands it to the
   * playlist manager through its static setter. It then asks the manager to fill the template from
   * four resource arrays and save the result to the JSON file. Completion arrives as
   * PLAYLIST_EXPANDED, and the spinner runs until then.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast28574_PlaylistManager.class);
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Podcast28574/podcast_playlist_709841_245803_28574";
    builder.expandMode = Playlist.ExpandMode.MANUAL;
    builder.shuffleMode = this.currentShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28574_Episode";
    // The template goes through the manager's static setter, not the intent; the intent carries
    // only resource ids and the file name.
    Podcast28574_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28574_track_files);
    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28574_track_titles);
    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28574_track_descriptions);
    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28574_track_types);
    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28574_playlist.json");
    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.showRefreshSpinner();
  }

  /**
   * Creates the adapter on the first call, or repoints the existing one at the current playlist
   * and cache service, then restores the saved scroll position. The activity registers as the
   * adapter's click and context-menu listener. A pending auto-play starts track 0 only when the
   * service is stopped, or paused on a different playlist.
   */
  private void setupRecyclerAdapter() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast28574));
      }
      else {
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
          if (this.audioCacheService != null) {
            adapter.setDataStore(this.audioCacheService);
          }
        }
      }
      final SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null) {
        final int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
        final boolean haveSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // && binds tighter than ||. For example, a service paused on this same playlist is not
        // restarted, while one paused on another list, or a stopped one, starts track 0.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !haveSamePlaylist) {
          this.playTrackAt(0);
        }
        this.autoPlayPending = false;
      }
    }
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    // The mode is fixed to sequential, so the fallbacks below are never reached.
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row (0 when none is) as listIndex in the activity's own
   * preferences, together with the playback state name and the current index. It runs on pause and
   * before a refresh, so setupRecyclerAdapter can scroll back to the same row.
   */
  private void savePlaylistState() {
    if (this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      final SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a list that isSameAs this one. Broadcast handling and the prev and
   * next buttons use it to decide whether the service or the local list should act.
   */
  private boolean isPlayingPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * WRITE_SETTINGS became a user-granted setting in API 23; on older releases the method reports
   * true.
   */
  private boolean canWriteSystemSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Shows the progress view in the refresh item if the menu exists. Otherwise it defers by setting
   * progressWhenReady, which onCreateOptionsMenu honours.
   */
  private void showRefreshSpinner() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      this.progressWhenReady = false;
    }
    else {
      this.progressWhenReady = true;
    }
  }

  /**
   * progressWhenReady is cleared even without a menu item, so a later menu build does not restart
   * the spinner.
   */
  private void hideRefreshSpinner() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.progressWhenReady = false;
  }

  /**
   * Passes the current playlist to the manager's static setter and asks it to write the JSON file;
   * completion arrives as PLAYLIST_SAVED.
   */
  private void savePlaylistToFile() {
    final Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.action.SAVE", null, this, Podcast28574_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28574_playlist.json");
    Podcast28574_PlaylistManager.setPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Flag 1 is BIND_AUTO_CREATE, so binding creates the service if needed. Playback itself starts
   * only through startService play intents. The guard keeps only one bind outstanding.
   */
  private void startAudioService() {
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      final Intent intent = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
      this.bindService(intent, this.playbackConnection, 1);
    }
  }

  /**
   * Reconciles a freshly loaded playlist with the one already in the service. If the service list
   * differs from the current one but is the same playlist as the new one, the new list's current
   * index is taken from the service. If it is an unrelated playlist, nothing changes. In every
   * other case the new list takes the service's playback state and replaces the service's list.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is kept when it still points at the playing item. Otherwise
          // the playing item is looked up in the new list, first by identity and then by URI. For
          // example, service index 3 with the item now at 5 yields 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            final AudioItem nowPlaying = this.audioService.getCurrentItem();
            if (nowPlaying != null) {
              index = newPlaylist.indexOf(nowPlaying);
              if (index == -1) {
                index = newPlaylist.indexOfUri(nowPlaying.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // A result of -1, or an index outside the new list, leaves the new list's current index
          // as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * Opens the episode detail screen for the tapped row, passing the playlist through the manager's
   * static setter. Negative indexes are ignored.
   */
  @Override
  public final void onItemClick(final int index) {
    if (index >= 0) {
      final Intent detailIntent = new Intent(this, Podcast28574_Episode.class);
      detailIntent.addFlags(67108864);
      detailIntent.putExtra("TRACK_INDEX", index);
      Podcast28574_PlaylistManager.setPlaylist(this.playlist);
      AdLoader.load(this, new ActivityLaunchAction(this, detailIntent));
    }
  }

  /**
   * Builds the long-press menu. Each entry's group id names the action handled in
   * onContextItemSelected, and its item id is the row index. Items that are local, not remote, or
   * already downloaded get player controls. Remote undownloaded items get download, cancel and
   * stream choices that depend on their cache state.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int indexToCacheItem) {
    if (this.playlist != null && this.playlist.isValidIndex(indexToCacheItem)) {
      final AudioItem trackItem = this.playlist.getItem(indexToCacheItem);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.audioCacheService != null) {
        if (trackItem == null || !trackItem.isRemote() || trackItem.isLocal() || this.audioCacheService.isDownloaded(trackItem.uri)) {
          final boolean haveSamePlaylist = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist());
          final boolean isCurrentItem = haveSamePlaylist && this.playlist.isCurrentIndex(indexToCacheItem);
          final AudioService.PlaybackState playbackState = this.playlist.playbackState;
          // Play is offered unless this row is the service's current item and is actually playing.
          if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
            menu.add(15, indexToCacheItem, 0, R.string.audio_context_menu_play);
          }
          // Pause appears while the current item is Playing or Preparing; Stop appears for any
          // state of the current item other than Stopped.
          if (isCurrentItem && (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)) {
            menu.add(16, indexToCacheItem, 0, R.string.audio_context_menu_pause);
          }
          if (isCurrentItem && playbackState != AudioService.PlaybackState.Stopped) {
            menu.add(17, indexToCacheItem, 0, R.string.audio_context_menu_stop);
          }
          // Rewind appears only when there is a position to go back from: the live position for
          // the current item, or otherwise the saved position stored under the item's URI.
          if (isCurrentItem) {
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              menu.add(18, indexToCacheItem, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getInt(trackItem.uri) > 0) {
            menu.add(18, indexToCacheItem, 0, R.string.audio_context_menu_rewind);
          }
          if (trackItem != null && this.audioCacheService.isDownloaded(trackItem.uri)) {
            menu.add(19, indexToCacheItem, 0, R.string.audio_context_menu_delete);
          }
        }
        else {
          if (Podcast28574.showDownloadActions) {
            boolean showDownload;
            if (this.audioCacheService != null) {
              final CacheItem.CacheState cacheState = this.audioCacheService.getType(trackItem.uri);
              // Download is offered only when the item is not queued, downloading, downloaded or
              // playing.
              showDownload = (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
            }
            else {
              showDownload = false;
            }
            if (showDownload) {
              // Download-and-play is withheld while the item is streaming.
              if (this.audioCacheService.getType(trackItem.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(11, indexToCacheItem, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, indexToCacheItem, 0, R.string.audio_context_menu_download);
            }
          }
          boolean showCancelDownload = false;
          if (this.audioCacheService != null) {
            final CacheItem.CacheState cacheState2 = this.audioCacheService.getType(trackItem.uri);
            if (cacheState2 == CacheItem.CacheState.DOWNLOADING) {
              showCancelDownload = true;
            }
          }
          if (showCancelDownload) {
            menu.add(13, indexToCacheItem, 0, R.string.audio_context_menu_cancel_download);
          }
          // Stream is offered only when the item is not already streaming, downloading, downloaded
          // or playing.
          boolean showStream = this.audioCacheService != null;
          if (this.audioCacheService != null) {
            final CacheItem.CacheState cacheState3 = this.audioCacheService.getType(trackItem.uri);
            if (cacheState3 == CacheItem.CacheState.STREAMING || cacheState3 == CacheItem.CacheState.DOWNLOADING || cacheState3 == CacheItem.CacheState.DOWNLOADED || cacheState3 == CacheItem.CacheState.PLAYING) {
              showStream = false;
            }
          }
          if (showStream) {
            menu.add(14, indexToCacheItem, 0, R.string.audio_context_menu_stream);
          }
          final boolean haveSamePlaylist = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist());
          final boolean isCurrentItem = haveSamePlaylist && this.playlist.isCurrentIndex(indexToCacheItem);
          // This branch reads the service's live state, while the branch above reads the
          // playlist's stored playbackState.
          if (isCurrentItem && this.audioService.isPlaying()) {
            menu.add(16, indexToCacheItem, 0, R.string.audio_context_menu_pause);
          }
          if (isCurrentItem && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            menu.add(17, indexToCacheItem, 0, R.string.audio_context_menu_stop);
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              menu.add(18, indexToCacheItem, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getInt(trackItem.uri) > 0) {
            menu.add(18, indexToCacheItem, 0, R.string.audio_context_menu_rewind);
          }
        }
      }
      if (this.shareEnabled) {
        menu.add(4, indexToCacheItem, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return this.getString(R.string.Podcast28574_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return Podcast28574.parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Code 50 returns from the write-settings screen. If the permission is now granted and a request
   * is pending, the flow moves on to the storage-permission step; otherwise the request is
   * dropped.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSystemSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport buttons. Play installs this playlist and starts it at its current index, or 0
   * without a playlist. Prev and next go to the service only while it plays this list; otherwise
   * they just move the local current index and redraw the rows.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 2;
          final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
          this.startService(intent);
          eventName();
          this.getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        if (this.isPlayingPlaylist()) {
          this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (this.isPlayingPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        final Playlist.ShuffleMode shuffleMode = this.currentShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
          this.getString(R.string.audio_shuffle_is_on);
        }
        else {
          final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
          this.getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a toast.
        // Without a playlist it starts from OFF.
        final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF: {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  /**
   * Dispatches on the group id set by onCreateItemContextMenu, with the item id as the row index;
   * an id of -1 goes straight to the superclass. Every listed group reports the event as handled,
   * even when its guards stop it from acting.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean processed = false;
    final int index = item.getItemId();
    if (index != -1) {
      final int groupId = item.getGroupId();
      switch (groupId) {
        // Group 6 shows the wait dialog, and onPrepareDialog(3) then starts the lookup for
        // pendingTrackItem.
        case 6: {
          if (this.playlist != null) {
            final AudioItem trackItem = this.playlist.getItem(index);
            if (trackItem != null) {
              final boolean forRadio = trackItem.trackType.isLiveStream();
              this.pendingTrackItem = trackItem;
              this.showDialog(3);
            }
          }
          processed = true;
          break;
        }
        case 13: {
          if (this.playlist != null && this.audioCacheService != null) {
            final AudioItem trackItem = this.playlist.getItem(index);
            if (trackItem != null) {
              final String fileName = trackItem.uri;
              this.audioCacheService.cancelDownload(fileName);
            }
          }
          processed = true;
          break;
        }
        // Each ringtone group checks write-settings access first. Without it, the settings screen
        // is requested and the flow resumes in onActivityResult.
        case 1: {
          if (this.ringtoneGroupEnabled) {
            if (this.canWriteSystemSettings()) {
              this.setRingtoneWithPermission(1, index);
            }
            else {
              this.requestWriteSettingsPermission(1, index);
            }
          }
          processed = true;
          break;
        }
        case 2: {
          if (this.notificationGroupEnabled) {
            if (this.canWriteSystemSettings()) {
              this.setRingtoneWithPermission(2, index);
            }
            else {
              this.requestWriteSettingsPermission(2, index);
            }
          }
          processed = true;
          break;
        }
        case 3: {
          if (this.alarmGroupEnabled) {
            if (this.canWriteSystemSettings()) {
              this.setRingtoneWithPermission(3, index);
            }
            else {
              this.requestWriteSettingsPermission(3, index);
            }
          }
          processed = true;
          break;
        }
        case 4: {
          if (this.shareEnabled) {
            Intent shareIntent = null;
            if (this.playlist != null) {
              final AudioItem trackItem = this.playlist.getItem(index);
              if (trackItem != null) {
                String shareText = this.buildNowPlayingText(trackItem);
                if (shareText.length() == 0) {
                  // Falls back to listening_to wrapped around AppIdResolver.getAppName's result.
                  shareText = this.getString(R.string.listening_to, AppIdResolver.getAppName(this, this.defaultColor));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              this.startActivity(shareIntent);
            }
          }
          processed = true;
          break;
        }
        // With a bound cache service the download is requested directly; otherwise a DOWNLOAD
        // intent starts the service with AUTOPLAY true. AudioCacheServiceReceiver starts playback
        // when the DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY.
        case 11: {
          if (this.playlist != null) {
            final AudioItem trackItem = this.playlist.getItem(index);
            if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.download(trackItem.uri, false, true);
              }
              else {
                final Intent intentService = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intentService.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", trackItem.uri);
                intentService.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                this.startService(intentService);
              }
              eventName();
              this.getActivityTitleForAnalytics();
            }
          }
          processed = true;
          break;
        }
        // Same as group 11 except playback is not started afterwards; the intent path sends
        // AUTOPLAY false.
        case 12: {
          if (this.playlist != null) {
            final AudioItem trackItem = this.playlist.getItem(index);
            if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.download(trackItem.uri, false, false);
              }
              else {
                final Intent intentService = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intentService.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", trackItem.uri);
                intentService.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                this.startService(intentService);
              }
            }
          }
          processed = true;
          break;
        }
        case 14: {
          this.playTrackAt(index);
          eventName();
          this.getActivityTitleForAnalytics();
          processed = true;
          break;
        }
        case 15: {
          this.playTrackAt(index);
          eventName();
          this.getActivityTitleForAnalytics();
          processed = true;
          break;
        }
        // Pause and stop act only when the row is the service's current item in this same
        // playlist.
        case 16: {
          final boolean haveSamePlaylist = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
          final boolean isCurrentItem = haveSamePlaylist && this.playlist.isCurrentIndex(index);
          if (isCurrentItem) {
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
          processed = true;
          break;
        }
        case 17: {
          final boolean haveSamePlaylist = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
          final boolean isCurrentItem = haveSamePlaylist && this.playlist.isCurrentIndex(index);
          if (isCurrentItem) {
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
          processed = true;
          break;
        }
        // For the current item the player seeks to 0 and the saved position is reset. For any
        // other item only the saved position is reset, which needs the cache service. The list is
        // redrawn so position indicators update.
        case 18: {
          boolean refresh = false;
          if (this.audioService != null && this.playlist != null) {
            final boolean haveSamePlaylist = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist());
            final boolean isCurrentItem = haveSamePlaylist && this.playlist.isCurrentIndex(index);
            if (isCurrentItem) {
              refresh = true;
              this.audioService.playerType = 2;
              this.audioService.setUseCache(true);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.putInt(this.playlist.getUri(index), 0);
              }
            }
            else if (this.audioCacheService != null) {
              this.audioCacheService.putInt(this.playlist.getUri(index), 0);
              refresh = true;
            }
            if (refresh) {
              final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          processed = true;
          break;
        }
        // Deletion goes through the bound cache service if present, or else through a DELETE
        // intent. The DELETED broadcast then shows a toast for items in this list.
        case 19: {
          if (this.playlist != null) {
            final AudioItem trackItem = this.playlist.getItem(index);
            if (trackItem != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.deleteFile(trackItem.uri);
              }
              else {
                final Intent intentService = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intentService.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", trackItem.uri);
                this.startService(intentService);
              }
            }
          }
          processed = true;
          break;
        }
      }
    }
    return processed || super.onContextItemSelected(item);
  }

  /**
   * Sets up the list, restores dialog and refresh state, then chooses the playlist source. If the
   * manager is idle, an expandable playlist is loaded with a one-day maximum age, or age zero
   * while track info is wanted. A fixed playlist is built from resources at once. If the manager
   * is busy, its broadcast will deliver the list.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Podcast28574_activity_title);
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
    if (this.defaultColor == -1) {
      this.defaultColor = AppIdResolver.resolve(this);
    }
    boolean getTrackInfo = false;
    if (savedInstanceState != null) {
      final int infoy = 0;
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        getTrackInfo = true;
      }
      else {
        getTrackInfo = this.showingTrackInfo;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", infoy);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setStatusText(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      getTrackInfo = false;
    }
    this.autoPlayPending = false;
    if (!Podcast28574_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28574_track_types, R.array.Podcast28574_track_files);
      if (this.playlistExpandable) {
        this.refreshNeeded = true;
        // 86400000 ms is 24 hours.
        long maxAge = 86400000L;
        final boolean showingInfo = this.showingTrackInfo;
        final boolean gettingInfo = getTrackInfo;
        if (showingInfo || gettingInfo) {
          maxAge = 0L;
        }
        this.loadPlaylist(maxAge);
      }
      else {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast28574/podcast_playlist_709841_245803_28574";
        final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast28574_track_files, R.array.Podcast28574_track_titles, R.array.Podcast28574_track_descriptions, R.array.Podcast28574_track_types);
        tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        tracksBuilder.shuffleMode = this.currentShuffleMode();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        tracksBuilder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28574_Episode";
        this.playlist = tracksBuilder.build();
        this.setupRecyclerAdapter();
      }
    }
    else {
      // On a fresh launch that finds the manager busy, no saved state supplies expandability, so
      // it is computed here.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28574_track_types, R.array.Podcast28574_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }
      if (Podcast28574_PlaylistManager.isExpanding(this)) {
        this.showRefreshSpinner();
      }
    }
    // Stream 3 is STREAM_MUSIC, so hardware volume keys adjust media volume on this screen.
    this.setVolumeControlStream(3);
    AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
  }

  /**
   * Dialog 2 shows track info and dialog 3 is an indeterminate wait dialog. Both are managed
   * dialogs, built once and refilled by onPrepareDialog each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dlg = null;
    switch (id) {
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            Podcast28574.this.showingTrackInfo = false;
          }
        }).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Podcast28574.this.showingTrackInfo = false;
          }
        }).create();
        break;
      }
      case 3: {
        final ProgressDialog waitMessage = new ProgressDialog(this);
        dlg = waitMessage;
        waitMessage.setMessage(this.getString(R.string.getting_track_info));
        waitMessage.setIndeterminate(true);
        waitMessage.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            // Cancelling the wait dialog cancels the lookup and removes the dialog, so the next
            // showDialog(3) builds a fresh one.
            if (Podcast28574.this.pendingTrackTask != null) {
              Podcast28574.this.pendingTrackTask.cancel(true);
              Podcast28574.this.pendingTrackTask = null;
              Podcast28574.this.pendingTrackItem = null;
              Podcast28574.this.removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dlg = super.onCreateDialog(id);
        break;
      }
    }
    return dlg;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareVisible) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar rather than the overflow.
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when refreshNeeded is set. A spinner requested before the menu
    // existed is shown now.
    if (this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        this.showRefreshSpinner();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling keeps the lookup's listener from acting on a destroyed activity.
    if (this.pendingTrackTask != null) {
      this.pendingTrackTask.cancel(true);
      this.pendingTrackTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean processed = false;
    switch (item.getItemId()) {
      case R.id.preferences: {
        this.startActivity(new Intent(this, PodcastPreferences.class));
        processed = true;
        break;
      }
      // While the service is active, the share text is its now-playing text (unless empty or the
      // no_track string) followed by the current item's URI. Otherwise the playlist's current item
      // is described by buildNowPlayingText, and if that is empty too the app name is shared.
      case R.id.share: {
        String shareText = "";
        if (this.audioService != null && this.audioService.isActive()) {
          final String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, nowPlaying);
          }
          else {
            shareText = "";
          }
          final AudioItem trackItem = this.audioService.getCurrentItem();
          if (trackItem != null) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += trackItem.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = this.getString(R.string.listening_to, AppIdResolver.getAppName(this, this.defaultColor));
        }
        final Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(shareIntent);
        processed = true;
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        processed = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved first, so the rebuilt list can return to it.
        this.savePlaylistState();
        this.expandPlaylist();
        eventName();
        this.getActivityTitleForAnalytics();
        processed = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.shuffle_mode_off: {
        final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
      case R.id.repeat_mode_off: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
          processed = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
          processed = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
          processed = true;
        }
        break;
      }
      case R.id.goto_current_track: {
        // Opens the detail screen for the playing item only when the service plays this same
        // playlist and has a current index.
        if (this.playlist != null && this.audioService != null) {
          final boolean haveSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
          final int currentIndex = this.playlist.getCurrentIndex();
          if (haveSamePlaylist && currentIndex != -1) {
            final Intent detailIntent = new Intent(this, Podcast28574_Episode.class);
            detailIntent.addFlags(67108864);
            detailIntent.putExtra("TRACK_INDEX", currentIndex);
            Podcast28574_PlaylistManager.setPlaylist(this.playlist);
            this.startActivity(detailIntent);
          }
          else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        processed = true;
        break;
      }
      default: {
        break;
      }
    }
    return processed || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on pause keeps listIndex current for the next setupRecyclerAdapter.
    this.savePlaylistState();
    this.retainingInstance = false;
  }

  /**
   * For dialog 2, fills the title, artist, album, year, Shoutcast and description sections. A
   * non-empty value shows its heading, divider and text; an empty one hides all three with GONE
   * (8), so no gap remains. For dialog 3, it starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        View heading = null;
        View line = null;
        final TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            title.setText(this.trackInfoTitle);
          }
          else {
            // A missing title shows the track_has_no_title string instead of a blank line.
            title.setText(this.getString(R.string.track_has_no_title));
          }
        }
        heading = this.trackInfoView.findViewById(R.id.artist_heading);
        line = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (artist != null) {
            artist.setText(this.trackInfoArtist);
            artist.setVisibility(0);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (artist != null) {
            artist.setVisibility(8);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        final TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (album != null) {
            album.setText(this.trackInfoAlbum);
            album.setVisibility(0);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (album != null) {
            album.setVisibility(8);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        final TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (year != null) {
            year.setText(this.trackInfoYear);
            year.setVisibility(0);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (year != null) {
            year.setVisibility(8);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView desc3 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (desc3 != null) {
            desc3.setText(this.trackInfoShoutcast);
            desc3.setVisibility(0);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (desc3 != null) {
            desc3.setVisibility(8);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        final TextView desc4 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (desc4 != null) {
            desc4.setText(this.trackInfoDescription);
            desc4.setVisibility(0);
            final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // The scroll is posted so it runs after layout; before layout the content has no
              // height to scroll into.
              scroll.post((Runnable)new Runnable() {
                @Override
                public final void run() {
                  scroll.scrollTo(0, Podcast28574.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (desc4 != null) {
            desc4.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3) {
      // Live streams whose URL differs from lastErrorHtml get a remote Shoutcast lookup, and a
      // matching URL goes straight to the info dialog without stream data. Other items have their
      // file tags read: assets through a descriptor opened under the playlist folder, and
      // everything else by URI.
      final AudioItem trackItem = this.pendingTrackItem;
      if (trackItem != null) {
        final boolean forRadio = trackItem.trackType.isLiveStream();
        if (forRadio) {
          final String url = trackItem.uri;
          if (this.hasNewErrorHtml(url)) {
            this.pendingTrackItem = trackItem;
            final TrackInfoWatcher listener = new TrackInfoWatcher() {
              @Override
              public final void onTrackInfoAvailable(final String title, final String artist, final String album, final String year, final ShoutcastInfo info) {
                Podcast28574.this.showTrackInfo(trackItem, info);
              }
            };
            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
            this.pendingTrackTask = remoteTask;
            remoteTask.execute(new String[] { url });
          }
          else {
            this.showTrackInfo(trackItem, ShoutcastInfo.empty());
          }
        }
        else {
          this.pendingTrackItem = trackItem;
          final MetaDataListener listener = new MetaDataListener() {
            @Override
            public final void onMetaDataLoaded(final TrackInfo info) {
              Podcast28574.this.removeDialog(3);
              Podcast28574.this.pendingTrackTask = null;
              Podcast28574.this.trackInfoTitle = trackItem.title;
              if (info != null) {
                Podcast28574.this.trackInfoArtist = info.artist;
                Podcast28574.this.trackInfoAlbum = info.album;
                Podcast28574.this.trackInfoYear = info.year;
              }
              else {
                Podcast28574.this.trackInfoArtist = "";
                Podcast28574.this.trackInfoAlbum = "";
                Podcast28574.this.trackInfoYear = "";
              }
              Podcast28574.this.trackInfoShoutcast = "";
              Podcast28574.this.trackInfoDescription = trackItem.description;
              Podcast28574.this.trackInfoScrollY = 0;
              Podcast28574.this.showingTrackInfo = true;
              Podcast28574.this.pendingTrackItem = null;
              Podcast28574.this.showDialog(2);
            }
          };
          if (trackItem.isAsset()) {
            final MetadataTask metadataTask = new MetadataTask(listener);
            this.pendingTrackTask = metadataTask;
            try {
              final String filename = trackItem.uri;
              final String folder = this.playlist.folder;
              // The asset path is folder/filename, or just the filename when the folder is null or
              // empty. For example, folder f and URI a.mp3 open f/a.mp3.
              final String assetName = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
              metadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetName) });
            }
            catch (IOException ex) {
              ex.printStackTrace();
              this.pendingTrackTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null) {
                this.handler.post((Runnable)new Runnable() {
                  @Override
                  public final void run() {
                    Podcast28574.this.removeDialog(3);
                    Podcast28574.this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                  }
                });
              }
            }
          }
          else {
            final FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
            this.pendingTrackTask = fileTask;
            fileTask.execute(new String[] { trackItem.uri });
          }
        }
      }
      else if (this.handler != null) {
        // Without a pending item the wait dialog is closed and an error toast is shown.
        this.handler.post((Runnable)new Runnable() {
          @Override
          public final void run() {
            Podcast28574.this.removeDialog(3);
            Toast.makeText(Podcast28574.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Go-to-current-track is visible only when the service plays this same playlist and it has a
    // current index.
    final MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null) {
      if (this.playlist != null && this.audioService != null) {
        final boolean haveSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        final int currentIndex = this.playlist.getCurrentIndex();
        menuItem.setVisible(haveSamePlaylist && currentIndex != -1);
      }
      else {
        menuItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 come from setRingtoneWithPermission. A granted first result continues
   * with the matching type, and 3 maps to alarm type 4. Pending state is cleared for every code,
   * including the unrelated ones passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingTrackIndex, 1);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingTrackIndex, 2);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingTrackIndex, 4);
        }
        break;
      }
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * When returning to an expandable playlist, a manager status of EXPANDED triggers another
   * expansion, and SAVED reloads the file with a one-day maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdLoader.refresh();
      final PlaylistStatus playlistStatus = Podcast28574_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live view only while the info dialog is showing. Otherwise
   * no offset is stored, and onCreate restores it as 0.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      final View scroll = this.trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        this.trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services and registers the four receivers. Each step is guarded by a flag or null
   * check, so repeated starts do not bind or register twice; onStop undoes each step.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // The default play mode is read again on every start, so a change made on the preferences
    // screen applies on return.
    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    this.startAudioService();
    if (!this.cacheServiceBound && !this.cacheBindRequested) {
      this.cacheBindRequested = true;
      final Intent cacheIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, this, AudioCacheService.class);
      this.bindService(cacheIntent, this.cacheConnection, 1);
    }
    if (this.audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheReceiver != null) {
        this.registerReceiver(this.audioCacheReceiver, filter);
      }
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.registerReceiver(this.playlistReceiver, filter);
      }
    }
  }

  /**
   * Saves an expandable playlist unless a save is already running. It cancels the sync task,
   * unbinds both services and unregisters every receiver. The adapter's data store is cleared
   * before the cache unbind, so rows stop reading from the service.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Podcast28574_PlaylistManager.isSaving(this)) {
      this.savePlaylistToFile();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.serviceBindRequested) {
      this.unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setDataStore(null);
    }
    if (this.cacheServiceBound || this.cacheBindRequested) {
      this.unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
      this.cacheBindRequested = false;
    }
    if (this.audioCacheReceiver != null) {
      this.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }
    if (this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // View references are dropped and looked up again when next needed.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(final int titleColor, final int buttonColor) {
    // -1 means no title colour was supplied, so the previous toolbarColor is kept.
    if (titleColor != -1) {
      this.toolbarColor = titleColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Acts only while the service plays this playlist. State changes redraw the rows, position
   * changes move the seek bar and time label, and error messages become status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (Podcast28574.this.isPlayingPlaylist()) {
        if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
          intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
          final RecyclerView.Adapter adapter = Podcast28574.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action)) {
          if (Podcast28574.this.seekBar != null) {
            final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
            Podcast28574.this.seekBar.setProgress(seekPosition);
            if (Podcast28574.this.timeCurrentView == null) {
              Podcast28574.this.timeCurrentView = (TextView)Podcast28574.this.findViewById(R.id.time_current);
            }
            if (Podcast28574.this.timeCurrentView != null) {
              Podcast28574.this.timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
            }
          }
        }
        else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
        else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action)) {}
        else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action)) {
          final String message = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
          if (message != null) {
            Podcast28574.this.setStatusText(message);
          }
        }
      }
    }
  }

  /**
   * Turns playlist manager results into screen state. A loaded list is installed and saved back, a
   * missing file triggers an expansion, an expanded list is installed and the spinner stopped, and
   * an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before the new list replaces the current one. It is true when the service has
        // no playlist or holds one equivalent to the list that was showing.
        final boolean loadingMatchesCurrent = Podcast28574.this.audioService != null && (Podcast28574.this.audioService.getPlaylist() == null || Podcast28574.this.audioService.getPlaylist().isSameAs(Podcast28574.this.playlist));
        this.applyCurrentModes(loadingMatchesCurrent, true);
      }
      else if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Podcast28574.this.expandPlaylist();
      }
      else if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean loadingMatchesCurrent = Podcast28574.this.audioService != null && (Podcast28574.this.audioService.getPlaylist() == null || Podcast28574.this.audioService.getPlaylist().isSameAs(Podcast28574.this.playlist));
        this.applyCurrentModes(loadingMatchesCurrent, false);
        Podcast28574.this.hideRefreshSpinner();
      }
      else if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
      else if ("com.mivorio.dev245803.app709841.Podcast28574.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusStr = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING: {
              Podcast28574.this.hideRefreshSpinner();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }

    /**
     * Takes the list from the manager's static getter and forces repeat OFF and the current
     * shuffle mode on it. It then syncs the list into the service, rebinds the adapter, saves it
     * back to file when asked, and rebuilds the menu. An empty getter result changes nothing.
     */
    private void applyCurrentModes(final boolean applyToService, final boolean savePlaylist) {
      final Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
      final Playlist.ShuffleMode previousShuffleMode = Podcast28574.this.currentShuffleMode();
      final Playlist loadedPlaylist = Podcast28574_PlaylistManager.getPlaylist();
      if (loadedPlaylist != null) {
        Podcast28574.this.playlist = loadedPlaylist;
        Podcast28574.this.playlist.repeatMode = previousRepeatMode;
        Podcast28574.this.playlist.shuffleMode = previousShuffleMode;
        Podcast28574.this.syncServicePlaylist(Podcast28574.this.playlist);
        Podcast28574.this.setupRecyclerAdapter();
        if (savePlaylist) {
          Podcast28574.this.savePlaylistToFile();
        }
        if (applyToService) {
          Podcast28574.this.audioService.setPlaylist(Podcast28574.this.playlist);
          Podcast28574.this.audioService.playerType = 2;
        }
        Podcast28574.this.supportInvalidateOptionsMenu();
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        final RecyclerView.Adapter adapter = Podcast28574.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // Only URIs found in this playlist are acted on, and playback starts only when AUTOPLAY
        // was set on the download.
        final String originalUrl = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
        if (originalUrl != null && originalUrl.length() > 0) {
          int index = -1;
          if (Podcast28574.this.playlist != null) {
            index = Podcast28574.this.playlist.indexOfUri(originalUrl);
          }
          if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false)) {
            if (Podcast28574.this.audioService != null) {
              Podcast28574.this.audioService.setPlaylist(Podcast28574.this.playlist);
              Podcast28574.this.audioService.playerType = 2;
              Podcast28574.this.audioService.setUseCache(true);
            }
            final Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, Podcast28574.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            Podcast28574.this.startService(playIntent);
            // A bind is requested in case the activity is not yet connected; startAudioService
            // ignores the call when a bind is already outstanding.
            Podcast28574.this.startAudioService();
          }
        }
      }
      else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action)) {
        final String deletedFile = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
        if (deletedFile != null && deletedFile.length() > 0 && Podcast28574.this.playlist != null && Podcast28574.this.playlist.indexOfUri(deletedFile) != -1) {
          Toast.makeText(Podcast28574.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action)) {
        // Only the LOADED broadcast for this screen's cache file triggers a sync and a redraw;
        // other files are ignored.
        final String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
        if (cacheFile != null && cacheFile.equals("Podcast28574_cache.dat")) {
          Podcast28574.this.cacheSyncTask = Podcast28574.this.new CacheSyncTask();
          if (Podcast28574.this.cacheSyncTask != null) {
            Podcast28574.this.cacheSyncTask.execute(new Void[0]);
          }
          final RecyclerView.Adapter adapter2 = Podcast28574.this.recyclerView.getAdapter();
          if (adapter2 != null) {
            adapter2.notifyDataSetChanged();
          }
        }
      }
      else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action)) {}
      else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action)) {
        final String message = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast28574.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action)) {}
    }
  }

  /**
   * Runs on a background thread and reads the activity's playlist and services directly. For each
   * episode with a cache entry it clears the downloaded flag when CachePrefs.isAutoDelete() is
   * false or the file is missing, and starts queued downloads when auto-download is on. It resets
   * PLAYING or STREAMING entries that are not the playing item to STOPPED. It returns whether
   * anything changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    @Override
    protected final Object doInBackground(final Object[] arg0) {
      boolean changed = false;
      if (Podcast28574.this.playlist != null && Podcast28574.this.audioCacheService != null) {
        final boolean keepDownloaded = CachePrefs.isAutoDelete();
        final boolean autoDownload = CachePrefs.isAutoDownload();
        if (Podcast28574.this.audioService != null) {
          final boolean haveSamePlaylist = Podcast28574.this.playlist.isSameAs(Podcast28574.this.audioService.getPlaylist());
          // The service's current item is used only when the service holds this list; otherwise
          // items are compared against AudioItem.empty().
          final AudioItem nowPlaying = haveSamePlaylist ? Podcast28574.this.audioService.getCurrentItem() : AudioItem.empty();
          // isCancelled is checked for each item, so a cancel from onStop ends the loop early.
          for (int count = Podcast28574.this.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
            final AudioItem item = Podcast28574.this.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              final boolean samePlaying = item.isSameAs(nowPlaying);
              if (Podcast28574.this.audioCacheService.contains(url)) {
                final CacheItem ci = Podcast28574.this.audioCacheService.getItem(url);
                if (ci.downloaded) {
                  boolean ok = keepDownloaded;
                  if (ok) {
                    ok = Podcast28574.this.hasCachedFile(url);
                  }
                  if (!ok) {
                    Podcast28574.this.audioCacheService.putBoolean(url, false);
                    changed = true;
                  }
                }
                final CacheItem.CacheState state = ci.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.trackType.isLiveStream()) {
                    Podcast28574.this.audioCacheService.download(item.uri, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!haveSamePlaylist || !samePlaying) {
                    Podcast28574.this.audioCacheService.setType(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The playing item is marked STREAMING, PLAYING or PAUSED from the service's live
              // state, whether or not it already had a cache entry.
              if (haveSamePlaylist && samePlaying) {
                if (Podcast28574.this.audioService.isPlaying()) {
                  if (Podcast28574.this.audioService.isStreaming()) {
                    Podcast28574.this.audioCacheService.setType(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    Podcast28574.this.audioCacheService.setType(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (Podcast28574.this.audioService.isPaused()) {
                  Podcast28574.this.audioCacheService.setType(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a playback service only the downloaded flags are checked.
          for (int count = Podcast28574.this.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
            final AudioItem item = Podcast28574.this.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              if (Podcast28574.this.audioCacheService.contains(url)) {
                final CacheItem ci = Podcast28574.this.audioCacheService.getItem(url);
                if (ci.downloaded) {
                  boolean ok = keepDownloaded;
                  if (ok) {
                    ok = Podcast28574.this.hasCachedFile(url);
                  }
                  if (!ok) {
                    Podcast28574.this.audioCacheService.putBoolean(url, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(final Object result) {
      final Boolean changed = (Boolean)result;
      // The list is redrawn only when the task was not cancelled and something changed.
      if (!this.isCancelled() && changed && Podcast28574.this.recyclerView != null) {
        final RecyclerView.Adapter adapter = Podcast28574.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
