/*
 * A playback service built on AudioService and driven by intents whose action strings share the
 * soundboard action prefix. onStartCommand maps each recognised action to an AudioService
 * operation, and the get...Action methods return the matching strings from that same set. When the
 * player is prepared, onPrepared marks the state Playing, updates the notification and starts
 * playback. play restarts the current track when it is already playing. restorePhase acquires
 * audio focus. The track, load, pause, skip, stop and completion callbacks are left empty, so this
 * subclass adds no behaviour of its own on those events.
 */
package com.mivorio.dev245803.app709841;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // A null intent is ignored, and an unrecognised action falls through every branch with no
    // effect.
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev245803.app709841.soundboard.action.PLAY".equals(action)) {
        play(intent);
      } else if ("com.mivorio.dev245803.app709841.soundboard.action.PAUSE".equals(action)) {
        pause(true);
      } else if ("com.mivorio.dev245803.app709841.soundboard.action.SKIP".equals(action)) {
        skip();
      } else if ("com.mivorio.dev245803.app709841.soundboard.action.STOP".equals(action)) {
        stop();
      } else if ("com.mivorio.dev245803.app709841.soundboard.action.REWIND".equals(action)) {
        rewind();
      } else if ("com.mivorio.dev245803.app709841.soundboard.action.URL".equals(action)) {
        playUrl(intent);
      } else if ("com.mivorio.dev245803.app709841.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      } else if ("com.mivorio.dev245803.app709841.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }

    // START_NOT_STICKY tells the system not to recreate the service after it is killed unless new
    // start intents are pending.
    return START_NOT_STICKY;
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // State is set to Playing before the notification is built and playback starts, so both see
    // the new state.
    setState(PlaybackState.Playing);
    updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
    startPlayback();
  }

  @Override
  protected final void onTrackProgress(String url, long position) {
  }

  @Override
  protected final void onSourceLoaded(String url) {
  }

  @Override
  protected final void onPlaybackPaused() {
  }

  @Override
  protected final void onPlaybackSkipped() {
  }

  @Override
  protected final void onPlaybackStopped() {
  }

  @Override
  protected final void onPlaybackComplete() {
  }

  @Override
  final int getServiceType() {
    return 1;
  }

  @Override
  final int getNotificationId() {
    return 2;
  }

  @Override
  public final String getPlayAction() {
    return "com.mivorio.dev245803.app709841.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.mivorio.dev245803.app709841.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.mivorio.dev245803.app709841.soundboard.action.STOP";
  }

  @Override
  public final String getNextAction() {
    return "com.mivorio.dev245803.app709841.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.mivorio.dev245803.app709841.soundboard.action.REWIND";
  }

  @Override
  final void play(Intent intent) {
    // Example: a PLAY intent arriving while already playing, with SEEK_TO supported, seeks to 0
    // first, then hands the intent to super.play.
    if (state == PlaybackState.Playing && mediaCommands != null && mediaCommands.supports(MediaCommands.Command.SEEK_TO)) {
      mediaCommands.seekTo(0);
    }
    super.play(intent);
  }

  @Override
  final void restorePhase() {
    // Request audio focus for the music stream unless it is already held
    if (audioState != AudioState.Focused && audioFocusHelper != null) {
      // audioState only becomes Focused when the request is granted; otherwise it stays unchanged
      // and a later call asks again.
      if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
        audioState = AudioState.Focused;
      }
    }
  }
}
