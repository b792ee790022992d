/*
 * Drives the soundboard service through start intents, whose action is a fixed prefix plus the
 * action name, and checks the player's state with helpers shared with AudioServiceTest. setUp
 * registers the two playlist tracks and one extra address, binds the service and gives it a
 * two-track remote playlist. send then delivers one action for track 0 and idles before the test
 * looks. The tests cover play, restart, pause and resume, skip, rewind, playing a given address,
 * and stop.
 */
package com.mivorio.dev245803.app709841;

import static com.mivorio.dev245803.app709841.AudioServiceTest.ONE;
import static com.mivorio.dev245803.app709841.AudioServiceTest.TWO;
import static com.mivorio.dev245803.app709841.AudioServiceTest.app;
import static com.mivorio.dev245803.app709841.AudioServiceTest.idle;
import static com.mivorio.dev245803.app709841.AudioServiceTest.last;
import static com.mivorio.dev245803.app709841.AudioServiceTest.lastState;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * An address outside the playlist; the URL action receives it as the intent's data.
	 */
	static final String URL = "https://example.com/bell.mp3";

	SoundboardService service;

	@Before
	public void setUp() {
		AudioServiceTest.register(ONE);
		AudioServiceTest.register(TWO);
		AudioServiceTest.register(URL);
		service = AudioServiceTest.bind(SoundboardService.class);
		// ONE comes first and TWO second, so SKIP from the first track must land on TWO.
		service.setPlaylist(AudioServiceTest.playlist(new String[] {ONE, TWO}, "remote", "remote"));
	}

	void send(String action, Uri data) {
		service.onStartCommand(new Intent("com.mivorio.dev245803.app709841.soundboard.action." + action, data,
				service, SoundboardService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
		idle(0);
	}

	@Test
	public void playsWithFocusRestartsOnPlayPausesAndResumes() {
		send("PLAY", null);
		assertEquals("Playing", lastState());
		assertEquals(1, last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		assertEquals(AudioManager.AUDIOFOCUS_GAIN,
				shadowOf(app().getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);
		assertEquals("One (playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

		// Three seconds of playback pass before the second PLAY, so a position of 0 shows that the
		// track restarted rather than resumed.
		idle(3000);
		send("PLAY", null);
		assertEquals(0, service.getPosition());

		send("PAUSE_IF_PLAYING", null);
		assertEquals("Paused", lastState());
		// Each conditional action is sent in the state that lets it act: PAUSE_IF_PLAYING while
		// playing, PLAY_IF_PAUSED while paused.
		send("PLAY_IF_PAUSED", null);
		assertEquals("Playing", lastState());
		send("PAUSE", null);
		assertEquals("Paused", lastState());
	}

	@Test
	public void skipsRewindsPlaysAnAddressAndStops() {
		send("PLAY", null);
		send("SKIP", null);
		assertEquals(TWO, service.getCurrentItem().uri);
		idle(3000);
		// REWIND comes after three seconds of the second track, so position 0 shows that it went
		// back to the start.
		send("REWIND", null);
		assertEquals(0, service.getPosition());

		// Playing an address replaces the current item with that address and leaves the player
		// playing.
		send("URL", Uri.parse(URL));
		assertEquals("Playing", lastState());
		assertEquals(URL, service.getCurrentItem().uri);
		send("STOP", null);
		assertEquals("Stopped", lastState());
	}
}
