/*
 * Runs the screen that lists one podcast's episodes in a RecyclerView and lets the user play,
 * stream, download, rewind, delete, share or set them as ringtones. In onStart it binds an
 * AudioService for playback and an AudioCacheService for downloads and per-track stored values,
 * and registers four broadcast receivers; onStop undoes all of this. The playlist is either built
 * at once from bundled resource arrays or, when expandable, loaded or expanded through the
 * Podcast28572_PlaylistManager service, which answers by broadcast. User actions usually become
 * Intents sent with startService, and the services report back through broadcasts that refresh the
 * list, seek bar and status text. Track details are fetched by background tasks behind a progress
 * dialog (id 3) and then shown in a details dialog (id 2).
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

/**
 * The activity is its own click, item-click and item-context-menu listener, which is why
 * refreshList passes this three times to the PlaylistAdapter constructor.
 */
public class Podcast28572 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Found in onCreate; its adapter is a PlaylistAdapter that refreshList creates only once a
     * playlist exists, so every other use checks getAdapter() for null, since broadcasts and
     * service callbacks can arrive before that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the audio service connects and cleared only in onDestroy; onServiceDisconnected
     * just clears audioBound. Almost every playback path checks it for null and does nothing
     * without it.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects. Besides downloads, it acts as the adapter's DataStore
     * and as a store of values keyed by track uri: putBoolean(uri, false) clears the downloaded
     * flag, putInt/getInt hold the resume position that playTrack sends as SEEK_TO, and getString
     * gives the cached file name.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the most recent CacheCleanupTask; onStop cancels it and drops the reference.
     */
    private CacheCleanupTask cleanupTask;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private SeekBar seekBar;
    int accentColor;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.NavigationChecker parentChecker =
        new MivorioActivity.NavigationChecker();

    /**
     * pendingPermissionType and pendingTrackIndex carry a ringtone request across the settings
     * screen and the permission prompt. A type of 1, 2 or 3 means ringtone, notification or alarm
     * and is also the permission request code; -1 in both means nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    private Playlist playlist;
    private PlayerType playerType;
    /**
     * These fields hold what dialog 2 shows. onSaveInstanceState stores them and onCreate reads
     * them back, so a recreated activity can fill the dialog again in onPrepareDialog;
     * trackInfoScrollY restores the scroll offset of its description.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private BlinkHandler blinkTimer;
    /**
     * Created in the constructor; it reposts itself to the seek bar every second while the service
     * is playing.
     */
    private Runnable progressUpdater;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps change its text instead of
     * queueing new toasts.
     */
    private Toast toast;
    /**
     * The refresh action item; null until onCreateOptionsMenu runs, or when that method removed
     * the item, in which case showRefreshProgress can only record progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Static and false in the shown code; onCreateItemContextMenu offers the download entries
     * (groups 11 and 12) only while it is true.
     */
    private static boolean cacheEnabled = false;
    private int unusedFlagsA;
    private int unusedFlagsB;

    /**
     * audioBound/cacheBound are true while connected, and the *BindRequested flags are true
     * between bindService and onStop. Checking both pairs keeps bindAudioService and onStart from
     * binding twice and lets onStop unbind a request that has not connected yet.
     */
    private boolean audioBound;
    private boolean cacheBound;
    private boolean audioBindRequested;
    private boolean cacheBindRequested;

    /**
     * These gate the context-menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share;
     * shareMenuEnabled controls the share action in the options menu. All start false in the
     * constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean toggleVisible;

    /**
     * Created in the constructor, which runs on the main thread, so runnables posted to it from
     * task callbacks touch views and dialogs on the UI thread.
     */
    private final Handler handler;
    /**
     * The item whose details are being fetched. Task callbacks compare it by reference with the
     * item they captured, so a cancelled request (which sets this to null) or a newer one makes
     * older results be ignored.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream for which no stream info was found; volatile because it may be
     * read from another thread. isNewBadHtml compares against it so the same stream is not queried
     * again.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private DataStore cacheData;

    /**
     * Last text passed to setStatusText; saved in the bundle and shown again by onCreate after
     * recreation.
     */
    private String statusText;
    /**
     * Asks the first connection or list refresh to start track 0; onCreate sets it to false, and
     * it is cleared once used.
     */
    private boolean startPlaybackPending;
    /**
     * True when the playlist can be expanded, so the refresh action stays in the options menu;
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * then shows the progress view. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when Playlist.isExpandable says the track arrays need the manager service; decides
     * between loading and building the playlist, and whether onStop saves it and onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;
    private int displayRotation;
    /**
     * The inflated layout of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View infoDialogView;

    /**
     * Builds the connection for AudioService. When the service already holds a non-empty playlist
     * that is the same as ours, its instance is adopted so the current index and playback state
     * come from the service; when it holds none or an empty one, ours is handed to it; a different
     * non-empty service playlist is left alone.
     */
    private ServiceConnection audioConnection()
    {
        return new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                // The binder is this app's ServiceBinder, whose serviceRef yields the running
                // AudioService instance.
                audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
                audioBound = true;
                if((playlist != null) && (audioService != null))
                {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if((newPlaylist != null) && (newPlaylist.size() != 0))
                    {
                        // The adapter is pointed at the adopted instance so row highlighting
                        // follows the service's current track.
                        if(playlist.isSameAs(newPlaylist))
                        {
                            playlist = newPlaylist;
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(newPlaylist);
                        }
                    }
                    else
                    {
                        // The service has no usable playlist, so it takes this screen's playlist
                        // along with the same player type and cache setting used on the other
                        // branch.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }
                    // Runs after the playlist is settled so the cleanup task can compare it with
                    // the service's current item and set the PLAYING, STREAMING or PAUSED states.
                    startCleanupTask();
                    // Playback that was asked for before the service connected starts here at
                    // index 0, and the flag is cleared so it runs once.
                    if(startPlaybackPending)
                    {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
                // Update the activity for any currently playing song...
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName)
            {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                audioBound = false;
            }
        };
    }

    /**
     * Builds the connection for AudioCacheService; once connected the service supplies download
     * state to the adapter and the cleanup task.
     */
    private ServiceConnection cacheConnection()
    {
        return new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
                cacheBound = true;
                // Asks the service for this screen's cache file; the LOADED broadcast with the
                // same file name triggers another cleanup and list refresh.
                audioCacheService.requestCache("Podcast28572_cache.dat");
                // Caching is turned on in the audio service only when it is already playing this
                // playlist.
                if((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()))
                {
                    audioService.setUseCache(true);
                }

                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setDataStore(audioCacheService);

                startCleanupTask();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName)
            {
                // With the cache gone, the adapter's data store is cleared so rows no longer read
                // download state from a disconnected service.
                cacheBound = false;
                cacheData = null;
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setDataStore((DataStore)null);
            }
        };
    }

    /**
     * Fills in field defaults and creates the two service connections, the blink runnable and the
     * progress poller once, so bindService and unbindService always receive the same connection
     * objects.
     */
    public Podcast28572()
    {
        accentColor = -1;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        unusedFlagsA = -536870913;
        unusedFlagsB = -536870913;
        audioBound = false;
        audioBindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = false;
        shareMenuEnabled = false;
        toggleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        audioConnection = audioConnection();
        cacheConnection = cacheConnection();
        // The runnable flips the current-time view between VISIBLE and INVISIBLE on each run;
        // toggleVisible records which state to set next.
        blinkTimer = new BlinkHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                if(timeCurrentView != null)
                {
                    if(toggleVisible)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);

                    toggleVisible = !toggleVisible;
                }
            }
        });
        // Polls the service position into the seek bar and time text. A position of -1 writes -1
        // to the bar and "0:00" to the text; a position such as 75000 goes to both the bar and
        // TimeFormatter.formatTime. The poll reposts itself after 1000 ms only while isPlaying is
        // true, so it stops once playback pauses or stops.
        progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if(audioService != null)
                {
                    if(seekBar != null)
                    {
                        int position = audioService.getPosition();
                        if(position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Keep polling once a second while playing
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Background pass that brings cached track states in line with the disk and the player.
     * doInBackground runs on a worker thread and reads playlist and the two service fields
     * directly; onPostExecute runs on the UI thread and refreshes the list only if something
     * changed.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        public CacheCleanupTask()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changed = (Boolean)o;
            // A cancelled task or a missing list gives no refresh; the Boolean is the changed flag
            // returned by doInBackground.
            if(!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
            // Nothing to do
        }

        @Override
        protected final Object doInBackground(Object[] v)
        {
            // changed becomes true whenever a cache entry is rewritten, so onPostExecute knows
            // whether the rows need redrawing.
            boolean changed = false;
            if((playlist != null) && (audioCacheService != null))
            {
                // Both preference values are read once per run. Auto-delete decides whether the
                // cached file is checked on disk; auto-download decides whether QUEUED entries are
                // sent to download.
                boolean deleteUnused = CachePrefs.isAutoDelete();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if(audioService != null)
                {
                    // When the service plays another playlist, playItem is AudioItem.empty(), so
                    // no row counts as the playing track and playing or streaming states on this
                    // list are reset to STOPPED.
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playItem = (activePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // The loop also checks isCancelled, so the cancel in onStop ends a long pass
                    // between items.
                    for(int index = 0; (index < count) && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if(item == null)
                            continue;

                        String uri = item.uri;
                        // Marks the row that matches the service's current item; that row alone
                        // keeps or gains a playing, streaming or paused state below.
                        boolean isPlayTrack = item.isSameAs(playItem);
                        CacheItem cacheItem;
                        CacheItem.CacheState type;
                        // Only tracks already known to the cache are checked against the disk;
                        // unknown uris go straight to the play-state step.
                        if(audioCacheService.contains(uri))
                        {
                            cacheItem = audioCacheService.getItem(uri);
                            if(cacheItem.downloaded)
                            {
                                boolean exists = false;
                                // The file is looked up only with auto-delete on and a non-empty
                                // uri; exists otherwise stays false. Whenever exists is false the
                                // entry's flag is written false with putBoolean and the pass
                                // counts as a change.
                                if(deleteUnused)
                                {
                                    if((audioCacheService != null) && (uri != null) && (uri.length() > 0))
                                    {
                                        String filename = audioCacheService.getString(uri);
                                        File diskFile = new File(filename);
                                        exists = diskFile.exists();
                                    }
                                }

                                if(!exists)
                                {
                                    audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                            }
                            type = cacheItem.state;
                            // A QUEUED remote track that is not a live stream is sent to download
                            // when auto-download is on; live streams cannot be downloaded.
                            if(autoDownload && (type == CacheItem.CacheState.QUEUED))
                            {
                                if(item.isRemote() && !item.trackType.isLiveStream())
                                {
                                    audioCacheService.download(item.uri, false, false);
                                }
                            }
                            else if((type == CacheItem.CacheState.PLAYING) || (type == CacheItem.CacheState.STREAMING))
                            {
                                // A track left marked PLAYING or STREAMING that is no longer what
                                // this playlist plays is reset to STOPPED.
                                if(!activePlaylist || !isPlayTrack)
                                {
                                    audioCacheService.setType(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track gets STREAMING or PLAYING while the service plays it,
                        // or PAUSED while paused; a stopped service leaves it unchanged.
                        if(activePlaylist && isPlayTrack)
                        {
                            if(audioService.isPlaying())
                            {
                                if(audioService.isStreaming())
                                {
                                    audioCacheService.setType(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    audioCacheService.setType(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if(audioService.isPaused())
                            {
                                audioCacheService.setType(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded-file check runs; no play
                    // states are touched.
                    int count = playlist.size();
                    for(int index = 0; (index < count) && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if(item == null)
                            continue;

                        String uri = item.uri;

                        boolean exists = false;
                        CacheItem cacheItem;
                        if(audioCacheService.contains(uri))
                        {
                            cacheItem = audioCacheService.getItem(uri);
                            if(cacheItem.downloaded)
                            {
                                if(deleteUnused)
                                {
                                    if((audioCacheService != null) && (uri != null) && (uri.length() > 0))
                                    {
                                        String filename = audioCacheService.getString(uri);
                                        File diskFile = new File(filename);
                                        exists = diskFile.exists();
                                    }
                                }

                                if(!exists)
                                {
                                    audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if(playlist != null)
                {
                    AudioCacheService service = audioCacheService;
                }
            }

            // Boxed for the raw AsyncTask result and unboxed as Boolean in onPostExecute.
            return new Boolean(changed);
        }
    }

    /**
     * Starts a new cleanup pass and keeps it in cleanupTask, replacing the previous reference; it
     * is called on each service connection and on the cache LOADED broadcast.
     */
    private void startCleanupTask()
    {
        cleanupTask = new CacheCleanupTask();
        if(cleanupTask != null)
            cleanupTask.execute(new Void[0]);
    }

    /**
     * Finds the time view once and caches it; if the layout lacks it the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if(timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Shows dialog 2 for an item. Work is posted to handler so it runs on the UI thread even when
     * a task calls back from elsewhere. infoTask and pendingItem are cleared first, so later
     * callbacks of the same request are ignored.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        infoTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // The progress dialog (id 3) is removed, not just dismissed, so onCreateDialog
                    // builds a fresh one for the next request.
                    removeDialog(3);
                    if((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: item title "Morning Show" with stream song "Tune" gives
                        // "Morning Show", two line separators, then "Tune"; an empty song title
                        // leaves only the item title.
                        String lineDelim = System.getProperty("line.separator");
                        if(shoutcastInfo.getSongTitle().length() > 0)
                        {
                            StringBuilder builder = (new StringBuilder(item.title)).append(lineDelim)
                                .append(lineDelim).append(shoutcastInfo.getSongTitle());
                            trackInfoTitle = builder.toString();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        String status;
                        // A non-zero status selects the online text; the next lines add current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        if(shoutcastInfo.status != 0)
                            status = getString(R.string.metadata_status_online);
                        else
                            status = getString(R.string.metadata_status_offline);

                        builder.append(status).append(lineDelim)
                            .append(getString(R.string.metadata_current_listeners, new Object[] {
                                        Integer.valueOf(shoutcastInfo.currentListeners),
                                        Integer.valueOf(shoutcastInfo.uniqueListeners)
                                        }))
                            .append(lineDelim)
                            .append(getString(R.string.metadata_peak_listeners, new Object[] {
                                        Integer.valueOf(shoutcastInfo.peakListeners)
                                        }))
                            .append(lineDelim)
                            .append(getString(R.string.metadata_max_listeners, new Object[] {
                                        Integer.valueOf(shoutcastInfo.maxListeners)
                                        }))
                            .append(lineDelim)
                            .append(getString(R.string.metadata_bitrate, new Object[] {
                                        Integer.valueOf(shoutcastInfo.bitrate)
                                        }));

                        trackInfoShoutcast = builder.toString();
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections; only title, stream info and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so that onPrepareDialog, which
                    // checks it, fills the view.
                    showDialog(2);
                    // A live stream that gave no stream info is remembered in lastBadHtml, so the
                    // next request for it skips the remote fetch and opens the dialog at once.
                    if(item.trackType.isLiveStream() &&
                        ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) &&
                        isNewBadHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service
     * playlist neither matches the current playlist nor is the same as newPlaylist, the method
     * returns and the service keeps its own list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service list still matches the current playlist, no index is carried
                // over; only the playback state is copied below.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Carry the service's current track over into the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points to the service's
                    // current item; otherwise the current item is looked up in newPlaylist by
                    // item, then by uri. Example: current item at index 4 in the old list but
                    // index 6 in the new one, found by uri, gives index 6.
                    if((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the state lets the context menu, which reads playlist.playbackState,
                // offer pause or stop for a track that is already playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    void setAsRingtone(int position, int type)
    {
        // The ringtone service needs external storage, so nothing is sent unless the storage state
        // is "mounted"; otherwise a toast names the refused sound type.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if(playlist != null)
            {
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if(item != null)
                {
                    // A live stream has no file to copy, so it is refused with a toast naming the
                    // sound type.
                    if(item.trackType.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
                                ).show();
                    }
                    else
                    {
                        boolean wifiOnly = false;
                        TelephonyManager telMgr =
                            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if(telMgr != null)
                        {
                            int type_ = 0;
                            // wifiOnly is true when getPhoneType returns 0,
                            // TelephonyManager.PHONE_TYPE_NONE; such a device is refused only a
                            // ringtone, while notification and alarm sounds still go ahead.
                            wifiOnly = type_ == telMgr.getPhoneType();
                        }

                        if(wifiOnly && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item, the playlist folder and the RingtoneManager type go to
                            // SetRingtoneService; its result comes back as a RINGTONE_SET or ERROR
                            // broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch(type)
        {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Opens the episode screen for a tapped row; negative positions are ignored. CLEAR_TOP reuses
     * an episode screen already on the back stack, and the launch goes through AdLoader with an
     * action that starts the intent.
     */
    @Override
    public final void onItemClick(int p1)
    {
        if(p1 >= 0)
        {
            Intent intent = new Intent(this, Podcast28572_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", p1);
            // The playlist is handed over through the manager's static setter instead of the
            // intent; the episode screen receives only TRACK_INDEX.
            Podcast28572_PlaylistManager.setPlaylist(playlist);
            AdLoader.load(this, new ActivityLaunchAction(this, intent));
        }
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as its item id and the action
     * code as its group id, which is how onContextItemSelected gets both back. Codes: 11 download
     * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // playingThis starts true and becomes false unless the service plays this playlist and the
        // row is its current index.
        boolean playingThis = true;
        if((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(audioCacheService != null)
            {
                boolean allowed;
                CacheItem.CacheState type;
                String uri;
                // Remote tracks that are not downloaded get download, cancel and stream entries;
                // everything else, including a null item, gets the play, pause, stop, rewind and
                // delete entries below.
                if((item != null) && item.isRemote() && !item.isLocalFile() &&
                    !audioCacheService.isDownloaded(item.uri))
                {
                    if(cacheEnabled)
                    {
                        uri = item.uri;
                        // Download is offered only when the track is not already queued,
                        // downloading, downloaded or playing; "download and play" is also withheld
                        // while the track is streaming.
                        allowed = (audioCacheService != null) &&
                            ((type = audioCacheService.getType(uri)) != CacheItem.CacheState.QUEUED) &&
                            (type != CacheItem.CacheState.DOWNLOADING) &&
                            (type != CacheItem.CacheState.DOWNLOADED) &&
                            (type != CacheItem.CacheState.PLAYING);
                        if(allowed)
                        {
                            if(audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the cache reports DOWNLOADING for this uri.
                    uri = item.uri;
                    if((audioCacheService != null) &&
                        (audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING))
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    uri = item.uri;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    allowed = (audioCacheService != null) &&
                        ((type = audioCacheService.getType(uri)) != CacheItem.CacheState.STREAMING) &&
                        (type != CacheItem.CacheState.DOWNLOADING) &&
                        (type != CacheItem.CacheState.DOWNLOADED) &&
                        (type != CacheItem.CacheState.PLAYING);
                    if(allowed)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // On this branch pause and stop read the live service state rather than
                    // playlist.playbackState.
                    if(!((audioService != null) && playlist.isSameAs(audioService.getPlaylist())) ||
                        !playlist.isCurrentIndex(position))
                        playingThis = false;

                    if(playingThis && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if(playingThis && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if(audioCacheService.getInt(item.uri) > 0)
                    {
                        // A track that is not the one playing still gets rewind when the cache
                        // holds a resume position above 0 for it.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Here the states come from playlist.playbackState, which
                    // syncPlaylistWithService copies from the service. Play appears unless this
                    // row is current and Playing; pause while Playing or Preparing; stop unless
                    // Stopped.
                    if(!((audioService != null) && playlist.isSameAs(audioService.getPlaylist())) ||
                        !playlist.isCurrentIndex(position))
                        playingThis = false;
                    AudioService.PlaybackState state = playlist.playbackState;
                    if(!playingThis || (state != AudioService.PlaybackState.Playing))
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    if(playingThis)
                    {
                        if((state == AudioService.PlaybackState.Playing) ||
                            (state == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if(state != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if(audioCacheService.getInt(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for a file the cache reports as downloaded.
                    if((item != null) && audioCacheService.isDownloaded(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            // Share is added for any valid row when shareEnabled is set, in both branches.
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28572_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestSettingsPermission. If writing is now
     * allowed and a request is still pending, the flow goes on to the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator. Play, pause and stop send the
     * service's action intents; previous and next act on the service only when it plays this
     * playlist, and otherwise just move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Our playlist is pushed before the play intent so TRACK_INDEX refers to this
                    // list; a null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // When the service is busy with another list, the local playlist steps back and
                // the rows are redrawn without starting playback.
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode newValue = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode newValue = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode; a missing playlist counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode currentValue = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(currentValue)
                {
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
     * Runs the action chosen in a row's context menu. The item id is the row position and the
     * group id the action code set in onCreateItemContextMenu; an item id of -1 or an unknown
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = true;
        int position = item.getItemId();
        if(position != -1)
        {
            int id = item.getGroupId();
            switch(id)
            {
            // Groups 1 to 3 start the ringtone flow: with write-settings access it asks for
            // storage permission, otherwise it first sends the user to the system settings screen.
            case 1:
            {
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
                break;
            }
            case 2:
            {
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
                break;
            }
            case 3:
            {
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
                break;
            }
            case 4:
            {
                 // Shares the row as plain text through ACTION_SEND; an item that builds an empty
                 // text falls back to "listening to" plus the app name.
                 Intent intent = null;
                 if(shareEnabled)
                 {
                     if(playlist != null)
                     {
                         AudioItem item_ = playlist.getItem(position);
                         if(item_ != null)
                         {
                             String shareText = buildNowPlayingText(item_);
                             if(shareText.length() == 0)
                             {
                                 String appName = AppIdResolver.getAppName(this, accentColor);
                                 shareText = getString(R.string.listening_to, appName);
                             }
                             intent = new Intent(Intent.ACTION_SEND);
                             intent.setType("text/plain");
                             intent.putExtra(Intent.EXTRA_TEXT, shareText);
                         }
                         else
                         {
                             Toast.makeText(
                                     this,
                                     R.string.error_could_not_get_selected_item,
                                     Toast.LENGTH_LONG).show();
                         }
                     }
                     else
                     {
                         Toast.makeText(
                                 this,
                                 R.string.error_no_playlist,
                                 Toast.LENGTH_LONG).show();
                     }
                     if(intent != null)
                         startActivity(intent);
                  }
                  break;
            }
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the
            // matching background task for pendingItem.
            case 6:
            {
                if(playlist != null)
                {
                    AudioItem item_ = playlist.getItem(position);
                    if(item_ != null)
                    {
                        item_.trackType.isLiveStream();
                        pendingItem = item_;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download and play: the cache service is asked directly when bound, otherwise a
            // DOWNLOAD intent with AUTOPLAY true is started; the DOWNLOADED broadcast then starts
            // playback if the uri is still in this playlist. Live streams and local items are
            // skipped.
            case 11:
            {
                if(playlist != null)
                {
                    AudioItem item_ = playlist.getItem(position);
                    if((item_ != null) && item_.isRemote() && !item_.trackType.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(item_.uri, false, true);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", item_.uri);
                            cacheIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Same as group 11 but with autoplay off, so the track is only stored.
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem item_ = playlist.getItem(position);
                    if((item_ != null) && item_.isRemote() && !item_.trackType.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(item_.uri, false, false);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", item_.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev245803.app709841.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
            {
                if((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item_ = playlist.getItem(position);
                    if(item_ != null)
                        audioCacheService.cancelDownload(item_.uri);
                }
                break;
            }
            // Stream (14) and play (15) both go through playTrack, which also sends any stored
            // resume position.
            case 14:
            {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row the service is currently playing from this
            // playlist; on any other row they do nothing.
            case 16:
            {
                if((audioService != null) && (playlist != null))
                {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if(playingThis && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                if((audioService != null) && (playlist != null))
                {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if(playingThis && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Rewind seeks the live player to 0 when this row is playing and in every case clears
            // the stored resume position, so the next play starts from the beginning. Without a
            // cache service and a playing row, nothing changes and the list is not redrawn.
            case 18:
            {
                if((audioService != null) && (playlist != null))
                {
                    boolean changed;
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if(playingThis && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.putInt(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.putInt(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file, through the bound service or a DELETE intent; the DELETED
            // broadcast then shows a toast if the uri is in this playlist.
            case 19:
            {
                if(playlist != null)
                {
                    AudioItem item_ = playlist.getItem(position);
                    if(item_ != null)
                    {
                        if(audioCacheService != null)
                            audioCacheService.deleteFile(item_.uri);
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", item_.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                processed = super.onContextItemSelected(item);
                break;
            }
            }
        }
        else
            processed = super.onContextItemSelected(item);

        return processed;
    }

    /**
     * Sets up the list, restores saved state and gets the playlist. A fixed playlist is built here
     * from the bundled arrays; an expandable one is loaded by the manager service and arrives
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast28572_activity_title);

        recyclerView =
            (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset color, so the resolver runs only once per instance.
        if(accentColor == -1)
            accentColor = AppIdResolver.resolve(this);

        boolean needTrackInfo;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Details still being fetched or still on screen at save time mean the details dialog
            // may need its data again, which also sets the load age to 0 below.
            needTrackInfo = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            needTrackInfo = false;
        }
        startPlaybackPending = false;
        // While the manager is not loading or expanding, an expandable playlist is loaded from its
        // saved file in the background. A fixed one is built at once from the bundled resource arrays.
        if(!Podcast28572_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28572_track_types,
                    R.array.Podcast28572_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, normally, and 0 when track
                // details are involved; the value is passed to the manager as MAX_AGE_MILLISECS.
                loadPlaylist(((!showingTrackInfo && !needTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0));
            }
            else
            {
                // The fixed playlist gets the asset folder, titles, descriptions and types from
                // resources, manual expansion, repeat off and the episode class name, and is shown
                // at once with refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast28572/podcast_playlist_709841_245803_28572";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast28572_track_files,
                        R.array.Podcast28572_track_titles,
                        R.array.Podcast28572_track_descriptions,
                        R.array.Podcast28572_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28572_Episode";
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A load is already running, so the playlist will come by broadcast; on a fresh start
            // only the expandable flag and the refresh action need setting.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28572_track_types,
                        R.array.Podcast28572_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner, or marks it pending until the options menu exists.
            if(Podcast28572_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Loads the content ad into the layout's ad container.
        AdLoader.load(this, contentAdLayout);

        // The rotation is kept in displayRotation; -1 remains when there is no default display.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Id 2 is the track details dialog and id 3 the indeterminate progress dialog shown while
     * details load; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case 2:
                {
                    // The view is kept in infoDialogView so onPrepareDialog can fill it and
                    // onSaveInstanceState can read its scroll offset.
                    infoDialogView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
                    dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Both OK and cancel clear showingTrackInfo, so a later save
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                }
                break;
            case 3:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling the progress dialog cancels the task and clears
                            // pendingItem, so a late callback fails its identity check; the dialog
                            // is removed so it is rebuilt next time.
                            if(infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps the share action only when shareMenuEnabled is set, and
     * keeps the refresh action only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            final MenuItem shareItem_ = menu.findItem(R.id.share);
            if(shareItem_ != null)
            {
                shareItem_.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem_ != null)
                {
                    shareItem_.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem_.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed shows its spinner now that the item can be
            // found.
            if(progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base activity's three-argument overload, passing the inflater along.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any running details task and drops pendingItem, so no callback tries to open a
     * dialog on a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Unhandled items, and the shuffle and repeat items when no playlist is present, fall through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
        switch(item.getItemId())
        {
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            break;
        case R.id.share:
            {
                String message = "";
                // While the service is active, the text is "listening to" plus the now-playing
                // title, followed by the current item's uri; a title equal to the "no track"
                // string is left out, leaving only the uri.
                if((audioService != null) && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        String title_ = getString(R.string.listening_to, title);
                        message = title_;
                    }
                    AudioItem item_ = audioService.getCurrentItem();
                    if(item_ != null)
                    {
                        if(message.length() > 0)
                        {
                            StringBuilder url = (new StringBuilder(message)).append(" ");
                            url.append(item_.uri);
                            message = url.toString();
                        }
                        else
                            message = item_.uri;
                    }
                }
                else if(playlist != null)
                {
                    // When the service is inactive, the playlist's current item supplies the text
                    // through buildNowPlayingText.
                    if(playlist.getCurrentIndex() != -1)
                    {
                        AudioItem item_ = playlist.getCurrentItem();
                        String desc = buildNowPlayingText(item_);
                        message = desc;
                    }
                }
                // With nothing to describe, the text falls back to "listening to" plus the app
                // name.
                if(message.length() == 0)
                {
                    String appName = AppIdResolver.getAppName(this, accentColor);
                    message = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;
        case R.id.stop:
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.refresh:
            {
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                processed = false;
            }
            break;
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                processed = false;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                processed = false;
            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                processed = false;
            break;
        case R.id.repeat_mode_all:
            if(playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                processed = false;
            break;
        case R.id.goto_current_track:
            if((playlist != null) && (audioService != null))
            {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                int playIndex = playlist.getCurrentIndex();
                // Opens the episode screen only when the service plays this playlist and there is
                // a current index; otherwise a toast says there is no current track.
                if(playingThis && (playIndex != -1))
                {
                    Intent intent = new Intent(this, Podcast28572_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playIndex);
                    Podcast28572_PlaylistManager.setPlaylist(playlist);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            break;
        default:
            processed = false;
            break;
        }
        if(!processed)
            processed = super.onOptionsItemSelected(item);

        return processed;
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts fetching details for dialog 3 before it
     * shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && (infoDialogView != null))
            {
                TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // An empty or null title shows the "no title" string instead.
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                    {
                        String title_ = getString(R.string.track_has_no_title);
                        textView.setText(title_);
                    }
                }
                View headingView = infoDialogView.findViewById(R.id.artist_heading);
                View lineView = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) has a heading, a
                // divider line and a text view; all three are shown when the value is non-empty
                // and set to GONE otherwise.
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = infoDialogView.findViewById(R.id.album_heading);
                lineView = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView)infoDialogView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = infoDialogView.findViewById(R.id.year_heading);
                lineView = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView)infoDialogView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = infoDialogView.findViewById(R.id.description_heading);
                lineView = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView)infoDialogView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            final ScrollView scroller = scrollView;
                            // The scroll is posted so it runs after layout, when the description
                            // has its height; an earlier scroll would be clamped.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // Without a pending item, such as after a cancel, the progress dialog is removed on
            // the next loop pass instead of waiting for a task.
            final AudioItem item_ = pendingItem;
            if(item_ != null)
            {
                if(item_.trackType.isLiveStream())
                {
                    // Live streams are queried remotely unless this uri is the one remembered as
                    // giving no info, in which case the dialog opens at once without stream info.
                    boolean newUrl = isNewBadHtml(item_.uri);
                    if(newUrl)
                    {
                        pendingItem = item_;
                        TrackInfoWatcher callback = new TrackInfoWatcher()
                        {
                            @Override
                            public final void onTrackInfoAvailable(String title, String artist, String album,
                                    String year, ShoutcastInfo info)
                            {
                                // Results count only while pendingItem is still this exact object;
                                // a cancel or a newer request makes them be dropped.
                                if(item_ == pendingItem)
                                    showTrackInfo(item_, info);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item_.uri });
                    }
                    else
                        showTrackInfo(item_, ShoutcastInfo.empty());
                }
                else
                {
                    pendingItem = item_;
                    TrackInfoWatcher callback = new TrackInfoWatcher()
                    {
                        @Override
                        public final void onTrackInfoAvailable(String title, String artist, String album,
                                String year, ShoutcastInfo info)
                        {
                            // For files and assets the callback discards the values it receives
                            // and shows only the item's own title and description.
                            if(item_ == pendingItem)
                                showTrackInfo(item_, ShoutcastInfo.empty());
                        }
                    };
                    // Assets are opened through AssetManager.openFd, with the playlist folder
                    // prefixed when it is non-empty; for example folder "F" and uri "a.mp3" open
                    // "F/a.mp3".
                    if(item_.isAsset())
                    {
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        try
                        {
                            AssetFileDescriptor afd;
                            String filename = item_.uri;
                            String folder = playlist.folder;
                            if((folder != null) && !"".equals(folder))
                                filename = (new StringBuilder(folder)).append("/").append(filename).toString();

                            afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch(IOException ioe)
                        {
                             // If the asset cannot be opened, the request is cleared and the
                             // dialog opens with the item's own details.
                             ioe.printStackTrace();
                             infoTask = null;
                             pendingItem = null;
                             if(handler != null)
                             {
                                 handler.post(new Runnable()
                                     {
                                         @Override
                                         public final void run()
                                         {
                                             showTrackInfo(item_, ShoutcastInfo.empty());
                                         }
                                     });
                             }
                        }
                    }
                    else
                    {
                        // Anything else is treated as a file or remote uri and read by
                        // FileTrackInfoTask from the uri string.
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item_.uri });
                    }
                }
            }
            else
            {
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows "go to current track" only when the service plays this playlist and the playlist has a
     * current index; the service connection invalidates the menu so this is checked again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean haveNowPlaying;
        boolean playingThis = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null)
        {
            if((playlist != null) && (audioService != null))
            {
                playingThis = playlist.isSameAs(audioService.getPlaylist());
                int playIndex = playlist.getCurrentIndex();
                haveNowPlaying = playingThis && (playIndex != -1);
                item.setVisible(haveNowPlaying);
            }
            else
            {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes equal the pending types, 1 to 3. A grant sets the sound for the stored track
     * index, a denial does nothing, and in every case the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1-3 select ringtone, notification and alarm
        switch(requestCode)
        {
        case 1:
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's status decides: EXPANDED expands
     * again and SAVED reloads with a one-day max age; other states leave the current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Podcast28572_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept through a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads, including the key "LastBad7Html" for lastBadHtml;
     * the scroll offset is taken from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the current data, for restoring when returning to the activity
        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (infoDialogView != null))
        {
            View scrollview = infoDialogView.findViewById(R.id.scrollview);
            if(scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers. Each receiver is created only when its
     * field is null, and onStop clears the fields, so start and stop pair up and nothing is
     * registered twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read again on every start, so a change made in the preferences
        // screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if(!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev245803.app709841.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Covers downloads, status changes, cache loads, deletions, cancels and errors from the
        // cache service.
        if(audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, filter);
        }

        // Covers state, position, now-playing text, track changes and errors from the audio
        // service.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Reverses onStart. It saves an expandable playlist, cancels the cleanup task, unbinds both
     * services, detaches the adapter's data store, unregisters all four receivers and drops cached
     * views so they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file do not run
        // together.
        if(playlistExpandable)
        {
            // Unless the manager is saving or expanding, an expandable playlist is written out, so
            // onRestart or a later onCreate can load it.
            if(!Podcast28572_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if(cleanupTask != null)
        {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
        // Unbinds even if the connection has not arrived yet, because bindService was already
        // called; both flags are reset so the next onStart binds again.
        if(audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The data store is detached before the cache service is unbound, so rows stop reading
        // from it first.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
            adapter.setDataStore((DataStore)null);

        if(cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if(audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // seekBar becomes null here, which stops progressUpdater from reposting itself.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no color was found, in which case toolbarColor keeps its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark)
    {
        if(colorPrimary != -1)
        {
            toolbarColor = colorPrimary;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives AudioCacheService broadcasts; runs on the main thread, so it can touch the list and
     * show toasts directly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Any change of cache state redraws all rows so download markers follow it.
            if("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if((uri != null) && (uri.length() > 0))
                {
                    boolean startPlay = false;
                    // Playback starts only when the uri is in this playlist and the broadcast
                    // carries AUTOPLAY true, as sent by the download-and-play entry; the service
                    // gets our playlist first so TRACK_INDEX matches.
                    int index = (playlist != null ? playlist.indexOfUri(uri) : -1);
                    if(index != -1)
                        startPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    if(startPlay)
                    {
                        if(audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                        }
                        Intent audioIntent = new Intent(
                                "com.mivorio.dev245803.app709841.audio.action.PLAY",
                                null,
                                Podcast28572.this,
                                AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                        startService(audioIntent);
                        // Binds in case the service was not bound yet; bindAudioService does
                        // nothing when a bind already exists or is pending.
                        bindAudioService();
                    }
                }
            }
            else if("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if((uri != null) && (uri.length() > 0))
                {
                    // Other screens' deletions arrive here too; only uris in this playlist give a
                    // toast.
                    if((playlist != null) && (playlist.indexOfUri(uri) != -1))
                    {
                        Toast.makeText(
                                Podcast28572.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
                // Reacts only to the cache file requested in the cache connection,
                // "Podcast28572_cache.dat", then runs a new cleanup pass.
                if((filename != null) && filename.equals("Podcast28572_cache.dat"))
                {
                    startCleanupTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action))
            {
                // Non-empty error messages are shown as a long toast.
                String message = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                if((message != null) && (message.length() > 0))
                    Toast.makeText(Podcast28572.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives AudioService broadcasts and ignores all of them unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean eventsEnabled = isPlayingThisPlaylist();
            if(eventsEnabled)
            {
                // Some interesting event from our AudioService came through -- start/stop/position change, etc...
                if("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Updates the bar and time text from SEEK_POSITION, using 0 when the extra is
                    // missing.
                    if(seekBar != null)
                    {
                        int progress = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }
                else if("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    if(error != null)
                        setStatusText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the current
     * one with repeat off and the shuffle mode from getShuffleMode, are synced with the service
     * and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playFirst = false;
                // playFirst is decided against the old playlist, before it is replaced: true when
                // the service has no playlist or the same one as ours. It can only be true with a
                // non-null audioService, which the later setPlaylist call needs.
                if(audioService != null)
                {
                    playFirst = ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast28572_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first keeps the service's current track and state in the new object
                    // before the rows are drawn.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded playlist is saved again right away; after expansion the manager
                    // saves it itself because SAVE_AFTER_EXPANDING is sent as true.
                    savePlaylist();
                    if(playFirst)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports it could not load, the playlist is rebuilt with
                // expandPlaylist.
                expandPlaylist();
            }
            else if("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playFirst = false;
                if(audioService != null)
                {
                    playFirst = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast28572_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if(playFirst)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner goes away even when no playlist came back.
                hideRefreshProgress();
            }
            else if("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
                if(statusValue != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING needs handling, to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status)
                    {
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
     * Asks the manager to write "Podcast28572_playlist.json". The playlist is handed over through
     * the static setter before startService, so the service finds it when the intent arrives.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.action.SAVE", null,
                this, Podcast28572_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28572_playlist.json");
        Playlist playlistSnapShot = this.playlist;
        Podcast28572_PlaylistManager.setPlaylist(playlistSnapShot);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The template built
     * here carries only the folder, modes and item class, and the array ids go along as extras.
     * The spinner starts right away and stops on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        int resId1 = R.array.Podcast28572_track_files;
        int resId2 = R.array.Podcast28572_track_titles;
        int resId3 = R.array.Podcast28572_track_descriptions;
        int resId5 = R.array.Podcast28572_track_types;
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28572_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast28572/podcast_playlist_709841_245803_28572";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28572_Episode";

        Playlist bundledPlaylist = builder.build();
        Podcast28572_PlaylistManager.setPlaylist(bundledPlaylist);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", resId1);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", resId2);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId3);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId5);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28572_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28572.PlaylistManager.action.LOAD", null,
                this, Podcast28572_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28572_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the first fully visible row under "listIndex", which refreshList scrolls back to;
     * NO_POSITION, as in an empty list, is stored as 0. The playlist's playback state name and
     * current index are stored too.
     */
    private void saveListPosition()
    {
        int firstPosition;
        if(layoutManager != null)
        {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstPosition);
                    // Also persist last playlist values
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
           .setMessage(message)
           .setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener)
           .setOnCancelListener(cancelListener)
           .create()
           .show();
    }

    /**
     * With the menu item present the spinner is shown at once; otherwise progressPending records
     * it for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Also clears progressPending, so a spinner recorded earlier is not shown later.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        progressPending = false;
    }

    /**
     * Gives the shuffle mode applied to built, loaded and expanded playlists; as written it
     * returns SEQUENTIAL, the value it starts from.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True for any non-null url other than the last one that gave no stream info; a null url gives
     * false.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * The text is also kept in statusText for saving; the title view is looked up again after
     * onStop cleared it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings is granted at install time, so the check
     * always passes there.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
     * the shared preferences file named by the string below; a null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0))
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter the first time a playlist is shown and afterwards only swaps in the new
     * playlist and data store, then scrolls to the saved row.
     */
    private void refreshList()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast28572));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if(audioCacheService != null)
                    {
                        adapter.setDataStore(audioCacheService);
                    }
                }
            }
            // The index comes from saveListPosition; a list shorter than the saved index leaves
            // the scroll to RecyclerView.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if(startPlaybackPending && (playlist != null) && (audioService != null))
            {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                // Pending playback starts track 0 only when the service is stopped, or paused on
                // another playlist, so it does not interrupt this playlist's own paused track.
                if(audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(0);

                startPlaybackPending = false;
            }
        }
    }

    /**
     * Builds the share text for an item: the title, optional details in parentheses, then the uri,
     * wrapped in the "listening to" string. Example: title "Ep 1", album "A", artist "B", no date,
     * uri "u" gives "Ep 1 (A, B) u"; artist "B" with a date gives "Ep 1 (B, <date>) u". An empty
     * title gives the uri alone; a null item gives just the wrapper text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying;
        if(item != null)
        {
            String title = item.title;
            if((title != null) && (title.length() > 0))
            {
                boolean haveAlbum = ((item.album != null) && (item.album.length() > 0));
                boolean haveArtist = ((item.artist != null) && (item.artist.length() > 0));
                boolean haveYear = ((item.date != null) && (item.date.length() > 0));
                if(haveAlbum || haveArtist || haveYear)
                {
                    StringBuilder builder = new StringBuilder(title).append(" (");
                    if(haveAlbum)
                    {
                        builder.append(item.album);
                        if(haveArtist)
                            builder.append(", ").append(item.artist);
                        if(haveYear)
                        {
                            // The date string goes through DateParser and is formatted as an
                            // abbreviated date in the user's locale.
                            String yearStr = DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            builder.append(", ").append(yearStr);
                        }
                    }
                    else if(haveArtist)
                    {
                        builder.append(item.artist);
                        if(haveYear)
                        {
                            String yearStr = DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            builder.append(", ").append(yearStr);
                        }
                    }
                    else if(haveYear)
                    {
                        String yearStr = DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        builder.append(yearStr);
                    }
                    title = builder.append(")").toString();
                }
                nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else if((item.uri != null) && (item.uri.length() > 0))
            {
                nowPlaying = item.uri;
            }
            else
            {
                nowPlaying = "";
            }
        }
        else
        {
            nowPlaying = "";
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Binds with a START intent that carries the same player type used everywhere else, 2; the
     * flags keep a second call from binding again before onStop resets them.
     */
    private void bindAudioService()
    {
        if(!audioBound && !audioBindRequested)
        {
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
     * True only when the service is bound and its playlist is the same as this screen's; receivers
     * and the previous and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the playlist to position and asks the service to play it, adding a SEEK_TO of the
     * stored resume position when it is 0 or more. Without a bound service only the local index
     * changes.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", position);
            if(audioCacheService != null)
            {
                String uri = item.uri;
                int seekPosition = audioCacheService.getInt(uri);
                if(seekPosition >= 0)
                {
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If not bound yet, the play intent itself is used to bind, so the connection arrives
            // once the service has started.
            if(!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
         }
    }

    /**
     * Records the request and explains why system-settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * Cancel or dismissing clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    switch(which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev245803.app709841"));
                            startActivityForResult(intent, 50);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Records the request, then either prompts for storage permission (directly, or after a
     * rationale dialog) or, when already granted, sets the sound for the track at once and clears
     * the pending request. The request code is the type, 1 to 3, which onRequestPermissionsResult
     * maps back.
     */
    private void requestStoragePermission(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is used when Android reports that the user refused before; its
            // OK button then sends the real request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch(which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read when OK is pressed rather than
                                // captured; it still holds this request's type unless another
                                // request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Podcast28572.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else
        {
            // Request codes 1-3 select ringtone, notification and alarm
            switch(type)
            {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEvent()
    {
        String basicName = "Podcast".toLowerCase();
        StringBuilder builder = (new StringBuilder(basicName)).append("_event");
        return builder.toString();
    }
}
