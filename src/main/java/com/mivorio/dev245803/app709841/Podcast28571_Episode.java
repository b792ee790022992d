/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it. Playback runs in AudioService, and downloads, cache states and
 * remembered positions run in AudioCacheService. onStart binds both services and registers three
 * broadcast receivers; onStop saves the cache file, unbinds and unregisters them. The connection
 * callbacks and the receivers feed service state back into showTrack, the seek bar, the status
 * text and the menu items. Most checks compare the playlist and trackIndex with the service's
 * playlist and currentTrackIndex to decide whether an event concerns the episode on screen.
 */
package com.mivorio.dev245803.app709841;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen built on MivorioActivity. The toolbar, parent-navigation and analytics methods
 * override hooks of that base class. The rest of the class ties the two services, the receivers
 * and the episode views together around the trackIndex field.
 */
public class Podcast28571_Episode extends MivorioActivity {
    // Checks whether the parent activity can be navigated to
    private static MivorioActivity.NavigationChecker parentReachabilityChecker = new MivorioActivity.NavigationChecker();

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
       // Passes this activity and the key "material" to the shared checker; how the key is used is
       // decided inside the checker.
       return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource, so the list of candidate
        // parents lives in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor(){return false;}

    /**
     * Static and false as declared. It gates the two download entries in the context menu. While
     * it is false, onPrepareOptionsMenu also forces the download, cancel and delete options to
     * stay hidden.
     */
    private static boolean downloadActionsEnabled = false;
    
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. Code here either
     * tests it for null directly or goes through helpers such as isPlaylistPlaying that test it
     * first.
     */
    private AudioService audioService;
    /**
     * Same lifetime as audioService, but it comes through the cache connection. It answers the
     * per-URI cache state and the stored position for each episode.
     */
    private AudioCacheService audioCacheService;
    /**
     * Found lazily by getSeekBar, resetSeekBar or setupSeekBar, and set to null in onStop so the
     * next start looks the view up again.
     */
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * The shared playlist from Podcast28571_PlaylistManager. onServiceConnected swaps it for the
     * service's own instance when isSameAs reports the two lists are the same.
     */
    private Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate fills it once through AppIdResolver.
     */
    int podcastId = -1;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of the shown episode in the playlist. It stays -1 until showTrack finds an item, and
     * it is saved under "Track" for recreation.
     */
    private int trackIndex = -1;
    /**
     * True only between a successful connection and onStop or a disconnect.
     */
    private boolean audioServiceBound;
    /**
     * Marks a bindService call whose connection may not have arrived yet. onStart uses it to avoid
     * binding twice, and onStop uses it to unbind a request that never connected.
     */
    private boolean audioBindRequested;
    /**
     * Set in the cache connection callback, even when the service reference resolves to null.
     */
    private boolean cacheServiceBound;
    /**
     * Same role as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;
    private boolean showShareOption = false;
    /**
     * Read from PodcastPreferences in each onStart. STREAM makes playCurrentTrack stream an
     * uncached remote item; any other mode downloads it first.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * This and the three menu items below are captured in onCreateOptionsMenu. They stay null
     * until the options menu is inflated, and every updater tests them for null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;
    
    /**
     * This and the next two receivers are created and registered in onStart only while null, then
     * unregistered and nulled in onStop. Each is therefore registered at most once per start.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Color handling
    private int themeColor = -536870913;
    /**
     * Background colour taken from the toolbar swatch and painted behind the music controls and
     * the episode header.
     */
    private int layoutColor;

