/*
 * Runs AudioService against Robolectric's ShadowMediaPlayer, where each registered address is a
 * 10000 ms track with no preparation delay, so idling the main looper for a span moves playback on
 * by that span. setUp keeps the shadow of each new player, binds a service and gives it a
 * two-track remote playlist. send delivers a start intent and runs what is due, and sent, last and
 * lastState read back broadcasts, each of which must carry CATEGORY_DEFAULT.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String FOLDER = "Podcast28569/podcast_playlist_709841_245803_28569";
	static final String ONE = "https://example.com/one.mp3";
	static final String TWO = "https://example.com/two.mp3";
	static final int LENGTH = 10000;

	AudioService service;
	ShadowMediaPlayer player;

	@Before
	public void setUp() {
		// Keeps the shadow of the most recently created player, so the focus test can read its
		// volume.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
		register(ONE);
		register(TWO);
		service = bind(AudioService.class);
		service.setPlaylist(playlist(new String[] {ONE, TWO}, "remote", "remote"));
		service.playerType = 2;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void register(String uri) {
		// MediaInfo(LENGTH, 0) makes the track 10000 ms long and ready with no delay, so idle(0)
		// after a start is enough to reach Playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
	}

	/** Starts and binds the service the way the screens do. */
	static <T extends AudioService> T bind(Class<T> serviceClass) {
		final T created = Robolectric.buildService(serviceClass).create().get();
		@SuppressWarnings("unchecked")
		final ServiceBinder<T> binder = (ServiceBinder<T>) created.onBind(
				new Intent(AudioService.PREFIX + "audio.action.START").putExtra(AudioService.EXTRA_PLAYER_TYPE, 2));
		// onBind gets the START action with player type 2 and returns a ServiceBinder whose
		// serviceRef is the instance.
		return binder.serviceRef.get();
	}

	static Playlist playlist(String[] files, String... types) {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app());
		builder.folder = FOLDER;
		// Titles and descriptions are fixed at two entries, so files and types must hold two items
		// each.
		return builder.addTracks(files, new String[] {"One", "Two"}, new String[] {"", ""}, types).build();
	}

	static void send(AudioService service, String action, int trackIndex) {
		service.onStartCommand(new Intent(action, null, service, service.getClass())
				.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2)
				.putExtra(AudioService.EXTRA_SEEK_TO, 0), 0, 1);
		// idle(0) runs only tasks already due, such as finishing a zero-delay prepare, without
		// moving playback time.
		idle(0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static List<Intent> sent(String action) {
		final List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if (intent.getAction().equals(action)) {
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				found.add(intent);
			}
		}
		return found;
	}

	static Intent last(String action) {
		final List<Intent> found = sent(action);
		return found.get(found.size() - 1);
	}

	static String lastState() {
		return last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
	}

	@Test
	public void playsAChosenTrackFromItsSeekPositionPausesResumesAndStops() {
		// Starts track 1 at 2000 ms: Preparing is broadcast at once, and Playing, the change to
		// index 1 and the position follow only after the looper runs.
		service.onStartCommand(new Intent(service.getPlayAction(), null, app(), AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2)
				.putExtra(AudioService.EXTRA_SEEK_TO, 2000), 0, 1);
		assertEquals("Preparing", lastState());
		idle(0);
		final Intent playing = last(AudioService.BROADCAST_STATE_CHANGED);
		assertEquals("Playing", playing.getStringExtra(AudioService.EXTRA_STATE));
		assertEquals(2, playing.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		assertEquals(TWO, ((AudioItem) playing.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).uri);
		assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(2000, service.getPosition());
		assertEquals("Two", service.getNowPlayingText());
		assertTrue(service.isStreaming());

		// After 1000 ms of play, the pause reports 2000 + 1000 = 3000 ms for TWO, and resuming
		// starts from there.
		idle(1000);
		send(service, service.getPauseAction(), 1);
		assertEquals("Paused", lastState());
		final Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
		assertEquals(TWO, position.getStringExtra(AudioService.EXTRA_FILE));
		assertEquals(3000, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));

		send(service, service.getPlayAction(), 1);
		assertEquals("Playing", lastState());
		assertEquals(3000, service.getPosition());
		// Resuming the same track sends no second track change.
		assertEquals(1, sent(AudioService.BROADCAST_TRACK_CHANGED).size());

		send(service, service.getStopAction(), 1);
		assertEquals("Stopped", lastState());
		assertEquals(app().getString(R.string.no_track), service.getNowPlayingText());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void playsOnAtTheEndOfATrackByTheRepeatMode() {
		// Before any repeat mode is set, the last track (index 1) playing to its end stops, and
		// position 0 is broadcast.
		send(service, service.getPlayAction(), 1);
		idle(LENGTH);
		assertEquals("Stopped", lastState());
		assertEquals(0, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service, service.getPlayAction(), 1);
		idle(LENGTH);
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		idle(LENGTH);
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());
		// One track change per start: play 1, play 1 again, wrap to 0 under ALL_TRACKS and replay
		// 0 under ONE_TRACK make 4.
		assertEquals(4, sent(AudioService.BROADCAST_TRACK_CHANGED).size());
	}

	@Test
	public void aLossOfFocusPausesUntilItReturnsADuckingLossLowersTheVolumeAndStopGivesItBack() {
		send(service, service.getPlayAction(), 0);
		final AudioManager manager = app().getSystemService(AudioManager.class);
		// The listener from the last focus request the shadow recorded; calling it stands in for
		// the system's focus changes.
		final AudioManager.OnAudioFocusChangeListener focus = shadowOf(manager).getLastAudioFocusRequest().listener;
		assertEquals(AudioService.AudioState.Focused, service.audioState);

		// A ducking loss keeps playing at a left volume of 0.1; a transient loss pauses, and
		// regaining focus resumes at 1.0.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(service.isPlaying());
		assertEquals(0.1f, player.getLeftVolume(), 0.001f);

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals("Paused", lastState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("Playing", lastState());
		assertEquals(1.0f, player.getLeftVolume(), 0.001f);

		// Stopping gives the focus back; playing again asks for it anew.
		send(service, service.getStopAction(), 0);
		assertSame(focus, shadowOf(manager).getLastAbandonedAudioFocusListener());
		assertEquals(AudioService.AudioState.NoFocus, service.audioState);
		send(service, service.getPlayAction(), 0);
		assertEquals(AudioService.AudioState.Focused, service.audioState);
	}

	@Test
	public void broadcastsAnErrorForAnItemThatCannotBePlayed() {
		// Track 0 is an asset that cannot be played, so the service stops and the error names the
		// item by its title.
		service.setPlaylist(playlist(new String[] {"missing.mp3", ONE}, "asset", "remote"));
		send(service, service.getPlayAction(), 0);
		assertEquals("Stopped", lastState());
		assertEquals("Unable to play One", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

		// scheduleErrorAtOffset(500, 1, 0) raises a player error 500 ms into ONE; one second of
		// play passes that point, giving a second ERROR and Stopped.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(ONE)).scheduleErrorAtOffset(500, 1, 0);
		send(service, service.getPlayAction(), 1);
		idle(1000);
		assertEquals("Stopped", lastState());
		assertEquals(2, sent(AudioService.BROADCAST_ERROR).size());
	}
}
