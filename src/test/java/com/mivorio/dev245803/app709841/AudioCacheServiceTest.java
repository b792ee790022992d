package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.mivorio.dev245803.app709841.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The audio cache's jobs, started as the screens start them, against an HTTP server on 127.0.0.1.
 * The test plays the system's part: it runs the services that the code starts and idles the main
 * looper so that broadcasts arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String CACHE = "com.mivorio.dev245803.app709841.AudioCache.broadcast.";
	private static final String DOWNLOADER = "com.mivorio.dev245803.app709841.FileDownloader.broadcast.";
	/**
	 * Twenty thousand zero bytes; reply sends the first 1000 and then the other 19000, so a
	 * download's total is 20000 whichever path serves it.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Keyed by service class name, so a later intent for a class, such as a cancel for
	 * FileDownloader, reaches the instance already running its job.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Holds the slow reply after its first 1000 bytes; it is counted down by the cancel test or by
	 * tearDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private int startId;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/episode.mp3", exchange -> reply(exchange, "audio/mpeg", false));
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
		server.createContext("/page", exchange -> reply(exchange, "text/html; charset=UTF-8", false));
		// A pool of threads, so a slow reply blocked on the latch does not keep the server from
		// answering other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"SAVED", "LOADED" }) {
			filter.addAction(CACHE + action);
		}
		filter.addAction(DOWNLOADER + "PROGRESS");
		filter.addAction(DOWNLOADER + "CANCELLED");
		filter.addAction(DOWNLOADER + "ERROR");
		// An intent matches a filter only if the filter holds every category the intent carries,
		// so this lets broadcasts that carry the default category reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets a slow reply still blocked on it finish before the server
		// is stopped.
		release.countDown();
		server.stop(0);
	}

	/** Sends the audio, or for the slow address a first part and the rest once released. */
	private void reply(HttpExchange exchange, String type, boolean slow) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is fixed up front at 20000, so the client learns the full size even while the
		// slow path holds back the body; this is the total the first test expects in the
		// downloader's progress broadcast.
		exchange.sendResponseHeaders(200, AUDIO.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(AUDIO, 0, 1000);
			out.flush();
			// Flushing 1000 bytes before waiting lets the client read a first part, so a progress
			// broadcast can arrive while the download is still open.
			if (slow) {
				release.await();
			}
			out.write(AUDIO, 1000, AUDIO.length - 1000);
		} catch (InterruptedException | IOException e) {
			// the client went away
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Binds as the screens do and returns the service that the binder refers to. */
	private AudioCacheService bind() {
		Intent bind = new Intent(AudioCacheService.START_ACTION, null, app, AudioCacheService.class);
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, bind).create().get();
		// onBind's result is cast to ServiceBinder, and the instance is taken from its serviceRef
		// rather than from the controller.
		return (AudioCacheService) ((ServiceBinder<?>) service.onBind(bind)).serviceRef.get();
	}

	private void start(AudioCacheService service, String action, String extra, String value) {
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		// The extra's key is the package's extra prefix plus the short name, so "FROM_URI" becomes
		// the prefix followed by FROM_URI; each call gets the next startId.
		service.onStartCommand(intent.putExtra("com.mivorio.dev245803.app709841.extra." + extra, value), 0, ++startId);
	}

	/** Hands each intent that the code started to its service, one instance per class. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		// Each call removes one queued started intent, so the loop also delivers intents that
		// earlier deliveries start and ends only when none are left.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
				running.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Waits for the count-th broadcast of the action and returns it. */
	private Intent await(String action, int count) throws Exception {
		// Polls every 5 ms for up to 10 seconds. Each pass runs started services first, since
		// their jobs broadcast, then idles the main looper so queued broadcasts reach the
		// receiver, and counts matches in arrival order; with count 2 the second matching
		// broadcast is returned.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			int seen = 0;
			for (Intent intent : received) {
				if (action.equals(intent.getAction()) && ++seen == count) {
					return intent;
				}
			}
		}
		fail("no " + action);
		return null;
	}

	private Intent await(String action) throws Exception {
		return await(action, 1);
	}

	private static String from(Intent intent) {
		return intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
	}

	private boolean receivedAny(String action) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadsAnEpisodeIntoTheCacheFolderOnceThenFindsItThere() throws Exception {
		AudioCacheService cache = bind();
		String uri = url("/episode.mp3");
		start(cache, AudioCacheService.DOWNLOAD_ACTION, "FROM_URI", uri);

		// The first download runs through onStartCommand; its file must land directly in the cache
		// folder with the server's bytes, and the entry's state becomes DOWNLOADED.
		assertEquals(uri, from(await(CACHE + "DOWNLOADING")));
		assertEquals(AUDIO.length, await(DOWNLOADER + "PROGRESS").getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		File file = new File(await(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(new File(cache.getCacheFolder()), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(CacheState.DOWNLOADED, cache.getType(uri));

		// A second request for the same address returns true and starts no service: the cached
		// path comes back at once in ALREADY_IN_CACHE, with EXTRA_AUTOPLAY true.
		assertTrue(cache.download(uri, false, true));
		assertNull(shadowOf(app).peekNextStartedService());
		Intent again = await(CACHE + "ALREADY_IN_CACHE");
		assertEquals(file.getPath(), again.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(again.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
	}

	@Test
	public void reportsAnErrorForAnUnreachableAddressAndForAPage() throws Exception {
		AudioCacheService cache = bind();
		int closedPort;
		// Binding port 0 and closing the socket at once leaves a local port with nothing
		// listening, so the connection to it fails.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		String unreachable = "http://127.0.0.1:" + closedPort + "/episode.mp3";
		cache.download(unreachable, false, false);
		Intent error = await(CACHE + "ERROR");
		assertEquals(unreachable, from(error));
		assertFalse(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).isEmpty());
		assertEquals(CacheState.ERROR, cache.getType(unreachable));

		String page = url("/page");
		cache.download(page, false, false);
		// The page's ERROR is the second in this test, after the unreachable address's; nothing is
		// left at the path stored for the page, and no download is ever reported done.
		assertEquals(page, from(await(CACHE + "ERROR", 2)));
		assertFalse(new File(cache.getString(page)).exists());
		assertFalse(receivedAny(CACHE + "DOWNLOADED"));
	}

	@Test
	public void cancelsTheRunningDownloadOnly() throws Exception {
		AudioCacheService cache = bind();
		String uri = url("/slow.mp3");
		cache.download(uri, false, false);
		await(DOWNLOADER + "PROGRESS");

		// A cancel for another address leaves the running download alone.
		Intent other = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
		app.startService(other.putExtra(FileDownloader.EXTRA_FROM_URI, url("/episode.mp3")));
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(receivedAny(DOWNLOADER + "CANCELLED"));
		// A cancel for the running address answers CANCELLED with that address; the reply is then
		// released, and the test waits for a second CANCELLED before checking the end state.
		cache.cancelDownload(uri);
		assertEquals(uri, from(await(DOWNLOADER + "CANCELLED")));
		release.countDown();
		await(DOWNLOADER + "CANCELLED", 2);
		// A request without an address, queued last, tells when the downloader is done.
		app.startService(new Intent(app, FileDownloader.class));
		assertNull(from(await(DOWNLOADER + "ERROR")));

		assertEquals(CacheState.CANCELLED, cache.getType(uri));
		assertFalse(new File(cache.getString(uri)).exists());
		assertFalse(receivedAny(CACHE + "ERROR"));
		assertFalse(receivedAny(CACHE + "DOWNLOADED"));
	}

	@Test
	public void deletesADownloadedFile() throws Exception {
		AudioCacheService cache = bind();
		String uri = url("/episode.mp3");
		cache.download(uri, false, false);
		File file = new File(await(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		start(cache, AudioCacheService.DELETE_ACTION, "FROM_URI", uri);
		Intent deleted = await(CACHE + "DELETED");
		assertEquals(uri, from(deleted));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		assertFalse(cache.deleteFile(uri));
	}

	@Test
	public void reportsAFileThatCannotBeDeleted() throws Exception {
		AudioCacheService cache = bind();
		// A non-empty folder inside the cache folder, registered under a key with its path and the
		// download flag, so deleting it as a file fails.
		File folder = new File(cache.getCacheFolder(), "folder");
		new File(folder, "inside").mkdirs();
		cache.putString("http://127.0.0.1/kept", folder.getPath());
		cache.putBoolean("http://127.0.0.1/kept", true);

		// deleteFile returns true here for an entry marked downloaded, and false once it is not,
		// as in the test before; the failure comes as an ERROR naming the path, and the entry
		// stays downloaded.
		assertTrue(cache.deleteFile("http://127.0.0.1/kept"));
		Intent error = await(CACHE + "ERROR");
		assertEquals("http://127.0.0.1/kept", from(error));
		assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertTrue(cache.isDownloaded("http://127.0.0.1/kept"));
	}

	@Test
	public void savesTheCacheAndLoadsItBack() throws Exception {
		AudioCacheService cache = bind();
		String uri = url("/episode.mp3");
		cache.putInt(uri, 61000);
		cache.setType(uri, CacheState.PAUSED);
		// The FILENAME extra names the file the cache is saved to and loaded from; SAVED echoes it
		// back.
		start(cache, AudioCacheService.SAVE_CACHE_ACTION, "FILENAME", "Podcast28569_cache.dat");
		assertEquals("Podcast28569_cache.dat", await(CACHE + "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// A second bind builds another service object, so the values are read back by a different
		// instance than the one that wrote them.
		AudioCacheService later = bind();
		start(later, AudioCacheService.LOAD_CACHE_ACTION, "FILENAME", "Podcast28569_cache.dat");
		await(CACHE + "LOADED");
		assertEquals(61000, later.getInt(uri));
		assertEquals(CacheState.PAUSED, later.getType(uri));
	}

	@Test
	public void requestingAnotherCacheSavesTheLoadedOneFirst() throws Exception {
		AudioCacheService cache = bind();
		cache.requestCache("first.dat");
		await(CACHE + "LOADED");
		cache.putInt("http://127.0.0.1/a.mp3", 5000);

		// Asking for another cache first saves the loaded one (SAVED) and then loads the new one,
		// where the key reads 0; asking for first.dat again brings back its 5000.
		cache.requestCache("second.dat");
		await(CACHE + "SAVED");
		await(CACHE + "LOADED", 2);
		assertEquals(0, cache.getInt("http://127.0.0.1/a.mp3"));

		cache.requestCache("first.dat");
		await(CACHE + "LOADED", 3);
		assertEquals(5000, cache.getInt("http://127.0.0.1/a.mp3"));
	}
}
