/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting through three services: AudioService for playback, AudioCacheService for downloads and
 * saved positions, and SetRingtoneService. The playlist is either built straight from resource
 * arrays or, when expandable, loaded, expanded and saved by Podcast28575_PlaylistManager, whose
 * results come back as broadcasts to PlaylistManagerReceiver and reach the activity through the
 * manager's static current playlist. onStart binds the audio and cache services and registers four
 * receivers; onStop saves, unbinds and unregisters them, so service fields and receivers are only
 * live between those two calls. Track-info dialogs start background tasks whose callbacks end in
 * showTrackInfo, and the pending request fields carry a ringtone command across the permission and
 * system-settings round trips.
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

public class Podcast28575 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static switch read only when building a row's context menu; when true, remote items that are
     * not yet downloaded also get download-and-play and download entries.
     */
    private static boolean sDebugEnabled = false;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static MivorioActivity.NavigationChecker sParentChecker = new MivorioActivity.NavigationChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppIdResolver.resolve, and both share
     * paths pass it to AppIdResolver.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Command waiting on a permission or write-settings answer: 1 ringtone, 2 notification, 3
     * alarm, or -1 for none. It is also passed as the request code to requestPermissions, so
     * onRequestPermissionsResult switches on these same values.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending command applies to, or -1 for none; it becomes the position
     * argument of setAsRingtone once the permission arrives.
     */
    private int pendingRequestType = -1;
    /**
     * Last text written to the track title view; saved in the instance state and shown again by
     * onCreate after a restart.
     */
    private String statusText;
    /**
     * List shown by the adapter and handed to the audio service. It is replaced when the playlist
     * manager broadcasts a loaded or expanded list, and by the service's own instance when the
     * service connects holding a list that isSameAs this one.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; it is null until binding
     * finishes, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * True once the service connection reports connected; cleared on disconnect and in onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * True from the moment bindService is called until onStop; together with audioServiceBound it
     * keeps bindAudioService from binding twice and lets onStop unbind a bind that has not
     * connected yet.
     */
    private boolean audioServiceBindRequested = false;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode each time the activity
     * becomes visible.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Gates context-menu command 1 in onContextItemSelected; when false that command is accepted
     * but does nothing.
     */
    private boolean allowSetRingtone = false;
    /**
     * Gates context-menu command 2, the notification-sound request.
     */
    private boolean allowSetNotification = false;
    /**
     * Gates context-menu command 3, the alarm-sound request.
     */
    private boolean allowSetAlarm = false;
    /**
     * Gates both adding the share entry to each row's context menu and acting on command 4.
     */
    private boolean allowShareItem = false;
    /**
     * When true the options menu keeps the share item as an always-shown toolbar action with an
     * icon; when false onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;

    /**
     * Builds a fixed lowercase key by lowercasing the word and appending "_event", giving
     * "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: its title, then album, artist and formatted date in
     * parentheses joined by commas, then a space and the item's uri, all passed as the argument of
     * the listening_to string. Example: title "Ep", album "A", artist "B", no date gives "Ep (A,
     * B) " followed by the uri. An item with no title uses only its uri, and a null item yields
     * the listening_to text with an empty argument.
     */
    private String describeItem(AudioItem item)
    {
        // Stays empty for a null item or one with neither title nor uri, yet still goes through
        // listening_to below, so the result is never the bare empty string.
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                description = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                // Each part counts as present only when non-null and non-empty, so blank metadata
                // adds no stray comma or empty parentheses.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesized group is written only when at least one of album, artist or
                // date is present; commas go only between parts that are present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // The raw date string is parsed by DateParser and formatted in the
                            // device locale with an abbreviated month and the date only, without
                            // the time.
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear)
                    {
                        description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                    }
                    description += ")";
                }

                // A space separates the title and details from the uri that follows.
                if (description.length() > 0)
                {
                    description += " ";
                }
                description += item.uri;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        // The assembled description becomes the format argument of the listening_to resource
        // string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the command and position, then checks WRITE_EXTERNAL_STORAGE. If it is missing,
     * either an explanation dialog or the system prompt follows, and the answer comes back to
     * onRequestPermissionsResult with the operation as request code. If it is already granted the
     * command runs at once and the pending fields are cleared. Callers reach this only after
     * canWriteSettings is true, so both grants are held before setAsRingtone runs.
     */
    private void requestStoragePermission(final int operation, final int requestType)
    {
        // Stored before any dialog, because the listeners below and onRequestPermissionsResult
        // read these fields rather than the arguments.
        pendingRequestCode = operation;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has denied the permission before without choosing not to be asked
            // again, so an explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field as request code; it equals operation
                                // unless another request overwrote it while the dialog was open.
                                ActivityCompat.requestPermissions(Podcast28575.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // Any button other than OK abandons the command, clearing both
                                // fields so onActivityResult or a later grant cannot replay it.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or a touch outside abandons the command the same
                        // way as the negative button.
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, operation);
            }
        }
        else
        {
            // Permission already held: 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM; any other value runs nothing, yet the fields are
            // still cleared below.
            switch (operation)
            {
                case 1:
                    setAsRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing maxAgeMillis
     * under the MAX_AGE_MILLISECS extra; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate and onRestart pass 86400000 ms,
     * which is 24 hours, and onCreate passes 0 while a track-info dialog is open or pending.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.action.LOAD", null, this, Podcast28575_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28575_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of every track-info lookup: clears the task and pending item right away, then
     * posts the UI work to the handler, which belongs to the main thread because it is created as
     * a field while the activity is constructed. The posted work removes the progress dialog,
     * fills the trackInfo fields and shows DIALOG_TRACK_INFO, whose onPrepareDialog reads those
     * fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        // Cleared before posting so a later cancel of the progress dialog finds no task and does
        // not cancel a finished lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // The handler field is final and set at construction, so this check always passes.
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // The comparison is by reference: the instance returned by
                    // ShoutcastInfo.empty() counts as no data, the same as null.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            // The current song title from the stream goes under the episode title
                            // after a blank line, built from two line separators.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online, zero as offline; listener counts,
                        // peak, maximum and bitrate follow on separate lines joined with the
                        // platform line separator.
                        trackInfoShoutcast = "" + (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // only title, stream details and description are shown for a lookup finished
                    // here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; a nonzero scroll only comes from the
                    // instance state after a configuration change.
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, persists its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences, and shows the given text as a toast when
     * it is non-empty. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a
     * toast each time; the options-menu items pass null, so they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709841.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before this method returns.
                prefsEditor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0)
        {
            if (toastString != null && toastString.length() > 0)
            {
                // One Toast is created lazily and reused, so quick repeated taps replace the shown
                // text instead of queueing several toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds the per-row menu. The group id is the command that onContextItemSelected dispatches
     * on, and the item id is the row position. The first branch covers remote, non-local items for
     * which audioCacheService.isDownloaded returns false; every other item gets play, pause, stop and
     * delete decided by the playlist's stored playback state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty, without even a header, and the share entry
        // below is skipped as well.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                // Rows with no item object fall back to a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service no play, download or rewind entries are built; only
            // the share entry can be added.
            if (audioCacheService != null) {
                // Remote items that are not local files and not yet downloaded get the download
                // and stream entries; every other item takes the branch further down.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
                {
                    if (sDebugEnabled)
                    {
                        String filePath = item.uri;
                        boolean playable = false;
                        if (audioCacheService != null)
                        {
                            CacheItem.CacheState type = audioCacheService.getType(filePath);
                            // Download entries are offered only when the item is not already
                            // queued, downloading, downloaded or playing.
                            playable = type != CacheItem.CacheState.QUEUED && type != CacheItem.CacheState.DOWNLOADING && type != CacheItem.CacheState.DOWNLOADED && type != CacheItem.CacheState.PLAYING;
                        }
                        if (playable)
                        {
                            // Download-and-play is left out while the item is streaming, but a
                            // plain download is still offered.
                            if (audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String filePath = item.uri;
                    boolean downloading = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState type = audioCacheService.getType(filePath);
                        // Cancel is offered only during an active download, not for queued items.
                        downloading = type == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (downloading)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String filePath2 = item.uri;
                    boolean streamable = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState type = audioCacheService.getType(filePath2);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        streamable = type != CacheItem.CacheState.STREAMING && type != CacheItem.CacheState.DOWNLOADING && type != CacheItem.CacheState.DOWNLOADED && type != CacheItem.CacheState.PLAYING;
                    }
                    if (streamable)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and live-position rewind apply only when the service is holding
                    // this playlist and this row is its current index.
                    boolean showCurrentItemMenuCommands = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (showCurrentItemMenuCommands && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, and rewind too when the service
                    // position is past zero.
                    if (showCurrentItemMenuCommands && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // For any other row, rewind appears when the cache holds a saved resume
                        // position above zero for the item's uri.
                        if (audioCacheService.getInt(item.uri) > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    // This branch reads the playlist's stored playbackState rather than asking the
                    // service, so the entries follow the last state copied into the playlist.
                    boolean playlistIsCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is the service's current item and is already
                    // Playing.
                    if (!playlistIsCurrent || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (playlistIsCurrent)
                    {
                        // Pause is offered while Playing or Preparing, and stop for any state
                        // except Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // Same saved-position check as for remote rows: rewind appears when a
                        // resume point above zero is stored.
                        if (audioCacheService.getInt(item.uri) > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items whose file the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Added last and independent of the cache service, so a remote row's menu can hold
            // only a header and this entry.
            if (allowShareItem)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Localized activity title reported to the analytics hooks of the base class.
        return getString(R.string.Podcast28575_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label reported to the base class's analytics hooks.
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 0x32 equals REQUEST_CHECK_WRITE_SETTINGS, the code used when requestWriteSettings opens the
     * system settings screen. If the user granted write access there, the stored command continues
     * to the storage-permission step; otherwise it is dropped. Other request codes go straight to
     * the base class, which runs for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 0x32:
                if (canWriteSettings())
                {
                    // Both fields must still be set; a cancelled permission dialog clears them,
                    // and then nothing is replayed.
                    if (pendingRequestCode != -1 && pendingRequestType != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and mode indicators by view id. Play hands the playlist to the
     * service and starts a play intent; previous and next go through the service only while it
     * holds this playlist, and otherwise move the playlist's own cursor and redraw the rows.
     * Repeat cycles through three modes via setRepeatMode.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent so the TRACK_INDEX
                    // extra refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to index 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist it owns the position, so the step is sent
                // to it; otherwise only the on-screen cursor moves and nothing starts playing.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // A full data-set refresh redraws every row, so the current-track
                            // highlight moves with the cursor.
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL marks the step as user-driven when the playlist computes the next
                        // index.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastString = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastString = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                // Example: ONE_TRACK then a tap gives ALL_TRACKS with the repeating_all_songs
                // toast.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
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
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the command set in
     * onCreateItemContextMenu. Group numbers: 1 to 3 ringtone types, 4 share, 6 track info, 11
     * download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete. Unknown groups and position -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1)
        {
            handled = true;
            switch (item.getGroupId())
            {
                // Ringtone commands need write-settings access first and then storage permission;
                // either path ends in setAsRingtone with the row position.
                case 1:
                    if (allowSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, position);
                        }
                        else
                        {
                            // No write-settings access yet: the user is sent to the system
                            // settings screen and onActivityResult resumes the command.
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (allowSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (allowSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // Sends the item's description as plain text through ACTION_SEND, letting the
                    // system offer the receiving apps.
                    if (allowShareItem)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String description = describeItem(audioItem);
                                if (description.length() == 0)
                                {
                                    // Fallback text built from the app name when the description
                                    // is empty.
                                    String appName = AppIdResolver.getAppName(this, themeColor);
                                    description = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info: the item is recorded as pending and the progress dialog is
                    // shown; onPrepareDialog for that dialog starts the actual background lookup.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.trackType.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download and play: live streams are skipped. With the cache bound the download
                // starts directly; otherwise a DOWNLOAD intent carries the uri and AUTOPLAY true,
                // and the DOWNLOADED broadcast later starts playback.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // The third argument mirrors the AUTOPLAY extra of the intent path
                                // below.
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as command 11 but with autoplay false, so the file is only stored.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Stream and play share playTrack; whether the item streams or plays from
                    // cache is left to the services.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                {
                    // The current-item test is repeated because the service state may have changed
                    // between building the menu and choosing the entry.
                    boolean showCurrentItemMenuCommands = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (showCurrentItemMenuCommands)
                    {
                        audioService.playerType = 2;
                        // Cache use is switched on with each command so the service keeps reading
                        // from the cache for this playlist.
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 17:
                {
                    boolean showCurrentItemMenuCommands = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (showCurrentItemMenuCommands)
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 18:
                    // Rewind: for the service's current item the player seeks to zero and the
                    // saved resume position is reset; for other rows only the saved position is
                    // reset, which needs the cache service. The rows are redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean shouldUpdate = false;
                        boolean showCurrentItemMenuCommands = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (showCurrentItemMenuCommands)
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                // The stored position is zeroed so a later playTrack sends SEEK_TO
                                // 0 instead of the old resume point.
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            shouldUpdate = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                shouldUpdate = true;
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                        }
                        if (shouldUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete goes directly to the cache service or, when it is not bound, through
                    // a DELETE intent; the DELETED broadcast then shows a toast if the uri belongs
                    // to this playlist.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores dialog and status state, then picks where the playlist comes
     * from. If the manager is not mid-load, an expandable playlist is loaded from the saved file
     * and a fixed one is built from resource arrays and shown at once. If a load is already
     * running, its broadcast will deliver the list, and only the refresh flags and spinner are set
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28575_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as not yet resolved.
        if (themeColor == -1)
        {
            themeColor = AppIdResolver.resolve(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO_ITEM);
            // A non-null restored item means a track-info lookup was running when the state was
            // saved.
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_REFRESH_SPINNING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            // Restores the expandable flag; it is recomputed below when the manager is not
            // mid-load.
            playlistIsExpandable = savedInstanceState.getBoolean(KEY_USE_PLAYLIST_MANAGER);
        }

        // Reset on each create, so nothing plays automatically after the list loads unless the
        // flag is set again.
        refreshPending = false;

        boolean loading = Podcast28575_PlaylistManager.isLoading(this);
        if (!loading)
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast28575_track_types, R.array.Podcast28575_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // While a track-info dialog is open or pending the load is asked with maximum age
                // 0; otherwise with 86400000 ms, which is 24 hours.
                boolean maxAgeIsZero = showingTrackInfo || gettingTrackInfo;
                loadPlaylist(!maxAgeIsZero ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast28575/podcast_playlist_709841_245803_28575";
                Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Podcast28575_track_files, R.array.Podcast28575_track_titles, R.array.Podcast28575_track_descriptions, R.array.Podcast28575_track_types);

                // The directly built list uses MANUAL expansion, repeat OFF, the mode from
                // getPlayMode, and names the episode screen class for its items.
                builder2.expandMode = Playlist.ExpandMode.MANUAL;
                builder2.shuffleMode = getPlayMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.itemClassName = "com.mivorio.dev245803.app709841.Podcast28575_Episode";
                playlist = builder2.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start: after a configuration change both flags already came from
                // the instance state.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast28575_track_types, R.array.Podcast28575_track_files);
            }
            // If the manager is expanding rather than loading, the refresh spinner is shown now or
            // deferred until the menu exists.
            if (Podcast28575_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Current display rotation, kept in displayRotation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The track-info dialog inflates audio_track_info and keeps
     * the view in trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset; OK and cancel both clear showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it abandons the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only acts if a task exists; cancel(true) may interrupt the worker
                        // thread, and removeDialog discards the dialog so the next showDialog
                        // builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Creates the {@link android.view.Menu}.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        // Removes the share or refresh items when their flags say so, and keeps the refresh item
        // in refreshMenuItem so the spinner can be swapped onto it later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshSpinning records a spinner request made before the menu existed; starting it
            // here applies that request now.
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running lookup is cancelled with interruption so its callback does not post into a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Binding was already released in onStop; only the reference is cleared here.
        audioService = null;
    }

    /**
     * Callback for when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            // Share text comes from the service when it is active, using its now-playing text plus
            // the current item's uri; otherwise from describeItem on the playlist's current item.
            // If both are empty, the app name fills in.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.isActive())
                {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is treated as no text, so it is never shared.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                }
                else if (playlist != null)
                {
                    // An index of -1 means no current item, and then shareText stays empty.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }
                if (shareText.length() == 0)
                {
                    String appName = AppIdResolver.getAppName(this, themeColor);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Marked handled even when the service is not bound and nothing is sent.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            handled = true;
            break;

            case R.id.refresh:
            {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.repeat_mode_off:
                // Each repeat item counts as handled only with a playlist; without one the item
                // falls through to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
            {
                boolean showCurrentItemMenuCommands = playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist());
                int position = playlist != null ? playlist.getCurrentIndex() : -1;
                if (showCurrentItemMenuCommands && position != -1)
                {
                    Intent intent = new Intent(this, Podcast28575_Episode.class);
                    // CLEAR_TOP brings back an existing episode screen from the back stack instead
                    // of stacking another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", position);
                    Podcast28575_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            handled = true;
            break;
        }
        // Items not handled here, including the two shuffle items, go to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and playback state are stored on every pause, so a later refreshList
        // can restore the position.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the track-info dialog it fills five
     * sections, hiding heading, divider and text with GONE when a section's string is empty. For
     * the progress dialog it starts the background lookup that matches the pending item, so
     * showing that dialog is what triggers the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Filled only while showingTrackInfo is true and the view exists, i.e. after
            // onCreateDialog inflated it.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = null;
                View heading = null;
                View line = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // A missing title gets the track_has_no_title text instead of an empty
                        // line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist section; the album, year, stream-details and description sections below
                // follow the same show-or-hide pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting delays the scroll until after the view has been laid out, so
                            // the restored offset applies to measured content.
                            scrollView.post(new Runnable() {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams fetch remote stream details, but only when the uri differs from
                // lastBadHtml; a repeat of that uri goes straight to showTrackInfo with empty
                // details.
                if (item.trackType.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        // The task is stored before execute so cancelling the dialog or onDestroy
                        // can stop it.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Assets are opened through the AssetManager, joining the playlist folder and
                    // file name with "/" when the folder is non-empty; e.g. folder "F" and file
                    // "a.mp3" open "F/a.mp3".
                    if (item.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the task is dropped and
                            // TrackInfoSuccessTask is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoSuccessTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that are not assets go to FileTrackInfoTask with their uri.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No pending item, e.g. after the lookup was cleared: TrackInfoErrorTask is
                // posted.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to-current-track item is visible only while the service holds this playlist and
        // it has a current index; supportInvalidateOptionsMenu calls after binding and loading
        // recompute this.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean showCurrentItemMenuCommands = playlist.isSameAs(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                gotoItem.setVisible(showCurrentItemMenuCommands && position != -1);
            }
            else
            {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the command numbers stored in pendingRequestCode; on a grant,
     * setAsRingtone runs for the stored position, and on a denial nothing happens. Other codes go
     * to the base class. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean defaultHandling = false;
        switch (requestCode)
        {
            case 1:
                // The grant array can be empty when the request was interrupted, so its length is
                // checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                defaultHandling = true;
                break;
        }
        if (defaultHandling)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * When coming back from stopped, an expandable list re-reads the manager's stored status:
     * EXPANDED triggers a new expansion and SAVED a reload with a 24-hour maximum age; any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            // Ads are refreshed only on this expandable path.
            AdLoader.refresh();
            PlaylistStatus status = Podcast28575_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set when the system retains state across a configuration change; onPause
        // clears it.
        retainingInstance = true;
        final Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only when a lookup is pending; a missing key restores as null, which onCreate
        // reads as no lookup in progress.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(KEY_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured from the live view only while the dialog is showing;
        // otherwise no value is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_USE_PLAYLIST_MANAGER, playlistIsExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the play-mode preference, binds the audio and cache services once each, and registers
     * the four receivers. Each receiver is created only when its field is null, so they are
     * registered once; onStop unregisters them and nulls the fields for the next onStart.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            // The cache service is bound with BIND_AUTO_CREATE, so it is created if not running;
            // cacheBindRequested blocks a second bind until onStop.
            Intent intent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT alongside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache pass, unbinds both services, unregisters all receivers, drops cached views and stops
     * the spinner. Unbinding happens whenever a bind was requested, even if it has not connected
     * yet.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Podcast28575_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound || audioServiceBindRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            // The adapter's data store is detached before the cache service is unbound below; the
            // cast picks the DataStore overload of setDataStore.
            audioAdapter.setDataStore((DataStore) null);
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped; setStatusText and the progress updater look them up
        // again with findViewById when they are null.
        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no swatch color was produced, and the previous value is kept.
        if (swatchColor != -1)
        {
            toolbarSwatch = swatchColor;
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
     * Opens the episode screen for the tapped row. The playlist goes through the manager's static
     * setter, and the launch is handed to AdLoader.load wrapped in an ActivityLaunchAction rather
     * than started directly. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            Intent intent = new Intent(this, Podcast28575_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("TRACK_INDEX", position);
            Podcast28575_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.load(this, new ActivityLaunchAction(this, intent));
        }
    }

    /**
     * Keys for the saved instance state; onSaveInstanceState writes them and onCreate reads them
     * back.
     */
    static final String KEY_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_REFRESH_SPINNING = "StartProgressWhenActionReady";
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_USE_PLAYLIST_MANAGER = "PlaylistIsExpandable";
    /**
     * Request code for the system write-settings screen; onActivityResult handles it under its
     * literal value 0x32.
     */
    static final int REQUEST_CHECK_WRITE_SETTINGS = 0x32;
    /**
     * Managed dialog ids passed to showDialog, removeDialog and the create and prepare callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private AudioCacheService audioCacheService;
    /**
     * On connect the activity attaches its list: a service holding no list or an empty one is
     * given this playlist; a service holding one that isSameAs this list has its instance adopted,
     * keeping its current index and state, and the adapter is pointed at it; a service holding
     * another list is left alone. A cache pass, an optional first-track play and a menu refresh
     * follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef, and get() returns the instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                // Attach current playlist, if available
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                else
                {
                    if (playlist.isSameAs(newPlaylist))
                    {
                        playlist = newPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                            audioAdapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null)
                {
                    cacheStatusTask.execute();
                }
                // A pending refresh plays the first track as soon as the service connects, then
                // the flag is cleared.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Runs even without a playlist, so the go-to-current-track item is recomputed.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection is lost; only the bound flag is cleared here.
            audioServiceBound = false;
        }
    };
    /**
     * On connect the cache service loads the named cache file, turns on cache use in the audio
     * service when it holds this playlist, is attached to the adapter as data store, and starts a
     * cache pass. A later LOADED broadcast for the same file name triggers another pass.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // The file name must match the one AudioCacheServiceReceiver checks for the LOADED
            // broadcast.
            audioCacheService.requestCache("Podcast28575_cache.dat");
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                audioService.setUseCache(true);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                audioAdapter.setDataStore(audioCacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null)
            {
                cacheStatusTask.execute();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // On loss of the connection the adapter's data store is detached so rows no longer
            // read from it.
            cacheListener = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                audioAdapter.setDataStore((DataStore) null);
            }
        }
    };
    /**
     * Set on connect and cleared on disconnect and in onStop, like the audio flags.
     */
    private boolean cacheBound;
    /**
     * Blocks a second cache bind in onStart until onStop unbinds.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Latest cache reconciliation pass; onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;
    private DataStore cacheListener;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * True while the track-info dialog should be shown; it decides whether onPrepareDialog fills
     * the view and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description, restored by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; non-null means a lookup is in progress, and it is
     * saved across configuration changes.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last uri recorded as bad; isNewBadHtml compares against it. Declared volatile so a write
     * from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Records a spinner request made while refreshMenuItem was null; onCreateOptionsMenu starts
     * the spinner when the menu appears.
     */
    private boolean refreshSpinning;

    /**
     * True when the playlist comes from the manager service instead of being built directly; it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;

    /**
     * When true, refreshList or a fresh service connection plays the first track.
     */
    private boolean refreshPending;

    private boolean retainingInstance;

    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;

    /**
     * The last toolbar swatch color.
     */
    private int toolbarSwatch;

    private int unusedFlagA = -536870913;
    private int unusedFlagB = -536870913;

    /**
     * Looked up lazily by id and reused by the progress updater and the position broadcast.
     */
    private TextView timeCurrentView;

    /**
     * Single reusable toast for repeat-mode messages.
     */
    private Toast toast = null;

    /**
     * Visibility applied on the next blink step; it flips after each step.
     */
    private boolean timeVisible = false;

    /**
     * Created during construction, so posted work runs on the main thread; used for track-info
     * results.
     */
    private final Handler handler = new Handler();

    /**
     * Each run shows or hides the current-time view and flips timeVisible, so consecutive runs
     * alternate; BlinkHandler decides when the runs happen.
     */
    private BlinkHandler progressBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null)
            {
                if (timeVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's playback position to the seek bar and time label, then posts itself
     * again after 1000 ms through the seek bar while the service is playing. Once playback is not
     * playing it stops rescheduling, so it must be posted again to resume. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the label then shows "0:00" instead of
                    // a formatted time.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    // Rescheduled only while playing; a paused or stopped player ends the update
                    // loop after this run.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * Background pass that reconciles the cache records with the playlist and the player. With the
     * audio service bound it checks each item's downloaded flag, starts queued downloads when
     * auto-download is on, resets stale play states to STOPPED, and marks the current item
     * STREAMING, PLAYING or PAUSED. Without the service it only checks the downloaded flags. It
     * returns whether anything changed, and onPostExecute redraws the rows only then.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean didUpdate = false;
            // The field is read once, so the whole pass works on one list even if the main thread
            // replaces playlist meanwhile.
            Playlist playlist = Podcast28575.this.playlist;
            if (playlist != null && audioCacheService != null)
            {
                boolean canDeleteCachedFiles = CachePrefs.isAutoDelete();
                boolean downloadQueued = CachePrefs.isAutoDownload();

                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSameAs(currentPlaylist);
                    // For a playlist the service does not hold, the empty item is the comparison
                    // target; isCurrent only matters together with isCurrentPlaylist below.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked per item, so cancel from onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.contains(filename))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                // A downloaded record has its flag cleared unless auto-delete is
                                // on and the file at the path stored under this uri exists.
                                // Example: auto-delete on and the file present keeps the flag; the
                                // file missing clears it and marks the rows for refresh.
                                if (cacheItem.downloaded && !(canDeleteCachedFiles && audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getString(filename)).exists()))
                                {
                                    // This is no longer in the cache, so we need to update inuse
                                    audioCacheService.putBoolean(filename, false);
                                    didUpdate = true;
                                }

                                CacheItem.CacheState type = cacheItem.state;
                                // With auto-download on, a queued remote item that is not a live
                                // stream starts downloading without autoplay.
                                if (downloadQueued && type == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote())
                                    {
                                        if (!item.trackType.isLiveStream())
                                        {
                                            audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (type == CacheItem.CacheState.PLAYING || type == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record left on an item that is no
                                    // longer the service's current one is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrent)
                                    {
                                        audioCacheService.setType(filename, CacheItem.CacheState.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }
                            // The current item's record follows the live player: streaming gives
                            // STREAMING, playing from a file gives PLAYING, paused gives PAUSED; a
                            // stopped player leaves the record unchanged.
                            if (isCurrentPlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setType(filename, CacheItem.CacheState.STREAMING);
                                        didUpdate = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setType(filename, CacheItem.CacheState.PLAYING);
                                        didUpdate = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setType(filename, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service yet, so check all items that we know aren't playing now
                    int count = playlist.size();
                    // Without the audio service no item can be known to be playing, so only the
                    // downloaded flags are reconciled.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            if (audioCacheService.contains(filename))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                boolean isDownloaded = cacheItem.downloaded;
                                if (isDownloaded && !(canDeleteCachedFiles && audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getString(filename)).exists()))
                                {
                                    // This is no longer in the cache, so we need to update inuse
                                    audioCacheService.putBoolean(filename, false);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService cacheSvc = audioCacheService;
                }
            }
            return new Boolean(didUpdate);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            boolean didUpdate = result;
            // The rows are redrawn only when the pass changed at least one record.
            if (!isCancelled() && didUpdate)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Records the command, explains the need, and on OK opens the system screen where the user
     * grants this app permission to modify system settings, using startActivityForResult. The
     * answer comes back through onActivityResult, which checks canWriteSettings again and moves on
     * to the storage permission. Negative or cancel clears the pending fields.
     */
    private void requestWriteSettings(final int operation, final int requestType)
    {
        pendingRequestCode = operation;
        pendingRequestType = requestType;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app709841"));
                        startActivityForResult(intent, REQUEST_CHECK_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves OK and Cancel, and its switch tells them apart by
        // BUTTON_POSITIVE; the cancel listener covers back and touches outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the text for saving across configuration changes and shows it in the track_title
     * view, which is found lazily and cached; playTrack and onStop drop the cached view so the
     * next call looks it up again.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to index, fetches the item from the adapter, and if the service is
     * bound hands it this playlist and sends a play intent with the index and any saved resume
     * position. The same intent is used to bind when not bound. With no adapter, no item or no
     * service, only the cursor moves and nothing plays.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            item = (AudioItem) audioAdapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", index);
                if (audioCacheService != null)
                {
                    int seekTo = audioCacheService.getInt(item.uri);
                    // Only non-negative stored positions are sent, so a negative result adds no
                    // SEEK_TO extra. Example: a saved 120000 starts the track at that position.
                    if (seekTo >= 0)
                    {
                        intent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekTo);
                    }
                }
                startService(intent);

                trackTitleView = null;
                if (!audioServiceBound)
                {
                    audioServiceBindRequested = true;
                    // Binding here lets onServiceConnected attach the list once the service is
                    // ready.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks that external storage is mounted, that the position is valid, that the item is not a
     * live stream, and, for the ringtone type, that the device has a phone radio. It then starts
     * SetRingtoneService with the item as a parcelable extra, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own toast instead.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a
                        // device without telephony, where only the ringtone type is refused and
                        // notification or alarm still go through.
                        boolean phoneEnabled = telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
                        boolean ringtoneUnsupported = !phoneEnabled && type == RingtoneManager.TYPE_RINGTONE;
                        if (ringtoneUnsupported) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for the error toasts. Any other value
     * throws IllegalArgumentException; the callers in this class pass only the three types handled
     * here.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. An empty template with the
     * same folder, modes and item class as in onCreate is published through the manager's static
     * setter, then an EXPAND intent names the four resource arrays, the JSON file name and
     * SAVE_AFTER_EXPANDING true. The spinner starts now and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28575_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast28575/podcast_playlist_709841_245803_28575";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode =  Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28575_Episode";
        // The template is published before startService, so it is in place when the manager
        // handles the intent.
        Podcast28575_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28575_track_files);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28575_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28575_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28575_track_types);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28575_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and, if
     * bound, the cache store. It then scrolls to the saved listIndex. While refreshPending is set
     * and the service is bound, the first track plays when the service is stopped or paused on
     * another list; the flag is cleared only when both playlist and service exist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The cache service may still be null here; the cache connection attaches it later
                // through setDataStore.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28575));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                    {
                        adapter.setDataStore(audioCacheService);
                    }
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                // Reads the index saved by saveListPosition, defaulting to 0 for the top of the
                // list.
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (refreshPending)
            {
                if (playlist != null && audioService != null)
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused()) && !isCurrent))
                    {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode given to built and loaded playlists; the value returned here is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences. Example: rows
     * 3 to 9 fully on screen save listIndex 3. commit writes synchronously.
     */
    private void saveListPosition()
    {
        // Save the index of the first visible item so we can go back to it
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean allow = true;
        // Below API level 23 no runtime grant exists for writing system settings, so access counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
     * True only for a non-null uri different from lastBadHtml. Example: with lastBadHtml unset,
     * any non-null uri is new; a null uri is never new.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Publishes the current playlist through the manager's static setter, then asks the manager
     * service to write it to the JSON file; onStop calls this for expandable lists and the
     * PLAYLIST_LOADED handler after loading.
     */
    private void savePlaylist()
    {
        // Save the playlist
        Intent intent = new Intent("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.action.SAVE", null, this, Podcast28575_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.FILENAME", "Podcast28575_playlist.json");
        Podcast28575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh item exists its action view becomes the progress layout and the deferred flag
     * is cleared; otherwise the request is recorded so onCreateOptionsMenu can start the spinner
     * when the menu is built.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the normal refresh icon and clears any deferred spinner request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Binds with the START action and PLAYER_TYPE 2, the same player type set everywhere else in
     * this class; the two flags make repeat calls harmless until onStop resets them.
     */
    private void bindAudioService()
    {
        if (!audioServiceBound && !audioServiceBindRequested)
        {
            audioServiceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the rows; a finished or
     * already-cached download plays the item if AUTOPLAY was set; a deletion in this playlist
     * shows a toast; loading this screen's cache file starts a reconciliation pass; errors show
     * their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String url = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    // Broadcasts cover every uri the cache handles, so indexOfUri keeps only items
                    // in this playlist.
                    int downloadedIndex = playlist != null ? playlist.indexOfUri(url) : -1;
                    if (downloadedIndex != -1)
                    {
                        boolean playWhenFinished = intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                        if (playWhenFinished)
                        {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // The PLAY action string is used directly because audioService may be
                            // null here; bindAudioService afterwards lets the connection attach
                            // the list.
                            Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, Podcast28575.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", downloadedIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            bindAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action))
            {
                final String url = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    int index = playlist != null ? playlist.indexOfUri(url) : -1;
                    if (index != -1)
                    {
                        Toast.makeText(Podcast28575.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");
                // The cache service may load other files, so only this screen's cache file
                // triggers a pass.
                if (filename != null && filename.equals("Podcast28575_cache.dat"))
                {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null)
                    {
                        cacheStatusTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0)
                {
                    Toast.makeText(Podcast28575.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist; state changes
     * redraw the rows, position changes move the seek bar and time label, and errors go to the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
                    int streamType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra reads as 0.
                        int pos = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                }
                else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action))
                {
                    String msg = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    if (msg != null)
                    {
                        setStatusText(msg);
                    }
                }
            }
        }
    }

    /**
     * True when the bound service holds a list that isSameAs this one, whether or not audio is
     * currently playing.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app709841.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Carries the service's current track position over to a newly loaded playlist and
     * hands the playlist to the service. Returns early when the service holds an unrelated playlist.
     */
    private void syncServicePlaylist(Playlist currentPlaylist)
    {
        // When the service holds no playlist, currentPlaylist is handed over directly. When it
        // holds one that does not match this screen's playlist and is not isSameAs currentPlaylist
        // either, the method returns before the handover.
        if (audioService != null && currentPlaylist != null)
        {
            Playlist newPlaylist = audioService.getPlaylist();
            if (newPlaylist != null)
            {
                Playlist.prepare();
                if (!newPlaylist.matches(playlist))
                {
                    if (!newPlaylist.isSameAs(currentPlaylist))
                    {
                        return;
                    }
                    int newCurrentPosition = newPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // by identity and then by uri. Example: index 4 holds a different item after
                    // expansion, the item is found at 6, and the new list's cursor becomes 6.
                    if (newCurrentPosition == -1 || !AudioItem.areSame(newPlaylist.getItem(newCurrentPosition), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newCurrentPosition = currentPlaylist.indexOf(currentItem);
                            if (newCurrentPosition == -1)
                            {
                                newCurrentPosition = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newCurrentPosition = -1;
                        }
                    }
                    // An index that is not valid, including -1 when the item was not found, leaves
                    // the new list's cursor unchanged.
                    if (currentPlaylist.isValidIndex(newCurrentPosition))
                    {
                        currentPlaylist.setCurrentIndex(newCurrentPosition);
                    }
                }
                // The live playback state is copied into the list, since the context menu for
                // downloaded and local rows reads playbackState from the playlist.
                currentPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces playlist, gets repeat OFF
     * and the current shuffle mode, is synced with the service, shown and, if the service held no
     * list or the old one, handed to the service. A missing saved file triggers expansion, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist currentPlaylist = Podcast28575_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only the loaded list is saved here; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the list is rebuilt from the resource arrays, and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist currentPlaylist = Podcast28575_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not the manager supplied a list.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app709841.Podcast28575.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.dev245803.app709841.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra holds the name of a PlaylistStatus constant, converted back
                    // with valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