    /**
     * Flipped on every blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn;

    // UI
    private ProgressBar downloadProgressBar;
    /**
     * Used to post the delayed status restore after a cached file is deleted.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Attached to the play button in onCreate, and to the button container by
     * updatePlayPauseButtons whenever playback is not running.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        public void onClick(View view)
        {
            // Uses the preference-driven playerMode, unlike the stream context entry, which always
            // passes STREAM.
            playCurrentTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Attached to the pause button, and to the button container while the track is playing.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Reads the shown seek bar position so play requests start where the bar stands. Without a
     * seek bar it returns 0, which starts from the beginning.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return getSeekBar().getProgress();
        }
        else return 0;
    }

    /**
     * Returns an empty string when no playlist is loaded or no track is shown. isCurrentFile
     * rejects empty names, so an empty URI never matches a broadcast.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null) 
        {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }
    
    /**
     * True when the service has this activity's playlist loaded, whatever track it is on.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Narrower than isPlaylistPlaying, because it also needs the service's current track index to
     * equal the shown trackIndex.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }
    
    /**
     * Null and empty names are rejected before the comparison, so a broadcast without a file name
     * never matches the shown episode.
     */
    private boolean isCurrentFile(String filename)
    {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri());
    }


    /**
     * Fills every episode view from the item at the given index, then lines up the playback
     * controls with the service's state. With no playlist, or an index that yields no item, it
     * returns before changing trackIndex, so the previous episode stays on screen.
     */
    private void showTrack(final int trackIndex)
    {
        if (playlist == null)
            return;

        final AudioItem item = playlist.getItem(trackIndex);
        
        if (item == null)
            return;

        // Stored before any view is updated, because getCurrentFileUri and the helpers called
        // below read this field.
        this.trackIndex = trackIndex;

        final String title = item.title;
        final String description = item.description;
        
        // Show the date relative to now
        String date = item.date;

        // A date that DateParser can read becomes a short relative phrase, for example something
        // posted two hours earlier reads as an abbreviated two-hours-ago text. If parsing returns
        // null, the raw string is shown unchanged. A null or empty date becomes "" and hides the
        // date view further down.
        if (date != null && date.length() > 0)
        {
        	Date itemDate = DateParser.parse(date);
        	
        	Date currentDate = new Date();
        	
        	if (itemDate != null) {
        		// MINUTE_IN_MILLIS is the minimum resolution, so spans shorter than a minute are
        		// not reported in seconds.
        		date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        	}
        }
        else
            date = "";

        
        // Show the fields
        TextView titleText = (TextView)findViewById(R.id.title_text);

        if (titleText != null)
            titleText.setText(title);


        TextView trackText = (TextView)findViewById(R.id.track_text);
        // Shows a one-based position. For example, index 2 in a ten-item playlist is formatted
        // through x_of_y with 3 and 10.
        if (this.trackIndex != -1 && playlist != null)
        {
            String trackCountDescription = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (trackText != null)
            {
                trackText.setText(trackCountDescription);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }



        // Date
        TextView dateText = (TextView)findViewById(R.id.date_text);
        // A missing date hides the view instead of leaving an empty label in the layout.
        if (date != null && date.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }


        // Description
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null)
        {
            // A null description falls back to the localized no_description text.
            if (description != null)
            	descriptionText.setText(description);
            else
                descriptionText.setText(getString(R.string.no_description));
        }
        
        
        // Podcast artist
        String artist = "";
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        
        // The artist block is shown only for a non-empty artist. Here artist is the empty string,
        // so the else branch hides the heading, the divider line and the text.
        if (artist.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            } 
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);

            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }
        
        // Applies the cached state first and then the cached position, so a reopened episode shows
        // where it stopped. Both calls do nothing until the cache service is bound.
        this.updateCacheStatus(item.uri);
        this.updateDownloadProgress(item.uri);

        // An item without a positive duration keeps the previous total label and seek bar maximum
        // until setupSeekBar reads the duration from the service.
        if (item.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));  // From audio item
            if(getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);  // In ms
        }


        updateGotoMenuItem();
        updateDownloadMenuItems();
        
        
        // Mirrors the state branch of AudioServiceReceiver but reads the service directly, so a
        // newly shown track reflects playback without waiting for a broadcast. Unlike the
        // receiver, it does not check that the service is on this track.
        if(audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());
            final AudioService.PlaybackState playbackState = audioService.getPlaybackState();

            if(playbackState == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                startBlinking();
                // resolveCacheStatus prefers the state stored in the cache and falls back to
                // PLAYING only when the cache reports NONE or is unbound.
                setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            }
            else if(playbackState == AudioService.PlaybackState.Paused)
            {
                stopBlinking();                  
                setStatusText(CacheItem.CacheState.PAUSED);
            }
            else if(playbackState == AudioService.PlaybackState.Stopped)
            {
                // Stopped playback resets the bar and label to 0:00 and keeps the time label
                // blinking.
                resetSeekBar();
                startBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            }
            else if(playbackState == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                if (playlist != null)
                {
                    final AudioItem playlistItem = playlist.getItem(this.trackIndex);
                    
                    // The buffering message appears only for remote items not yet in the cache;
                    // local or cached items prepare without it.
                    if (playlistItem != null && playlistItem.isRemote())
                    {
                        if(audioCacheService == null || !audioCacheService.contains(playlistItem.uri))
                            setStatusMessage(getString(R.string.buffering));
                    }

                }
            }
        }

        getActivityTitleForAnalytics();

        StringBuilder podcastTitle = new StringBuilder("Podcast (");
        podcastTitle.append(AppIdResolver.getAppName(this, podcastId));
        podcastTitle.append(")");
    }

    /**
     * Lazy lookup. Callers test the result for null and then use the seekBar field directly.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        return seekBar;
    }

    /* ******************************************************
     * Player controls
     * ******************************************************/
    private void pausePlayback()
    {
        // Only pause if requested media is playing
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == this.trackIndex)
        {
            // The PAUSED state is written to the cache before the pause intent is sent, so the
            // stored state changes even before the service broadcasts its new state.
            if (audioCacheService != null)
            {
                audioCacheService.setType(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            // Sent as an explicit started-service intent rather than a call on the bound instance,
            // so only the service's intent handling performs the pause.
            final Intent pauseIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }
    
    /**
     * Picks how to start the shown track. Local files and assets play at once. A remote, non-live
     * item plays at once when cached, streams when playerType is STREAM, and otherwise starts a
     * download if the cache reports a downloadable state. Remote items need the bound cache
     * service; without it a toast is shown. Live streams and items that are neither local, asset
     * nor remote get no action.
     */
    private void playCurrentTrack(PlayerType playerType)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // Hands the playlist to the service and fixes player type 2 with caching on before
                // any play intent arrives, because the TRACK_INDEX extra indexes into this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (!item.isLocalFile() && !item.isAsset())
                {
                    // Live streams, and items that are not remote, fall through this test without
                    // any action.
                    if (!item.isLiveStream() && item.isRemote())
                    {
                        if (audioCacheService != null)
                        {
                            if (audioCacheService.contains(item.uri))
                            {
                                // Already cached, play it
                                final Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                                // The start offset goes both into the intent and into the cache
                                // under the item URI, so the same position is remembered if
                                // playback is interrupted.
                                final int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPosition);
                                audioCacheService.putInt(item.uri, seekPosition);

                                // If the service is already on this file, the label follows its
                                // mode: STREAMING while it streams the file, PLAYING otherwise.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                else
                                    setStatusText(CacheItem.CacheState.PLAYING);

                                startAudioService(playIntent);
                            }
                            else if (playerType == PlayerType.STREAM)
                            {
                                final Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                                final int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPosition);
                                audioCacheService.putInt(item.uri, seekPosition);

                                // The inverse of the cached branch: the label reads PLAYING only
                                // if the service already plays this file from the cache, otherwise
                                // STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                else
                                    setStatusText(CacheItem.CacheState.STREAMING);

                                startAudioService(playIntent);
                            }
                            else if (isDownloadable(item.uri))
                            {
                                // Download the file first
                                final String fileUri = item.uri;
                                if (fileUri != null && fileUri.length() > 0)
                                {
                                    if (CachePrefs.isStorageAvailable())
                                    {
                                        // The position is saved before the download starts, so
                                        // playback can resume from it once the file arrives.
                                        audioCacheService.putInt(item.uri, getSeekPosition());
                                        // Uses the same arguments as the download-and-play context
                                        // entry. A false result from download is reported with a
                                        // toast.
                                        if (!audioCacheService.download(fileUri, false, true))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // Local files and assets skip every cache check; the cache records the
                    // position only when it is bound.
                    final Intent playIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                    final int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev245803.app709841.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                        audioCacheService.putInt(item.uri, seekPosition);
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * Starting the service keeps it alive after this activity unbinds. When the service is not yet
     * bound, the same intent is also used to bind, and onServiceConnected later sets up the seek
     * bar. When it is bound, the seek bar is set up here.
     */
    private void startAudioService(Intent playservice)
    {
        startService(playservice);

        if (!audioServiceBound)
        {
            audioBindRequested = true;
            bindService(playservice, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /* ******************************************************
     * Service connections
     * ******************************************************/
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // The binder is a ServiceBinder that holds a reference to the service. If get() returns
        // null, nothing below runs and audioServiceBound stays false.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            if (audioService != null)
            {
                audioServiceBound = true;
                setupSeekBar();

                if (playlist != null)
                {
                    final Playlist serviceList = audioService.getPlaylist();
                    
                    // An empty service simply takes this playlist. A different list replaces the
                    // service's list only when that list is not preparing, playing or paused, so
                    // opening this episode does not cut off unrelated playback.
                    if (serviceList == null || serviceList.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else
                    {
                        // Taking the service's own instance keeps getCurrentIndex and the playback
                        // state in step with what the service changes.
                        if (playlist.isSameAs(serviceList))
                        {
                            // Use old playlist
                            playlist = serviceList;
                        }
                        else if (serviceList.playbackState != AudioService.PlaybackState.Preparing && serviceList.playbackState != AudioService.PlaybackState.Playing && serviceList.playbackState != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // The goto-track and download options depend on the service state just
                    // established.
                    supportInvalidateOptionsMenu();
                    
                    // If same playlist and current track
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                    {
                        final AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                    
                }
                else
                {
                    // With no playlist of its own, the activity takes the service's list only when
                    // the player type is 2. The list's owner class name must also equal this class
                    // name, or this class name must contain its owner name. It then shows the
                    // list's current index.
                    final Playlist serviceList = audioService.getPlaylist();
                    
                    // Adopt the service's playlist if it belongs to this activity
                    if(serviceList != null && serviceList.size() > 0)
                    {
                        if(audioService.getPlayerType() == 2)
                        {
                            final String anyClassName = getClass().getName();
                            
                            if(anyClassName.equals(serviceList.ownerClassName) || anyClassName.contains(serviceList.ownerName))
                            {
                                playlist = serviceList;                                
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                    
                }

            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
            audioService = null;
        }
    };

    
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        // Unlike the audio connection, this sets cacheServiceBound before checking whether the
        // service reference resolved.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // The same file name is matched in the LOADED broadcast and used by saveCache in
                // onStop, which ties this activity's cache to a single file.
                final String cacheFilename = "Podcast28571_cache.dat";
                
                // Ask the service to load this activity's cache
                audioCacheService.requestCache(cacheFilename);
                
                // Set the play button according to internal cache status
                if (playlist != null)
                {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        updateCacheStatus(playlistItem.uri);
                        
                        if (audioService != null)
                        {
                            // Update progress only if this track isn't the one that's playing
                            final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            final boolean isCurrentTrack = audioService.currentTrackIndex == trackIndex;
                            final boolean isSamePlaylistAndCurrentTrack = isSamePlaylist && isCurrentTrack; 
                            // While this track is the one playing, the position updater owns the
                            // seek bar, so the cached position is not written over it.
                            if (!isSamePlaylistAndCurrentTrack)
                            {
                                // Re-calculate progress
                                updateDownloadProgress(playlistItem.uri);
                            }

                        }
                        else
                        {
                            // Re-calculate progress
                            updateDownloadProgress(playlistItem.uri);
                        }

                    }
                    
                    // Runs whenever a playlist exists, even if the shown index gave no item;
                    // updateDownloadMenuItems then finds a null item and hides download and
                    // delete.
                    updateDownloadMenuItems();
                }
                
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /* ******************************************************
     * Blinking routines
     * ******************************************************/
    private BlinkHandler blinker = new BlinkHandler(new Runnable()
    {
        // Each tick flips the label's visibility; the tick rate is set inside BlinkHandler.
        public void run()
        {
            if (timeCurrentText != null)
            {
                if (blinkOn)
                    timeCurrentText.setVisibility(View.VISIBLE);
                else
                    timeCurrentText.setVisibility(View.INVISIBLE);
    
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label once a second. Values are
     * applied only while the service is on this playlist and track. The updater posts itself again
     * only while the service is playing, so a pause gets one last update and then stops.
     */
    private Runnable positionUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()) )
            {
                final boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                final boolean isCurrentTrack = audioService.currentTrackIndex == trackIndex;
                final boolean isSamePlaylistAndCurrentTrack = isSamePlaylist && isCurrentTrack; 
                if (isSamePlaylistAndCurrentTrack)
                {
                    final int position = audioService.getPosition();
                    
                    // A non-positive position resets both the bar and the label to 0:00.
                    if (position > 0)
                    {
                        // Update seekbar
                        seekBar.setProgress(position);
                        // Update time label
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // If still playing, do it again, but not immediately
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    /**
     * Lazy view lookup; does nothing when the layout has no current-time view.
     */
    private void setCurrentTimeText(final String newTimeString)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        
        if (timeCurrentText != null)
        {
            timeCurrentText.setText(newTimeString);
        }
    }
    
    private void setTotalTimeText(final String newTimeString)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        
        if (timeTotalText != null)
        {
            timeTotalText.setText(newTimeString);
        }
    }
    
    /**
     * Shows 0:00 even when the seek bar view is missing, because the label update runs regardless.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Finds the seek bar again on each call. It mirrors the service's duration and position when
     * the service is prepared on this playlist and track; otherwise it shows the shown URI's
     * cached position. It then installs the change listener and sets the play or pause button.
     * Nothing happens while the view or the service is missing.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean isSamePlaylistAndCurrentTrack;
            {
                final boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                final boolean isCurrentTrack = audioService.currentTrackIndex == trackIndex;
                isSamePlaylistAndCurrentTrack = isSamePlaylist && isCurrentTrack; 
            }
            if (audioService.isPrepared() && isSamePlaylistAndCurrentTrack)
            {
                // First, set maximum
                seekBar.setMax(audioService.getDuration());

                // Then initial seekbar position (must precede setting the on change listener)
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                
                // Then "Total" time label
                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                
                // Setup UI position updater
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
            else
            {
                AudioItem playlistItem = null;
                
                if (playlist != null)
                {
                    playlistItem = playlist.getItem(trackIndex);
                }
                
                // For example, a stored 95000 puts the bar at 95000 and formats the label from the
                // same value. A stored 0, or no entry, shows 0:00. Without the cache or an item,
                // only the bar is reset and the label keeps its text.
                if (audioCacheService != null && playlistItem != null)
                {
                    // Show the cached position
                    int cachePosition = audioCacheService.getInt(playlistItem.uri);
                    if (cachePosition > 0)
                    {
                        // Update seekbar
                        seekBar.setProgress(cachePosition);
                        // Update time label
                        setCurrentTimeText(TimeFormatter.formatTime(cachePosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    // Set position to 0
                    seekBar.setProgress(0);
                }
            }

            // Only user drags act, because fromUser filters out the setProgress calls made by the
            // updater, the receivers and this method.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Nothing, action taken in onProgressChanged
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Nothing, action taken in onProgressChanged    

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        final boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        final boolean isCurrentTrack = audioService.currentTrackIndex == trackIndex;
                        final boolean isSamePlaylistAndCurrentTrack = isSamePlaylist && isCurrentTrack; 
                        if (isSamePlaylistAndCurrentTrack)
                        {
                            // The service seeks only when it is on this track. Otherwise a drag
                            // just stores a new start offset in the cache, which the next play
                            // request reads back through getSeekPosition.
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                        {
                            audioCacheService.putInt(getCurrentFileUri(), progress);
                        }
                    }
                }
            });
            // The pause button shows only while the service is playing this exact playlist and
            // track.
            updatePlayPauseButtons(audioService.isPlaying() && isSamePlaylistAndCurrentTrack);
        }
    }

    /**
     * False when the cache service is unbound. Used for the cancel entries, which accept queued as
     * well as active downloads.
     */
    private boolean isQueuedOrDownloading(final String fileUri)
    {
        boolean queuedOrDownloading = false;
        
        if(audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getType(fileUri);
            queuedOrDownloading = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
        }
        
        return queuedOrDownloading;
    }

    /**
     * States other than queued, downloading, downloaded and playing count as downloadable, for
     * example NONE, PAUSED, STREAMING or ERROR. An unbound cache gives false.
     */
    private boolean isDownloadable(final String fileUri)
    {
        boolean downloadable = false;

        if(audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getType(fileUri);

            downloadable =
                state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
        }

        return downloadable;
    }

    /**
     * Skips an id that is already present, so rebuilding the menu never adds the same entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
    {
        if(menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);        
    }

    /**
     * Shows the cached state of the given URI; does nothing while the cache service is unbound.
     */
    private void updateCacheStatus(final String fromUri)
    {
        if (audioCacheService != null)
        {
            setStatusText(audioCacheService.getType(fromUri));
        }
    }

    /**
     * Applies the URI's stored position only when it is positive and the seek bar exists; 0 leaves
     * the bar untouched.
     */
    private void updateDownloadProgress(final String fromUri)
    {
        if (audioCacheService != null)
        {
            final int progress = audioCacheService.getInt(fromUri);
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Shows the goto-track item only when the service plays this playlist and its current index
     * differs from the shown track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoMenuItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            final boolean wasVisible = gotoCurrentTrackItem.isVisible();
            
            boolean isVisible = audioService != null && trackIndex != -1 &&
                    isPlaylistPlaying() && playlist != null && playlist.getCurrentIndex() != trackIndex;
            
            if (wasVisible != isVisible)
            {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }


        }
    }
    
    /**
     * Recomputes whether download, cancel and delete are visible from the cache state of the shown
     * URI. needUpdate collects the changes so the menu is invalidated once, and only if something
     * changed. Without the cache service or a playlist, all three are hidden.
     */
    private void updateDownloadMenuItems()
    {
        boolean needUpdate = false;
        
        if (audioCacheService != null && playlist != null)
        {
            final String fileUri = getCurrentFileUri();
            final AudioItem item = playlist.getItem(trackIndex);
            // An item counts as downloadable only if it is remote and not already in the cache.
            final boolean downloadableItem = item != null && item.isRemote() && !audioCacheService.contains(fileUri);
            
            if (downloadItem != null)
            {
                final boolean wasVisible = downloadItem.isVisible();
                final boolean isVisible = downloadableItem &&  isDownloadable(fileUri);
                if (wasVisible != isVisible)
                {
                    needUpdate = true;
                    downloadItem.setVisible(isVisible);
                }
            }
            
            if (cancelDownloadItem != null)
            {
                final boolean wasVisible = cancelDownloadItem.isVisible();
                // Cancel shows here only during DOWNLOADING. onPrepareOptionsMenu uses
                // isQueuedOrDownloading, so a queued download also shows it there.
                final boolean isVisible = downloadableItem && audioCacheService != null && audioCacheService.getType(fileUri) == CacheItem.CacheState.DOWNLOADING;
                if (wasVisible != isVisible)
                {
                    needUpdate = true;
                    cancelDownloadItem.setVisible(isVisible);
                }
            }
            
            if (deleteItem != null)
            {
                final boolean wasVisible = deleteItem.isVisible();
                // Delete depends on isDownloaded for the URI rather than on contains.
                final boolean isVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(fileUri);
                if (wasVisible != isVisible)
                {
                    needUpdate = true;
                    deleteItem.setVisible(isVisible);
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                needUpdate = true;
                downloadItem.setVisible(false);
            }
            
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                needUpdate = true;
                cancelDownloadItem.setVisible(false);
            }
            
            if (deleteItem != null && deleteItem.isVisible())
            {
                needUpdate = true;
                deleteItem.setVisible(false);
            }
        }
        
        if (needUpdate)
            supportInvalidateOptionsMenu();

    }

    
    
    /**
     * Needs the current-time label to have been looked up already; while it is null, no blinking
     * starts. The label is made visible so each blink cycle starts from a shown label.
     */
    private void startBlinking()
    {
        if (blinker != null && timeCurrentText != null)
        {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Stops the ticks but leaves the label in whatever visibility the last tick set.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.stop();            
        }
    }
    
    /* ******************************************************
     * Receivers
     * ******************************************************/
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Handles state, position, track and error broadcasts from the audio service. State
         * changes are applied only when they concern the shown track; position changes are matched
         * by file URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 0);
                final AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
                
                // Applies the state only for player type 2, when the playlist's current index is
                // the shown track and the broadcast item matches the current item. Any other state
                // broadcast resets the controls to a stopped look.
                if (playerType == 2 && playlist != null && item != null && (playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())))
                {
                    // valueOf throws for a null state or a name that is not a PlaybackState
                    // constant, so the STATE extra must carry an exact constant name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if(playbackState == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if(playbackState == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();                  
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if(playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if(playbackState == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (playlist != null)
                        {
                            final AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null && playlistItem.isRemote())
                            {
                                if(audioCacheService == null || !audioCacheService.contains(playlistItem.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    
                    // Only the Playing state refreshes the goto-track item.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoMenuItem();
                }
                else
                {
                    // Playback belongs to another track, reset the controls
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }

            }
            else if ("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED".equals(action))
            {
                // Matched by file URI rather than track index, so a position update for another
                // episode is ignored.
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
                
                if (isCurrentFile(fileUri) )
                {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    

                    // Storing the position keeps it after the service stops, so the next showTrack
                    // or setupSeekBar can restore it.
                    if (audioCacheService != null)
                    {
                        // Remember the position in the cache
                        audioCacheService.putInt(fileUri, position);
                    }
                    
                }
                
            }
            else if ("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	// Nothing to update
            }
            else if ("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED".equals(action))
            {
            	// This local shadows the field. Only a different index triggers showTrack, so
            	// repeated broadcasts for the shown track do not redraw the page.
            	final int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", -1);
                
                if (trackIndex != Podcast28571_Episode.this.trackIndex)
                    showTrack(trackIndex);
            }
            else if ("com.mivorio.dev245803.app709841.broadcast.ERROR".equals(action))
            {
                // Sets ERROR whenever the service is bound, with no file or track check, so any
                // service error shows on this page.
                if(audioService != null)
                    setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }
    
    /**
     * Handles cache-service events. After the LOADED case, each branch compares FROM_URI, or FILE
     * for status changes, with the shown URI, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
                
            if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILENAME");

                // Only the load of this activity's cache file refreshes the menu; loads of other
                // cache files are ignored.
                if (cacheFilename != null && cacheFilename.equals("Podcast28571_cache.dat"))
                {
                    updateDownloadMenuItems();
                }                
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                	updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // Hide progress bar
                    if (downloadProgressBar == null)
                    {
                        // The progress bar is looked up lazily through the outer activity, as in
                        // FileDownloaderReceiver.
                        downloadProgressBar = (ProgressBar)Podcast28571_Episode.this.findViewById(R.id.download_progress);
                    }

                    if (downloadProgressBar != null)
                    {
                        downloadProgressBar.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                    
                    // AUTOPLAY defaults to false. When the broadcast sets it, the downloaded file
                    // starts playing at the shown track index.
                    if(intent.getBooleanExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false))
                    {
                        // Start playing the downloaded file
                        final Intent streamIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        setStatusText(CacheItem.CacheState.PLAYING);
                        
                        // Update current item and position
                        if (fromUri != null && audioCacheService != null && playlist != null)
                        {
                            // -1 stands for no bound service. When the service is bound, its
                            // current position is saved together with the new state; otherwise
                            // only the state changes.
                            int currentPosition = -1;
                            
                            if (audioService != null)
                                currentPosition = audioService.getPosition();
                            
                            if (currentPosition != -1)
                                audioCacheService.putIntOfType(fromUri, currentPosition, CacheItem.CacheState.PLAYING);
                            else
                                audioCacheService.setType(fromUri, CacheItem.CacheState.PLAYING);
                        }

                        streamIntent.putExtra("com.mivorio.dev245803.app709841.extra.TRACK_INDEX", trackIndex);
                        streamIntent.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
                        // This intent carries no SEEK_TO extra, unlike the play intents built in
                        // playCurrentTrack.
                        startAudioService(streamIntent);
                    }
                    else
                    {
                        // Without autoplay, the page shows DOWNLOADED and the cache records the
                        // same state.
                        setStatusText(CacheItem.CacheState.DOWNLOADED);

                        // Update current item and position
                        if (fromUri != null && audioCacheService != null && playlist != null)
                        {
                            int currentPosition = -1;
                            
                            if (audioService != null)
                                currentPosition = audioService.getPosition();
                            
                            if (currentPosition != -1)
                                audioCacheService.putIntOfType(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            else
                                audioCacheService.setType(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                      // Show the deleted status for a while, then restore the regular status
                      setStatusMessage(context.getString(R.string.status_deleted));
                      if (uiHandler != null)
                      {
                          // After 4500 ms the status is worked out again. Playing or paused comes
                          // from the service; otherwise it is the cache's state for whatever URI
                          // is shown at that moment, which may be another episode if the user has
                          // moved on.
                          uiHandler.postDelayed(new Runnable()
                          {
                              @Override
                              public void run()
                              {
                                  if (audioService != null)
                                  {
                                      if (audioService.isPlaying())
                                          setStatusText(CacheItem.CacheState.PLAYING);
                                      else if (audioService.isPaused())
                                          setStatusText(CacheItem.CacheState.PAUSED);
                                      else if (audioCacheService != null)
                                          setStatusText(audioCacheService.getType(getCurrentFileUri()));
                                  }
                                  else if (audioCacheService != null)
                                  {
                                      setStatusText(audioCacheService.getType(getCurrentFileUri()));
                                  }
                                  updateDownloadMenuItems();
                              }
                          }, 4500);
                      }

                      // The toast appears at once, alongside the temporary status text.
                      Toast.makeText(Podcast28571_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // Wraps the service's text in the error_message format; a missing or empty
                        // message falls back to the generic ERROR label.
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Just check status and update button
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FILE");
                // Status broadcasts carry the URI in the FILE extra rather than FROM_URI.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    final String status = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATUS");
                    if (status != null)
                    {
                        // valueOf throws for a status name that is not a CacheState constant.
                        final CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                            
                        setStatusText(cacheState);
                        updateDownloadMenuItems();
                    }
                }
                
            }
        }
    }
    
    /**
     * Returns the cache's state for the URI unless it is NONE or the cache is unbound. For
     * example, a playing file the cache marks DOWNLOADED shows DOWNLOADED rather than PLAYING.
     * Only NONE, or an unbound cache, yields the fallback.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileUri, CacheItem.CacheState fallbackState)
    {
        CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
        {
            cacheStatus = audioCacheService.getType(fileUri);
        }
        if (cacheStatus == CacheItem.CacheState.NONE)
            cacheStatus = fallbackState;
        
        return cacheStatus;
    }

    /**
     * -1 selects the theme path: the text colour of the toolbar theme is stored in themeColor, and
     * a zero theme attribute keeps the previous value. The chosen colour then tints the play and
     * pause icons with SRC_IN and colours the time, status, track and date labels.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            themeColor = color;
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(themeColor);

        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(themeColor);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(themeColor);

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null)
            track.setTextColor(themeColor);

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dateView != null)
            dateView.setTextColor(themeColor);
    }
    
    /**
     * Writes free text into the status view, for messages such as buffering, download progress and
     * error text.
     */
    private void setStatusMessage(final String message)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }
    
    /**
     * STOPPED and READY clear the status; every other state shows its localized label from
     * getLabel.
     */
    private void setStatusText(CacheItem.CacheState state)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
        }
    }

    /**
     * Play and pause are never visible together. The container's click listener switches with
     * them, so a tap anywhere in it performs the visible action.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Created once per activity and reused whenever updatePlayPauseButtons swaps the container's
     * listener.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /* ******************************************************
     * Android Activity Method Implementations
     * ******************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The views looked up below must exist once super.onCreate returns.
        super.onCreate(savedInstanceState);
        
        
        setToolbarTitle(R.string.Podcast28571_activity_title);
        
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Context menus are registered on the play and pause buttons and on the container, so
            // a long press on any of them opens the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Resolved only while podcastId is still -1.
        if (podcastId == -1)
            podcastId = AppIdResolver.resolve(this, "com.mivorio.dev245803.app709841.Podcast28571");

        // Restores the saved index. showTrack runs here only if a playlist is already present;
        // otherwise onStart shows the index after loading the playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        
        if (playlist != null && trackIndex == -1)
        {
            final Intent intent = getIntent();
            if (intent != null)
            {
                // TRACK_INDEX defaults to -1, which gives showTrack no item, so the page stays
                // empty.
                final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                
                playlist = Podcast28571_PlaylistManager.getCurrentPlaylist();
                
                showTrack(newTrackIndex);
            }
        }
        
        // Load the ad into the content layout
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor use the toolbar theme's text colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the menu from the current cache and playback state each time it opens. Nothing
        // beyond the header is added unless both the cache service and a playlist are present.
        // Remote uncached items get download, cancel, stream, pause and stop entries; other items
        // get play, pause and stop. Rewind and delete are added in both cases.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(audioCacheService != null && playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                // Only add download options below if this is a streaming item 
                if (item != null && item.isRemote() &&
                        !audioCacheService.contains(getCurrentFileUri()))
                {
                    // The download entries need downloadActionsEnabled and a downloadable cache
                    // state.
                    if (downloadActionsEnabled && isDownloadable(getCurrentFileUri()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFileUri()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                    // Offer streaming unless the file is already streaming, downloading, downloaded or in use
                    final String fileUri = getCurrentFileUri();
                    boolean isStreamable = false;
                    if (audioCacheService != null)
                    {
                        final CacheItem.CacheState state = audioCacheService.getType(fileUri);
                        isStreamable = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
                                state != CacheItem.CacheState.PAUSED;
                    }

                    if(isStreamable)
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
                else 
                {
                    if(audioService != null)
                    {
                        // Play is offered unless this track is already playing.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isPlayingCurrentTrack() && audioService.isPlaying())
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                    else
                    {
                        // With no service, isPlayingCurrentTrack is false, so the first test is
                        // true and play is added without touching audioService.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                if(seekBar != null)
                {
                    final int currentPos = seekBar.getProgress();

                    // Rewind is offered only while the seek bar is past 0.
                    if (currentPos > 0)
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever the cache contains the shown URI, whether or not the
                // file is remote.
                if(audioCacheService.contains(getCurrentFileUri()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Ids 11 to 19 are the ones added in onCreateContextMenu; any other id goes to the base
        // class.
        boolean handled = true;

        switch (item.getItemId())
        {
            case 14:
                playCurrentTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playCurrentTrack(this.playerMode);
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Checked again because playback may have moved on since the menu was built.
                if (isPlayingCurrentTrack())
                    pausePlayback();
                break;
            case 17:
                // Stop is sent whenever the service holds this playlist, whatever track it is on.
                if (isPlaylistPlaying())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case 18:
                // Seeks the service to 0 and stores 0 for the playlist's current item, which may
                // not be the shown track. The seek bar is reset only when it is the shown track.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }
                    
                    // Make sure activity is showing this track before it updates the UI
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                }
                break;
            case 11:   // Download and play
                // A bound cache downloads directly. Otherwise a DOWNLOAD intent with FROM_URI and
                // AUTOPLAY starts the cache service, so the request also works before binding
                // completes.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false, true);
                }
                else
                {
                    final Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", true);
                    this.startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                break;
            case 12:   // Download only
                // Same two paths as the entry above, with autoplay off.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                }
                else
                {
                    final Intent downloadIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                break;
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                break;
            case 19:
                // Deletes through the bound service, or through a DELETE intent when the service
                // is not bound; the DELETED broadcast then updates the page.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFileUri());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    this.startService(deleteIntent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart()
    {
        // Order matters: load the playlist and show the track, read the play mode, bind both
        // services, register the receivers, then set up the seek bar. The connection callbacks may
        // run after this returns and redo parts of the UI.
        super.onStart();
        
        if (playlist == null)
        {
            playlist = Podcast28571_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast28571_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                final Intent i = getIntent();
                if (i != null)
                {
                    // The intent's index is used only when no index was restored; -1 shows
                    // nothing.
                    final int newTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                        showTrack(newTrackIndex);
                }
            }
        }
        
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // A bind is requested only when neither bound nor already pending, so repeated starts do
        // not bind twice.
        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent playservice = new Intent("com.mivorio.dev245803.app709841.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            // The START intent carries player type 2, like the play intents.
            playservice.putExtra("com.mivorio.dev245803.app709841.extra.PLAYER_TYPE", 2);
            bindService(playservice, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent startCacheService = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is bound with its START action; onServiceConnected then asks it to
            // load this activity's cache file.
            bindService(startCacheService, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            // New broadcast receiver intent filters
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709841.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709841.broadcast.TRACK_CHANGED"); 
            audioServiceFilter.addAction("com.mivorio.dev245803.app709841.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // New broadcast receivers
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        
        if (fileDownloaderReceiver == null)
        {
            final IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev245803.app709841.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
        }
        
        if (audioCacheServiceReceiver == null)
        {
            final IntentFilter audioCacheServiceFilter = new IntentFilter("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709841.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
        }
        
        // Does nothing while audioService is still null, as after a bind just requested; the
        // connection callback calls it again once bound.
        setupSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Mirrors onStart: saves the cache file, unbinds both services and unregisters all three
        // receivers. When the cache service is not bound, the save is requested through a
        // SAVE_CACHE intent instead.
        super.onStop();
        
        // Write cache to disk
        if (audioCacheService != null)
        {
            audioCacheService.saveCache("Podcast28571_cache.dat");
        }
        else
        {
            Intent saveCacheService = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            saveCacheService.putExtra("com.mivorio.dev245803.app709841.extra.FILENAME", "Podcast28571_cache.dat");
            startService(saveCacheService);
        }
        
        // Unbinds even when the bind is only pending, and resets both flags so the next onStart
        // binds again.
        if (audioServiceBound || audioBindRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // Let these die so the receivers have to refresh them
        statusText = null;
        seekBar = null;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Captures the four menu items whose visibility updateGotoMenuItem,
        // updateDownloadMenuItems and onPrepareOptionsMenu change later. While showShareOption is
        // false, the share item is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Calls a three-argument variant in MivorioActivity; what the true flag does is decided
        // there.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
            switch (item.getItemId())
            {
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            // For a title "Ep 1" with artist "A", no album and a parsable date, the body becomes
            // "Ep 1 (A, <formatted date>) <uri>" and is passed through listening_to. Without a
            // playlist the body is the activity title.
            case R.id.share:
                String subject = getTitle().toString();
                String bodyText = "";
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        bodyText = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.date;
                        
                        boolean includeArtist = artist != null && artist.length() > 0;
                        boolean includeAlbum = album != null && album.length() > 0;
                        boolean includeDate = date != null && date.length() > 0;
                        
                        if (includeArtist || includeAlbum || includeDate)
                        {
                            StringBuilder builder = new StringBuilder(bodyText).append(" (");
                            if (includeArtist)
                            {
                                builder.append(artist);
                                if (includeAlbum)
                                    builder.append(", ").append(album);
                                if (includeDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        builder.append(", ").append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            else if (includeAlbum)
                            {
                                builder.append(album);
                                if (includeDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        builder.append(", ").append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            else if (includeDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    builder.append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                            builder.append(")");
                            bodyText = builder.toString();
                        }

                        bodyText = bodyText + " " + item1.uri;
                    }

                }
                else
                {
                    bodyText = subject;
                }

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, bodyText));
                startActivity(emailIntent);
                return true;
            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app709841.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                }
                else
                {
                    Intent downloadService = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    downloadService.putExtra("com.mivorio.dev245803.app709841.extra.AUTOPLAY", false);
                    this.startService(downloadService);
                }


                return true;
            case R.id.cancel_download:
            	if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
            	
            	return true;
            // Shows the playlist's current index; -1 means nothing is current and gives a toast.
            case R.id.goto_current_track:
            	if (playlist != null)
            	{
            	    final int currentTrackIndex = playlist.getCurrentIndex();
            	    if (currentTrackIndex != -1)
            	    {
                        showTrack(currentTrackIndex);
            	    }
            	    else
            	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
            	else
            	{
            	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            	
            	return true;
            // Same rewind behaviour as context entry 18.
            case R.id.rewind:
            	if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }
                    
                    // Make sure activity is showing this track before it updates the UI
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                }
            	
            	return true;
            case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFileUri());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev245803.app709841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app709841.extra.FROM_URI", getCurrentFileUri());
                    this.startService(deleteIntent);
				}
                return true;
            default:
                return super.onOptionsItemSelected(item);
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before the menu is shown and overrides visibility set elsewhere. The goto item also
        // needs a current index other than -1.
        if(gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                final boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        
        // Call show hide menu items
        if (!downloadActionsEnabled)
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        else if (audioCacheService != null && playlist != null)
        {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            
            // Only activate download options below if this is a streaming item 
            boolean downloadableItem = item != null && item.isRemote() && !audioCacheService.contains(fileUri);
            if (downloadableItem)
            {
                if (downloadItem != null)
                    downloadItem.setVisible(isDownloadable(fileUri));
                // Cancel uses isQueuedOrDownloading here, so a queued download can also be
                // cancelled from the options menu.
                if (cancelDownloadItem != null)
                	cancelDownloadItem.setVisible(isQueuedOrDownloading(fileUri));
            }
            else
            {
                if (downloadItem != null)
                    downloadItem.setVisible(false);
                if (cancelDownloadItem != null)
                	cancelDownloadItem.setVisible(false);
            }
            
            // Delete visibility is set outside the downloadable branch, because a cached item
            // fails that branch yet still needs delete.
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(fileUri));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
            	cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onBackPressed()
    {
        // finish is called before the base back handling.
        finish();
        
    	super.onBackPressed();
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
            // Fixed type label reported to the base class's analytics hooks.
            return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
            return getString(R.string.Podcast28571_activity_title);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
    	// Reuses this instance for a new launch. The playlist is replaced only when the manager
    	// returns one, and the new TRACK_INDEX is shown only when present. Services and receivers
    	// stay as they are.
    	if (intent != null)
    	{
	    	setIntent(intent);
	    	
	    	Playlist newPlaylist = Podcast28571_PlaylistManager.getCurrentPlaylist();
	        if (newPlaylist != null)
	        {
	        	playlist = newPlaylist;
	        }
	        
	    	final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (trackIndex != -1)
	    		showTrack(trackIndex);
	    	
    	}
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves both backgrounds unchanged. The foreground colour goes to
        // applyToolbarColor, where -1 means the theme colour.
        if (backgroundColor != -1)
        {
            layoutColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(layoutColor);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(layoutColor);
        }

        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void setContentView()
    {
        // The layout holds the play and pause buttons, the seek bar, the labels and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_episode_main);
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles progress, cancel and error broadcasts from the file downloader, matched by
            // FROM_URI against the shown URI.
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String destinationUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (destinationUri != null && destinationUri.length() > 0 && destinationUri.equals(getCurrentFileUri()))
                {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709841.extra.TOTAL_BYTES", 0);
                    
                    // With a known total, shows formatted progress text and a bar. Both byte
                    // counts go through TimeFormatter.toProgressUnits, and the bar hides once
                    // progress reaches its maximum. With a total of 0, only the downloaded byte
                    // count is shown as text.
                    if (totalBytes > 0)
                    {
                        final String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progress);
                        
                        final int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
                        final int progressMax = TimeFormatter.toProgressUnits(totalBytes);
                        
                        if (downloadProgressBar == null)
                        {
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(progressMax);
                            downloadProgressBar.setProgress(progressUnits);
                            downloadProgressBar.setVisibility(progressUnits < progressMax ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String destinationUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (destinationUri != null && destinationUri.length() > 0 && destinationUri.equals(getCurrentFileUri()))
                {
                    // A cancelled download shows CANCELLED and hides the progress bar.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    
                    // Hide progress bar
                    if (downloadProgressBar == null)
                    {
                        downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                    }

                    if (downloadProgressBar != null)
                    {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    
                    updateDownloadMenuItems();
                }
                
            }
            else if ("com.mivorio.dev245803.app709841.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String destinationUri = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.FROM_URI");
                if (destinationUri != null && destinationUri.length() > 0 && destinationUri.equals(getCurrentFileUri()))
                {
                    final String message = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.ERROR_MESSAGE");

                    // A missing or empty message falls back to the generic ERROR label, as in the
                    // cache receiver.
                    if (message != null && message.length() > 0)
                    {
                        final String errorMessage = context.getString(R.string.error_message, message);                                         
                        setStatusMessage(errorMessage);
                    }
                    else
                        setStatusText(CacheItem.CacheState.ERROR);

                    // Hide progress bar
                    if (downloadProgressBar == null)
                    {
                        downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                    }

                    if (downloadProgressBar != null)
                    {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    
                    updateDownloadMenuItems();
                }
                
            }
        }
    }
    
}
