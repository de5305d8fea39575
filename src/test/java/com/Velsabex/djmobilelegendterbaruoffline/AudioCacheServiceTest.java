/*
 * Drives AudioCacheService end to end against a local HTTP server. The server serves a song, an
 * HTML page and a body that stalls halfway. A recorder keeps every local broadcast from
 * FileDownloader and the cache. runStartedServices replays each queued helper intent synchronously
 * on the test thread. The tests cover a full download, then saving and reloading the index and
 * deleting, plus an HTML response refused as audio, a cancel during a stalled transfer, and a
 * corrupt index. The latches coordinate the stalled response with the cancelling test. tearDown
 * destroys every service created and stops the server.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix shared by action and extra names; the recorder strips it.
	 */
	private static final String P = "com.Velsabex.djmobilelegendterbaruoffline.";
	/**
	 * 50000 bytes served as the song; filled in setUp and compared with the cached file.
	 */
	private static final byte[] SONG = new byte[50000];

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Counted down by the slow handler once its first 50000 bytes are flushed.
	 */
	private final CountDownLatch firstHalfSent = new CountDownLatch(1);
	/**
	 * Released by the cancel test so the slow handler stops waiting for its second half.
	 */
	private final CountDownLatch sendSecondHalf = new CountDownLatch(1);
	/**
	 * Action names in order of arrival, without the prefix.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Every service built, so tearDown can destroy them; a test removes one it destroys itself.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For example, "com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.SAVED"
			// is stored as "AudioCache.broadcast.SAVED".
			broadcasts.add(intent.getAction().substring(P.length()));
		}
	};

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// what AndromoActivity.onCreate does for the screens that start the service
		NetworkUtils.init(app);
		AudioCacheMap.init(app);
		// One filter for both broadcast families. CATEGORY_DEFAULT is needed because the
		// broadcasts carry that category.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(P + "FileDownloader.broadcast." + name);
		}
		for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

		// Seed 7 gives the same bytes every run. The field is static, so each setUp refills it
		// with identical content.
		new Random(7).nextBytes(SONG);
		// Port 0 lets the system pick a free port; base is built from the actual port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
		// A 200 reply with an HTML content type under an .mp3 name, which the cache must refuse.
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces 100000 bytes but sends only 50000 at first, so the download stays
			// unfinished while the handler waits.
			exchange.sendResponseHeaders(200, 2 * SONG.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(SONG);
				body.flush();
				firstHalfSent.countDown();
				// Waits up to 10 s. If the downloader has hung up, the second write throws and the
				// exception is swallowed below.
				sendSecondHalf.await(10, TimeUnit.SECONDS);
				body.write(SONG);
			} catch (IOException | InterruptedException e) {
				// the downloader hung up
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> service : services) {
			service.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	/**
	 * Sends a complete 200 response with a fixed length and the given content type.
	 */
	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private ServiceController<AudioCacheService> startCacheService() {
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
		services.add(service);
		return service;
	}

	/**
	 * Builds an AudioCache action with one string extra, for example action
	 * "AudioCache.action.LOAD_CACHE" with extra "extra.FILENAME".
	 */
	private static Intent cacheIntent(String action, String extra, String value) {
		return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
	}

	/**
	 * Intents without an explicit component, such as implicit ones, never match.
	 */
	private static boolean startedFor(Intent intent, Class<?> cls) {
		return intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName());
	}

	// Runs the helper services started so far as the system would, one intent each; returns the other started intents
	private List<Intent> runStartedServices() {
		List<Intent> others = new ArrayList<>();
		// getNextStartedService removes each intent from the queue. Helpers that start further
		// services are picked up by later passes, and the loop ends when the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (startedFor(intent, AudioCacheLoader.class)) {
				// Calls onHandleIntent directly instead of using IntentService's worker thread, so
				// the work is finished before the next line.
				Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
			} else if (startedFor(intent, AudioCacheSaver.class)) {
				Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
			} else if (startedFor(intent, FileDownloader.class)) {
				Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
			} else {
				others.add(intent);
			}
			// Delivers the local broadcasts and main-thread posts caused by each intent before the
			// next one runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return others;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each time. The
		// final assert fails the test on a timeout.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void downloadsSavesReloadsAndDeletesACachedFile() throws Exception {
		String url = base + "/song.mp3";
		ServiceController<AudioCacheService> first = startCacheService();
		// Loading an index file that does not exist yet leaves the cache empty, as the next
		// asserts show.
		first.withIntent(cacheIntent("LOAD_CACHE", "FILENAME", "job_cache.dat")).startCommand(0, 1);
		runStartedServices();
		assertNull(first.get().getCacheItem(url));
		assertFalse(first.get().isInCache(url));

		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		// Asks for autoplay with a PendingIntent for PLAY on AudioService. Sending it after the
		// download shows up as the one non-helper started intent.
		first.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", url)
				.putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0))).startCommand(0, 2);
		// Cleared so the order checks below see only this download's broadcasts.
		broadcasts.clear();
		List<Intent> others = runStartedServices();
		// DOWNLOADING comes first, at least one PROGRESS follows, and DOWNLOADED comes after the
		// first PROGRESS.
		assertEquals("FileDownloader.broadcast.DOWNLOADING", broadcasts.get(0));
		assertTrue(broadcasts.indexOf("FileDownloader.broadcast.PROGRESS") > 0);
		assertTrue(broadcasts.indexOf("FileDownloader.broadcast.DOWNLOADED") > broadcasts.indexOf("FileDownloader.broadcast.PROGRESS"));
		assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
		CacheItem item = first.get().getCacheItem(url);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// The cached file holds exactly the served bytes.
		assertArrayEquals(SONG, Files.readAllBytes(new File(item.fileName).toPath()));
		assertEquals(1, others.size());
		assertEquals(P + "audio.action.PLAY", others.get(0).getAction());

		// Saving writes the index to the app's private file of that name.
		first.withIntent(cacheIntent("SAVE_CACHE", "FILENAME", "job_cache.dat")).startCommand(0, 3);
		runStartedServices();
		assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));
		assertTrue(app.getFileStreamPath("job_cache.dat").exists());

		// a new process: no map registered, the index file is all there is
		first.destroy();
		services.remove(first);
		// Drops the registered map for this index name, so the second service has to read the
		// file.
		AudioCacheService.registerMap("job_cache.dat", null);
		ServiceController<AudioCacheService> second = startCacheService();
		second.withIntent(cacheIntent("LOAD_CACHE", "FILENAME", "job_cache.dat")).startCommand(0, 1);
		runStartedServices();
		CacheItem loaded = second.get().getCacheItem(url);
		assertTrue(loaded.downloaded);
		// The reloaded entry points at the same file on disk.
		assertEquals(item.fileName, loaded.fileName);

		broadcasts.clear();
		second.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", url)).startCommand(0, 2);
		// A cached URL starts no helper or other service; only ALREADY_IN_CACHE is sent.
		assertTrue(runStartedServices().isEmpty());
		assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));

		second.withIntent(cacheIntent("DELETE", "FROM_URI", url)).startCommand(0, 3);
		// Deletion is not driven by runStartedServices. The test waits for DELETED instead of
		// expecting it at once.
		waitFor(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
		// The entry stays in the map but is no longer marked as downloaded, and its file is gone.
		assertFalse(second.get().getCacheItem(url).downloaded);
		assertFalse(new File(item.fileName).exists());
	}

	@Test
	public void anHtmlPageServedForTheAudioIsRefused() {
		String url = base + "/page.mp3";
		ServiceController<AudioCacheService> service = startCacheService();
		service.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", url)).startCommand(0, 1);
		runStartedServices();
		// The refusal shows up in both broadcast families and leaves the entry in the ERROR state.
		assertTrue(broadcasts.contains("FileDownloader.broadcast.ERROR"));
		assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
		CacheItem item = service.get().getCacheItem(url);
		assertEquals(CacheItem.CacheState.ERROR, item.state);
		assertFalse(item.downloaded);
		// Nothing from the refused download is kept in the cache directory.
		assertEquals(0, new File(service.get().cacheMap.getDirectory()).list().length);
	}

	@Test
	public void aDownloadCancelledThroughFileDownloaderStopsAndLeavesNoFile() throws Exception {
		String url = base + "/slow.mp3";
		ServiceController<AudioCacheService> service = startCacheService();
		service.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", url)).startCommand(0, 1);
		// FileDownloader's own worker thread runs the download, as the system starts it
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// The first started intent is the download requested by DOWNLOAD.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
		// Cancelling queues another FileDownloader intent, which the next line delivers to the
		// same downloader.
		service.get().cancelDownload(url);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Lets the server finish or fail its write instead of blocking for 10 s.
		sendSecondHalf.countDown();
		waitFor(() -> broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
		CacheItem item = service.get().getCacheItem(url);
		assertEquals(CacheItem.CacheState.CANCELLED, item.state);
		assertFalse(item.downloaded);
		assertFalse(broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
		// The partly written file is removed.
		assertEquals(0, new File(service.get().cacheMap.getDirectory()).list().length);
	}

	@Test
	public void aCorruptIndexFileLoadsNothing() throws IOException {
		// Writes bytes that are not an index under the name that LOAD_CACHE will read.
		try (OutputStream out = app.openFileOutput("corrupt_cache.dat", Context.MODE_PRIVATE)) {
			out.write("not an index file".getBytes());
		}
		ServiceController<AudioCacheService> service = startCacheService();
		service.withIntent(cacheIntent("LOAD_CACHE", "FILENAME", "corrupt_cache.dat")).startCommand(0, 1);
		runStartedServices();
		assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
		assertFalse(broadcasts.contains("AudioCache.broadcast.LOADED"));
		// A failed load registers no map for that file name.
		assertNull(AudioCacheService.getMap("corrupt_cache.dat"));
	}
}
