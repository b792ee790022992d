package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the screens under Robolectric: it answers their bindService calls
 * with the player and the audio cache (one instance each), hands each intent that the code starts
 * to its service (an IntentService's work is done at once), lets any media play for a minute,
 * mounts the external storage, runs AsyncTasks at once and idles the main looper. Screens are opened the way the app opens
 * them, and tapped, long-pressed and given menu choices the way a user does.
 */
public final class ScreenHarness implements AutoCloseable {
	/** A podcast as its bundled feed lists it: the parameter of the screen tests that all podcasts share. */
	static final class Podcast {
		final int number;
		final int episodes;
		/** The first row: the newest episode, the bundled episode<episodes>.mp3. */
		final String first;
		/** The date that the first row shows. */
		final String date;
		final String second;
		final String secondDescription;

		Podcast(int number, int episodes, String first, String date, String second, String secondDescription) {
			this.number = number;
			this.episodes = episodes;
			this.first = first;
			this.date = date;
			this.second = second;
			this.secondDescription = secondDescription;
		}

		/** The podcast's title on the home screen, which opens its list screen. */
		@Override
		public String toString() {
			return "Podcast " + number;
		}
	}

	/** The eleven podcasts, one test parameter each. */
	static final List<Object[]> PODCASTS = Arrays.asList(new Object[][] {
		{ new Podcast(28569, 3, "Episode 3: E", "Dec 2, 2024", "Episode 2: C sharp", "A tone at 554 Hz.") },
		{ new Podcast(28570, 2, "Episode 2: B", "Dec 10, 2024", "Episode 1: G", "A tone at 392 Hz.") },
		{ new Podcast(28571, 3, "Episode 3: E", "Dec 2, 2024", "Episode 2: C sharp", "A tone at 554 Hz.") },
		{ new Podcast(28572, 3, "Episode 3: D", "Dec 2, 2024", "Episode 2: B", "A tone at 494 Hz.") },
		{ new Podcast(28573, 3, "Episode 3: E", "Dec 2, 2024", "Episode 2: C sharp", "A tone at 554 Hz.") },
		{ new Podcast(28574, 3, "Episode 3: E", "Dec 2, 2024", "Episode 2: C sharp", "A tone at 554 Hz.") },
		{ new Podcast(28575, 2, "Episode 2: C sharp", "Nov 25, 2024", "Episode 1: A", "A tone at 440 Hz.") },
		{ new Podcast(28576, 3, "Episode 3: E", "Dec 2, 2024", "Episode 2: C sharp", "A tone at 554 Hz.") },
		{ new Podcast(28577, 2, "Tone 2: C sharp", "Dec 9, 2024", "Tone 1: A", "A tone at 440 Hz.") },
		{ new Podcast(28578, 3, "Episode 3: E", "Dec 2, 2024", "Episode 2: C sharp", "A tone at 554 Hz.") },
		{ new Podcast(28579, 3, "Episode 3: E", "Dec 2, 2024", "Episode 2: C sharp", "A tone at 554 Hz.") },
	});

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private HttpServer server;
	private int startId;

	public ScreenHarness() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A screen tall enough that the home list shows every podcast's title.
		RuntimeEnvironment.setQualifiers("+h1000dp");
		// The player is bound under several actions; the cache under its START action.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
		final Intent cache = new Intent(AudioCacheService.START_ACTION, null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class).onBind(cache));
	}

	/** The one instance of the service that binds and starts reach. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		if (!services.containsKey(type)) {
			services.put(type, Robolectric.buildService(type).create().get());
		}
		return (T) services.get(type);
	}

	@Override
	public void close() {
		if (server != null) server.stop(0);
	}

	/** Serves the bytes as audio at an address on this machine and returns it. */
	public String serve(String path, byte[] audio) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Leaves podcast N's playlist saved as its list screen saves it, with the remote episodes at
	 * the addresses (titled "Remote 1", ...), so that the screen loads them.
	 */
	public void savePlaylist(int podcast, String... urls) throws IOException {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.folder = "Podcast" + podcast + "/podcast_playlist_709841_245803_" + podcast;
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.itemClassName = app.getPackageName() + ".Podcast" + podcast + "_Episode";
		final String[] titles = new String[urls.length];
		final String[] types = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			titles[i] = "Remote " + (i + 1);
			types[i] = "remote";
		}
		builder.addTracks(urls, titles, titles, types);
		new Playlist.PlaylistLoader(builder.build()).save(app, "Podcast" + podcast + "_playlist.json");
	}

	/** Hands the started intents to their services and idles the main looper until both are done. */
	public void run() {
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				start(intent);
			}
		} while (intent != null);
	}

	private void start(Intent intent) {
		try {
			final Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				final Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(Robolectric.buildService(type.asSubclass(Service.class), intent).create().get(), intent);
			} else {
				service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app from its launcher, the home screen. */
	public Activity launch() {
		final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		launch.setComponent(new ComponentName(app,
				app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name));
		return open(launch);
	}

	/** Opens the screen that the activity started last, as the system does. */
	public Activity open(Activity from) {
		final Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		return open(next);
	}

	private Activity open(Intent intent) {
		try {
			final Activity screen = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			run();
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The app's start followed by taps; returns the screen shown last. */
	public Activity walk(String... taps) {
		Activity screen = launch();
		for (String text : taps) {
			screen = tap(screen, text);
		}
		return screen;
	}

	/**
	 * Taps what shows the text: a view (by its text or description), a list row holding it, an
	 * entry of a menu that a long press opened, or else an options menu item with that title.
	 * Returns the screen that the tap opened, or the same one.
	 */
	public Activity tap(Activity screen, String text) {
		final View view = find(root(screen), text);
		if (view != null) {
			click(view);
		} else {
			menu(screen, text);
		}
		run();
		return (shadowOf(screen).peekNextStartedActivity() != null) ? open(screen) : screen;
	}

	/** Long-presses what shows the text; its context menu then shows, to be tapped. */
	public void longPress(Activity screen, String text) {
		final View view = find(root(screen), text);
		assertNotNull("nothing shows " + text, view);
		assertTrue(row(view).performLongClick());
		run();
	}

	/** Chooses the options menu item with the title, as it shows after the menu is prepared. */
	public void menu(Activity screen, String title) {
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.contentEquals(item.getTitle())) {
				menu.performIdentifierAction(item.getItemId(), 0);
				run();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Chooses the track-info entry (group 6) of the row's context menu, as the menu hands it on. */
	public void trackInfo(Activity list, int row) {
		final RoboMenuItem entry = new RoboMenuItem(row);
		entry.setGroupId(6);
		list.onContextItemSelected(entry);
		run();
	}

	/** Drags the seek bar's thumb to the progress. */
	public void drag(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		run();
	}

	/** What a dialog shows while one is open, else the screen. */
	static View root(Activity screen) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		return ((dialog != null) && dialog.isShowing()) ? dialog.getWindow().getDecorView()
				: screen.getWindow().getDecorView();
	}

	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (((view instanceof TextView) && text.contentEquals(((TextView) view).getText()))
				|| ((view.getContentDescription() != null) && text.contentEquals(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The list row that holds the view, or the view itself. */
	private static View row(View view) {
		View row = view;
		while ((row.getParent() instanceof View) && !(row.getParent() instanceof AdapterView)
				&& !(row.getParent() instanceof RecyclerView)) {
			row = (View) row.getParent();
		}
		return (row.getParent() instanceof View) ? row : view;
	}

	private static void click(View view) {
		final View row = row(view);
		if (row.getParent() instanceof AdapterView) {
			final AdapterView<?> list = (AdapterView<?>) row.getParent();
			final int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			assertTrue(row.performClick());
		}
	}
}
