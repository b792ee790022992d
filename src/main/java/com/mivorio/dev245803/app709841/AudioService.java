package com.mivorio.dev245803.app709841;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * The player: a bound and started service that plays the items of the playlist it is given with
 * the framework's MediaPlayer. Commands arrive as intents (the action getters), and every change
 * is broadcast with category DEFAULT. Bundled items play from the playlist's asset folder, remote
 * ones stream from their address, or play from the audio cache's file once it holds them.
 * Subclasses adapt it through the hooks (the on* methods, the action getters and the ids).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener {
	/** The names are broadcast as the STATE extra and stored by the screens. */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	/** Focused: the service holds audio focus; Ducked: it lost it but may play quietly. */
	public enum AudioState {
		NoFocus, Ducked, Focused
	}

	static final String PREFIX = "com.mivorio.dev245803.app709841.";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_FILE = PREFIX + "extra.FILE";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "player";
	private static final float DUCK_VOLUME = 0.1f;

	/** Who plays through the service; broadcast as PLAYER_TYPE (the podcast screens use 2). */
	int playerType;
	/** The playlist index of the item loaded, -1 for none or for an address from playUrl. */
	int currentTrackIndex = -1;
	PlaybackState state = PlaybackState.Stopped;
	AudioState audioState = AudioState.NoFocus;
	AudioFocusHelper audioFocusHelper;
	/** Exists while a player does. */
	MediaCommands mediaCommands;
	private Playlist playlist;
	private MediaPlayer mediaPlayer;
	private AudioItem currentItem;
	private boolean fromCache;
	/** A position to start at once the item is prepared (the PLAY intent's SEEK_TO). */
	private int pendingSeek;
	/** True after a pause that a loss of focus caused, so that regaining focus resumes. */
	private boolean resumeOnFocus;
	private boolean useCache;
	private DataStore audioCache;
	private ServiceConnection cacheConnection;

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this, this);
		playerType = getServiceType();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only binds; unknown actions do nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getPrevAction().equals(action) && (playlist != null)) {
				if (isPrepared()) {
					onPlaybackSkipped();
				}
				playlist.previous();
				playTrack(playlist.getCurrentIndex(), 0);
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonFocus();
		if (cacheConnection != null) {
			unbindService(cacheConnection);
		}
		super.onDestroy();
	}

	/**
	 * Plays the playlist's item at TRACK_INDEX from SEEK_TO ms. The item already loaded goes on
	 * playing, or resumes when paused.
	 */
	void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
		final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (isStopped() || ((item != null) && !item.isSameAs(currentItem))) {
			playTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
		} else if (isPaused()) {
			// The prepared player starts again the way it started once prepared.
			onPrepared(mediaPlayer);
		}
	}

	/** Streams the address that the intent's data names, outside the playlist. */
	void playUrl(Intent intent) {
		final String url = intent.getDataString();
		if (url != null) {
			currentTrackIndex = -1;
			load(new AudioItem(AudioItem.TrackType.REMOTE, url, url, ""), 0);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	/** byUser is false for a pause that a loss of audio focus caused. */
	void pause(boolean byUser) {
		if (isPlaying()) {
			mediaPlayer.pause();
			resumeOnFocus = !byUser;
			setState(PlaybackState.Paused);
			onPlaybackPaused();
			stopForeground(true);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void stop() {
		if (isPrepared()) {
			onPlaybackStopped();
		}
		releasePlayer();
		abandonFocus();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		stopForeground(true);
		stopSelf();
	}

	/** Goes on to the next track of the playlist. */
	void skip() {
		if (playlist != null) {
			if (isPrepared()) {
				onPlaybackSkipped();
			}
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			playTrack(playlist.getCurrentIndex(), 0);
		}
	}

	void rewind() {
		seekTo(0);
	}

	/** Seeks in the current item, when its source allows it. */
	public void seekTo(int position) {
		if ((mediaCommands != null) && mediaCommands.supports(MediaCommands.Command.SEEK_TO)) {
			mediaCommands.seekTo(position);
			onTrackProgress(currentItem.uri, position);
		}
	}

	private void playTrack(int index, int seekTo) {
		final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item != null) {
			currentTrackIndex = index;
			playlist.setCurrentIndex(index);
			load(item, seekTo);
		}
	}

	private void load(AudioItem item, int seekTo) {
		releasePlayer();
		currentItem = item;
		pendingSeek = seekTo;
		final String cachedFile = item.isRemote() ? getCachedFile(item.uri) : null;
		fromCache = (cachedFile != null);
		try {
			mediaPlayer = createPlayer();
			if (item.isAsset()) {
				final AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				descriptor.close();
			} else {
				mediaPlayer.setDataSource(fromCache ? cachedFile : item.uri);
			}
			setState(PlaybackState.Preparing);
			onSourceLoaded(item.uri);
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private MediaPlayer createPlayer() {
		final MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		mediaCommands = new MediaCommands() {
			@Override
			public boolean supports(Command command) {
				// A live stream has no duration to seek in.
				return (command == Command.SEEK_TO) && isPrepared() && (player.getDuration() > 0);
			}

			@Override
			public void seekTo(int position) {
				player.seekTo(position);
			}
		};
		return player;
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			mediaCommands = null;
		}
	}

	/** The file the audio cache downloaded for uri, or null when it holds none. */
	private String getCachedFile(String uri) {
		if (useCache && (audioCache != null) && audioCache.isDownloaded(uri)) {
			final String path = audioCache.getString(uri);
			if (new File(path).isFile()) {
				return path;
			}
		}
		return null;
	}

	/** The broadcasts tell the screens that the item could not be played. */
	private void fail() {
		final String title = currentItem.title;
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.unable_to_play, title)));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	/** Goes on by the playlist's repeat mode; at the end of the list with repeat OFF it stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onPlaybackComplete();
		releasePlayer();
		final boolean inList = (playlist != null) && playlist.isValidIndex(currentTrackIndex);
		if (inList) {
			playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		}
		if (inList && playlist.isValidIndex(playlist.getCurrentIndex())) {
			playTrack(playlist.getCurrentIndex(), 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		releasePlayer();
		fail();
		return true;
	}

	@Override
	public void onFocusGained() {
		audioState = AudioState.Focused;
		if (isPrepared()) {
			mediaPlayer.setVolume(1.0f, 1.0f);
		}
		if (resumeOnFocus && isPaused()) {
			onPrepared(mediaPlayer);
		}
	}

	/** A loss that allows ducking lowers the volume; any other loss pauses. */
	@Override
	public void onFocusLost(boolean canDuck) {
		audioState = canDuck ? AudioState.Ducked : AudioState.NoFocus;
		if (canDuck && isPrepared()) {
			mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
		} else if (!canDuck) {
			pause(false);
		}
	}

	/** Starts the prepared player, from the pending position and with audio focus. */
	void startPlayback() {
		restorePhase();
		if (pendingSeek > 0) {
			mediaPlayer.seekTo(pendingSeek);
			pendingSeek = 0;
		}
		final float volume = (audioState == AudioState.Ducked) ? DUCK_VOLUME : 1.0f;
		mediaPlayer.setVolume(volume, volume);
		mediaPlayer.start();
	}

	/** Asks for audio focus unless it is held; a refused request is asked again next time. */
	void restorePhase() {
		if ((audioState != AudioState.Focused) && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			audioState = AudioState.Focused;
		}
	}

	/** Gives the audio focus back, so that other apps no longer stay ducked or paused. */
	private void abandonFocus() {
		audioFocusHelper.audioManager.abandonAudioFocus(audioFocusHelper);
		audioState = AudioState.NoFocus;
	}

	void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) playlist.playbackState = state;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
	}

	/** Shows text in the service's notification and keeps the service in the foreground. */
	void updateNotification(String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		startForeground(getNotificationId(), new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setOngoing(true).build());
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/** Reports the position of the item at url (POSITION_CHANGED), which the screens store. */
	protected void onTrackProgress(String url, long position) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, (int) position)
				.putExtra(EXTRA_FILE, url));
	}

	/** A new item is loading. */
	protected void onSourceLoaded(String url) {
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	/** The item is left where it was paused, stopped or skipped, and restarts once it ended. */
	protected void onPlaybackPaused() {
		onTrackProgress(currentItem.uri, getPosition());
	}

	protected void onPlaybackSkipped() {
		onTrackProgress(currentItem.uri, getPosition());
	}

	protected void onPlaybackStopped() {
		onTrackProgress(currentItem.uri, getPosition());
	}

	protected void onPlaybackComplete() {
		onTrackProgress(currentItem.uri, 0);
	}

	/** The player type that the service broadcasts until a client names one. */
	int getServiceType() {
		return 0;
	}

	int getNotificationId() {
		return 1;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPrevAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The item loaded, or AudioItem.empty() when there has been none. */
	public AudioItem getCurrentItem() {
		return (currentItem != null) ? currentItem : AudioItem.empty();
	}

	/** The item's title while one is loaded, else the no_track text. */
	public String getNowPlayingText() {
		return isStopped() ? getString(R.string.no_track) : currentItem.title;
	}

	/** The position in ms, or -1 when no item is prepared. */
	public int getPosition() {
		return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? mediaPlayer.getDuration() : -1;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public int getPlayerType() {
		return playerType;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while an item is loaded: preparing, playing or paused. */
	public boolean isActive() {
		return !isStopped();
	}

	public boolean isPrepared() {
		return (mediaPlayer != null) && (isPlaying() || isPaused());
	}

	/** True while a remote item plays from its address. */
	public boolean isStreaming() {
		return isActive() && currentItem.isRemote() && !fromCache;
	}

	/** True while a remote item plays from the audio cache's file. */
	public boolean isPlayingFromCache() {
		return isActive() && fromCache;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Lets remote items play from the audio cache's files; the service binds the cache for it. */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
		if (useCache && (cacheConnection == null)) {
			cacheConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					audioCache = (DataStore) ((ServiceBinder<?>) binder).serviceRef.get();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					audioCache = null;
				}
			};
			bindService(new Intent(AudioCacheService.START_ACTION, null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
	}
}
