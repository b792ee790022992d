package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;

/**
 * Each podcast's playlist manager, started by intent as its list screen starts it: it expands the
 * bundled feed and saves it, then loads it back. Podcast 28569's manager has its own PlaylistManagerTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String P = "com.mivorio.dev245803.app709841.";
	private static final String EXTRA = P + "PlaylistManager.extra.";

	/** All podcasts but the first, 28569, whose manager PlaylistManagerTest covers. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> podcasts() {
		return ScreenHarness.PODCASTS.subList(1, ScreenHarness.PODCASTS.size());
	}

	private final ScreenHarness system = new ScreenHarness();
	private final ScreenHarness.Podcast podcast;
	private final Class<?> manager;

	public PlaylistManagersTest(ScreenHarness.Podcast podcast) throws ClassNotFoundException {
		this.podcast = podcast;
		this.manager = Class.forName(P + "Podcast" + podcast.number + "_PlaylistManager");
	}

	@After
	public void close() {
		system.close();
	}

	/** Starts the manager with the action and returns the broadcasts sent so far. */
	private List<Intent> run(String action, Intent intent) {
		system.app.startService(intent.setAction(P + "Podcast" + podcast.number + ".PlaylistManager.action." + action)
				.setClassName(system.app, manager.getName())
				.putExtra(EXTRA + "FILENAME", "Podcast" + podcast.number + "_playlist.json"));
		system.run();
		return shadowOf(system.app).getBroadcastIntents();
	}

	/** The broadcast sent that many places from the last (1 is the last). */
	private String sent(List<Intent> sent, int back) {
		return sent.get(sent.size() - back).getAction()
				.replace(P + "Podcast" + podcast.number + ".PlaylistManager.broadcast.", "");
	}

	/**
	 * Calls the manager's static member whose name starts with the prefix, of that return type and
	 * arity: each podcast names its own (getPlaylist, getCurrentPlaylist or getLoadedPlaylist;
	 * getStatus, readStatus or loadStatus; isSaving or isSavingOrExpanding...).
	 */
	private Object call(String prefix, Class<?> returns, Object... args) throws ReflectiveOperationException {
		Method found = null;
		for (Method member : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(member.getModifiers()) && member.getName().startsWith(prefix)
					&& (member.getReturnType() == returns) && (member.getParameterCount() == args.length)) {
				assertNull("two members " + prefix + "... " + returns, found);
				found = member;
			}
		}
		assertNotNull("no member " + prefix + "... " + returns, found);
		found.setAccessible(true);
		return found.invoke(null, args);
	}

	private int array(String name) {
		return system.app.getResources().getIdentifier("Podcast" + podcast.number + "_track_" + name, "array",
				system.app.getPackageName());
	}

	@Test
	public void expandsTheBundledFeedSavesItAndLoadsItBack() throws Exception {
		final Playlist.PlaylistBuilder settings = new Playlist.PlaylistBuilder(system.app);
		settings.folder = "Podcast" + podcast.number + "/podcast_playlist_709841_245803_" + podcast.number;
		settings.expandMode = Playlist.ExpandMode.MANUAL;
		call("set", void.class, settings.build());
		final List<Intent> sent = run("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("PLAYLIST_EXPANDED", sent(sent, 2));
		assertEquals("PLAYLIST_SAVED", sent(sent, 1));
		assertEquals(PlaylistStatus.SAVED, call("", PlaylistStatus.class, system.app));
		assertEquals(false, call("isSaving", boolean.class, system.app));
		final Playlist expanded = (Playlist) call("get", Playlist.class);
		assertEquals(podcast.episodes, expanded.size());
		assertEquals(podcast.first, expanded.getItem(0).title);
		for (int i = 0; i < podcast.episodes; i++) {
			assertTrue(expanded.getItem(i).isAsset());
		}

		call("set", void.class, (Object) null);
		assertEquals("PLAYLIST_LOADED", sent(run("LOAD", new Intent()), 1));
		assertEquals(PlaylistStatus.FRESH, call("", PlaylistStatus.class, system.app));
		assertEquals(false, call("isLoading", boolean.class, system.app));
		final Playlist loaded = (Playlist) call("get", Playlist.class);
		assertTrue(loaded.matches(expanded));
		assertEquals(podcast.first, loaded.getItem(0).title);
		assertEquals("episode1.mp3", loaded.getItem(podcast.episodes - 1).uri);
	}
}
