/*
 * Runs AudioCacheService against a local HTTP server that serves a whole song, a 404, an HTML page
 * and a slow stream, depending on the path. Each test gets a fresh AndroidHost, so services are
 * created, started, bound and destroyed as on a device, and settle runs downloads to the end. A
 * local receiver collects the cache's DOWNLOADED, DELETED and ERROR broadcasts in order, and the
 * tests check them together with the cache items, the files on disk and the saved cache files.
 * Requests are sent with the screens' action and extra names; broadcasts and save actions are
 * checked with the cache's own names.
 */
package com.lormelin.momolandnewsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the actions and extras the screens send to the cache.
	 */
	private static final String SCREEN = "com.lormelin.momolandnewsong.";
	/**
	 * Prefix of the cache's broadcasts, its broadcast extras and its save actions, as the tests
	 * below use them.
	 */
	private static final String CACHE = "com.example.momolandnewsong.";
	/**
	 * 20000 zero bytes served as an ordinary song; tests compare the cached file with it byte for
	 * byte.
	 */
	private static final byte[] SONG = new byte[20000];

	/**
	 * Stands for the player an autoplay PendingIntent starts.
	 */
	public static class Player extends Service {
		/**
		 * Static so the test can see what the autoplay PendingIntent delivered; setUp clears it
		 * before each test.
		 */
		static Intent started;

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			started = intent;
			return START_NOT_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; last gives the newest.
	 */
	private final List<Intent> events = new ArrayList<>();
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	private HttpServer server;
	private AndroidHost host;

	@Before
	public void setUp() throws IOException {
		// Built first, so static state from an earlier test is cleared before anything here uses
		// it.
		host = new AndroidHost();
		Player.started = null;
		// Port 0 lets the system pick a free port; url reads it back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		// A pool of threads lets the slow response go on while other requests are answered.
		server.setExecutor(serverThreads);
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
			filter.addAction(CACHE + "AudioCache.broadcast." + event);
		}
		// Listing the default category lets the filter match broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// shutdownNow interrupts the thread still writing the slow response.
		serverThreads.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean page = path.equals("/page.mp3");
		// Only /page.mp3 answers as HTML; every other path is sent as audio.
		exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
		if (path.equals("/missing.mp3")) {
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(404, -1);
		} else if (path.equals("/slow.mp3")) {
			// Declares 100 KiB and sends 1 KiB every 50 ms, about five seconds in all, which
			// leaves time to cancel while it runs.
			exchange.sendResponseHeaders(200, 100 * 1024);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		} else {
			// Any other path, /song.mp3 included, gets the full song at once.
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
		}
		exchange.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Starts a download on the host's instance of the service and settles until it has ended.
	 */
	private AudioCacheService downloaded(String url) {
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.download(url);
		host.settle();
		return cache;
	}

	private Intent last() {
		return events.get(events.size() - 1);
	}

	@Test
	public void screenDownloadIntentCachesTheFileAndStartsAutoplay() throws IOException {
		String url = url("/song.mp3");
		// Request code 1 and an explicit intent for Player; sending it records a start that
		// AndroidHost delivers.
		PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, Player.class), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent(SCREEN + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(SCREEN + "extra.FROM_URI", url).putExtra(SCREEN + "extra.AUTOPLAY", true)
				.putExtra(SCREEN + "extra.AUTOPLAY_INTENT", play));
		// settle also delivers the start made when the PendingIntent is sent, which is how
		// Player.started gets set.
		host.settle();

		AudioCacheService cache = host.service(AudioCacheService.class);
		CacheItem item = cache.getCacheItem(url);
		assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
		assertTrue(item.saved);
		// item.path is turned into a full path by getCachePath before the file is read.
		assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachePath(item.path)).toPath()));
		assertEquals(CACHE + "AudioCache.broadcast.DOWNLOADED", last().getAction());
		assertNotNull(Player.started);
	}

	@Test
	public void cachedFileIsKeptUnlessOverwriteReplacesIt() {
		String url = url("/song.mp3");
		AudioCacheService cache = downloaded(url);
		String oldPath = cache.getCachePath(url);

		// A second download of a saved URL still returns true but fetches nothing: the state is
		// READY and the path is unchanged.
		assertTrue(cache.download(url));
		host.settle();
		assertEquals(CacheItem.ItemState.READY, cache.getCacheItem(url).state);
		assertTrue("no download runs, so no download notification", shadowOf(cache).isForegroundStopped());
		assertEquals(oldPath, cache.getCachePath(url));

		// This call fetches the file again under a new path and deletes the old file.
		cache.enqueueDownload(url, true, false, null);
		host.settle();
		assertNotEquals(oldPath, cache.getCachePath(url));
		assertTrue(new File(cache.getCachePath(url)).exists());
		assertFalse(new File(oldPath).exists());
		// The old file's DELETED broadcast comes just before the last event.
		assertEquals(CACHE + "AudioCache.broadcast.DELETED", events.get(events.size() - 2).getAction());
	}

	@Test
	public void httpErrorOrHtmlAnswerEndsInError() {
		// Both answers must end the same way; only the error text differs, naming "404" for the
		// missing file and "text/html" for the page.
		for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
			String url = url(path);
			AudioCacheService cache = downloaded(url);
			assertEquals(CacheItem.ItemState.ERROR, cache.getCacheItem(url).state);
			assertFalse(cache.getCacheItem(url).saved);
			assertFalse(new File(cache.getCachePath(url)).exists());
			assertEquals(CACHE + "AudioCache.broadcast.ERROR", last().getAction());
			assertEquals(url, last().getStringExtra(CACHE + "extra.FILE"));
			assertTrue(last().getStringExtra(CACHE + "extra.ERROR_MESSAGE").contains(path.equals("/page.mp3") ? "text/html" : "404"));
		}
	}

	@Test
	public void cancelDuringASlowDownloadEndsCancelled() {
		final AudioCacheService cache = host.service(AudioCacheService.class);
		final String url = url("/slow.mp3");
		// DOWNLOADING is heard by its own receiver, so the cancel is issued on the main thread
		// while the slow body is still arriving.
		IntentFilter filter = new IntentFilter(CACHE + "AudioCache.broadcast.DOWNLOADING");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cache.cancelDownload(url);
			}
		}, filter);
		cache.download(url);
		host.settle();

		assertEquals(CacheItem.ItemState.CANCELLED, cache.getCacheItem(url).state);
		assertFalse(new File(cache.getCachePath(url)).exists());
		// After the cancel the downloader has stopped itself and the host has destroyed it.
		assertFalse(host.isRunning(FileDownloader.class));
	}

	@Test
	public void screenDeleteIntentRemovesTheFile() {
		String url = url("/song.mp3");
		AudioCacheService cache = downloaded(url);
		String path = cache.getCachePath(url);

		// The delete is sent as a start intent with the screens' action, as a screen would send
		// it.
		app.startService(new Intent(SCREEN + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
				.putExtra(SCREEN + "extra.FROM_URI", url));
		host.settle();
		assertFalse(new File(path).exists());
		assertFalse(cache.getCacheItem(url).saved);
		assertEquals(CACHE + "AudioCache.broadcast.DELETED", last().getAction());
	}

	@Test
	public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
		String url = url("/song.mp3");
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Settled before the download, so the selected cache has finished loading before the
		// download begins.
		cache.selectCache("Audio343940_cache.dat");
		host.settle();
		cache.download(url);
		// Switched before settle, so the download finishes only after another cache has become
		// current.
		cache.selectCache("audio_cache.dat");
		host.settle();

		// The finished download must not appear in the current map, only in the file of the cache
		// that was current when it began.
		assertFalse(cache.isTracked(url));
		// A map made here and filled from the file alone, with no service involved.
		AudioCacheMap other = new AudioCacheMap(null);
		other.readFrom(app.getFileStreamPath("Audio343940_cache.dat"));
		assertTrue(other.getItem(url).saved);
		assertTrue(new File(other.getItem(url).path).exists());
		assertEquals(CACHE + "AudioCache.broadcast.DOWNLOADED", last().getAction());
	}

	@Test
	public void savedCacheIsLoadedByANewService() {
		String url = url("/song.mp3");
		// A change made while the save runs, after the map is written, is left for the next save.
		IntentFilter saved = new IntentFilter(CACHE + "AudioCacheSaver.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// The pause lets the save go on a little before the receiver changes the
					// position.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				AudioCacheService.findCacheMap("audio_cache.dat").setPosition(url, 43000);
			}
		}, saved);
		// Built directly rather than through the host, so the test chooses the start ids and when
		// the service is destroyed.
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		first.get().selectCache("audio_cache.dat");
		host.settle();
		first.get().setItemSaved(url, true);
		first.get().setItemState(url, CacheItem.ItemState.READY);
		first.get().setSavedPosition(url, 42000);
		first.withIntent(new Intent(CACHE + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
		host.settle();
		// The second save runs only because the receiver changed the position after the first.
		first.withIntent(new Intent(CACHE + "AudioCache.action.SAVE_CACHE").putExtra(CACHE + "extra.ONLY_IF_CHANGED", true))
				.startCommand(0, 2);
		host.settle();
		// Destroyed before the new service is made, as when the process ends.
		first.destroy();

		// A new process: nothing in memory, so the map can only come from the file.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		// An entry made before any cache is selected is merged into the selected one.
		String early = url("/early.mp3");
		// Recorded before any cache is selected.
		second.setSavedPosition(early, 7000);
		second.selectCache("audio_cache.dat");
		host.settle();
		CacheItem item = AudioCacheService.findCacheMap("audio_cache.dat").getItem(url);
		assertTrue(item.saved);
		assertEquals(CacheItem.ItemState.READY, item.state);
		// 43000, not 42000: the receiver's change reached the file through the second save.
		assertEquals(43000, item.position);
		assertEquals(43000, second.getCacheItem(url).position);
		assertEquals(7000, second.getCacheItem(early).position);
	}

	@Test
	public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
		String kept = url("/a.mp3");
		String merged = url("/b.mp3");
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath(kept, "/audio/a.mp3");
		other.setSaved(kept, true);
		other.setPath(merged, "/audio/b.mp3");
		other.setSaved(merged, true);
		File file = app.getFileStreamPath("Audio343940_cache.dat");
		// The other cache file holds both URLs as saved, each with its own path.
		other.writeTo(file);

		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.selectCache("audio_cache.dat");
		host.settle();
		// Gives the kept URL an entry in the current cache that has a state but no file.
		cache.setItemState(kept, CacheItem.ItemState.PLAYING);
		cache.mergeAndDelete("Audio343940_cache.dat");
		host.settle();

		// The merged cache's file is deleted once its entries are folded in.
		assertFalse(file.exists());
		AudioCacheMap current = AudioCacheService.findCacheMap("audio_cache.dat");
		assertEquals("/audio/b.mp3", current.getItem(merged).path);
		// The current entry has no file, so it does not replace the merged one that has.
		assertTrue(cache.getCacheItem(kept).saved);
		assertEquals("/audio/a.mp3", cache.getCachePath(kept));
	}
}
