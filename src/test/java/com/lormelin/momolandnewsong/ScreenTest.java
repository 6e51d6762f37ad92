/*
 * Drives the app's screens end to end on a Robolectric device through the Screen helper, which
 * taps rows, clicks buttons, opens menus and prints what is shown. A local HTTP server stands in
 * for remote audio files and for a stream's status page. Many tests first call saveList to write
 * the Audio344113 list file, so that the next start of that screen loads it. Each test then checks
 * the printed screen, toasts, started intents and the state of AudioService or AudioCacheService.
 * The server starts before every test and stops after it, and it shares its per-path hit counts
 * and status page text with its handler threads.
 */
package com.lormelin.momolandnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.DeviceDialogs.class)
public class ScreenTest {

	/**
	 * Asset folder of the Audio344113 screen's tracks, passed to saveList so that "asset" entries
	 * such as song1.wav resolve inside it.
	 */
	private static final String FOLDER = "Audio344113/playlist_819725_681005_344113";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost device = Screen.device();
	/**
	 * Requests per URL path, counted on the server's own threads and so kept in a concurrent map.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	/**
	 * Body of every .html request. It is volatile because handler threads read it while a test
	 * swaps in a page that cannot be parsed. The assertions show it read as 12 listeners, 9
	 * unique, 128 kbps and the title Live Song.
	 */
	private volatile String page = "12,1,30,100,9,128,Live Song";
	private HttpServer server;

	/**
	 * A stream server's status page, and audio files; /slow... trickles for five seconds.
	 */
	@Before
	public void startServer() throws IOException {
		// Port 0 takes any free port, which url() reads back, so tests never depend on a fixed
		// port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Counted before answering, so a request whose client leaves early is still counted.
			hits.merge(path, 1, Integer::sum);
			boolean html = path.endsWith(".html");
			boolean slow = path.startsWith("/slow");
			// Audio answers are 20000 zero bytes sent as audio/wav.
			byte[] body = html ? page.getBytes(StandardCharsets.UTF_8) : new byte[20000];
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/wav");
			// A length of 0 makes HttpServer send a chunked body of unknown length, which the slow
			// path needs because it writes 100 times.
			exchange.sendResponseHeaders(200, slow ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// On the slow path this makes 100 writes of 20000 bytes with 50 ms sleeps, about
				// 2,000,000 bytes over five seconds; otherwise it is one write with no wait.
				for (int i = 0; i < (slow ? 100 : 1); i++) {
					out.write(body);
					out.flush();
					Thread.sleep(slow ? 50 : 0);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		// A pool thread per exchange keeps a trickling /slow download from holding up the other
		// requests of the same test.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Leaves Audio344113's list as last saved with these (type, url) tracks, titled by url. */
	private void saveList(String folder, String... typesAndUrls) throws IOException {
		// Arguments come in (type, url) pairs; the integer division drops an odd trailing
		// argument.
		String[] types = new String[typesAndUrls.length / 2];
		String[] urls = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = typesAndUrls[2 * i];
			urls[i] = typesAndUrls[2 * i + 1];
		}
		// Each url is passed as both source and title, with no descriptions. Folder "" is what the
		// tests use for remote "file" tracks.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(Audio344113.class.getName(), folder)
				.setSources(urls, urls, new String[0], types).build()).save(app, "Audio344113_playlist.json");
	}

	/**
	 * Lists a context menu's group ids in menu order, e.g. "[6, 1, 2, 3, 4]", so a test can
	 * compare which entries a row offers.
	 */
	private static String groups(ContextMenu menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups.toString();
	}

	/**
	 * Fails with the whole screen text when any part is not a substring of describe(), and returns
	 * the screen so that steps can be chained.
	 */
	private static Screen sees(Screen screen, String... parts) {
		String shown = screen.describe();
		for (String part : parts) {
			assertTrue("no \"" + part + "\" in\n" + shown, shown.contains(part));
		}
		return screen;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Text of the share intent that the last step started, taken from its EXTRA_TEXT.
	 */
	private static String shared(Screen screen) {
		return screen.nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	private AudioService audio() {
		return device.service(AudioService.class);
	}

	@Test
	public void theShippedTracksPlayThroughThePlayerButtons() {
		Screen screen = sees(new Screen(device, Audio343940.class),
				" > First Song - The first song of the list\n   Second Song - The second song of the list\n",
				"[Play] No track  0:00 / 0:00");
		// The shipped tracks last three seconds, hence 0:03 once row 0 is tapped.
		sees(screen.tap(0), "[Pause] First Song  0:00 / 0:03");
		sees(screen.click(R.id.pause), "[Play] First Song");
		sees(screen.click(R.id.play), "[Pause] First Song");
		sees(screen.click(R.id.next), " > Second Song", "[Pause] Second Song");
		sees(screen.click(R.id.prev), " > First Song", "[Pause] First Song");
		// Dragging the seek bar to 1000 ms shows 0:01 of 0:03 and moves the player at least that
		// far.
		sees(screen.drag(1000), "[Pause] First Song  0:01 / 0:03  seek 1000/3000");
		assertTrue(audio().getPosition() >= 1000);
		// Stop keeps the track length but clears the title from the player bar.
		sees(screen.click(R.id.stop), "[Play]   0:00 / 0:03");
		assertTrue(audio().isStopped());
	}

	@Test
	public void withNothingPlayingNextAndPrevOnlyMoveTheCursor() {
		Screen screen = new Screen(device, Audio343940.class);
		// With nothing in the player, next moves the cursor to row 1 but starts nothing.
		sees(screen.click(R.id.next), "   First Song - The first song of the list\n > Second Song", "[Play] No track");
		assertTrue(audio().isStopped());
		screen.close();

		// The player holds another screen's list: only this screen's cursor moves.
		new Screen(device, Audio344113.class).tap(1).click(R.id.stop).close();
		// Audio344113 played its row 1 and was then stopped, so the player still holds that list
		// when Audio343940 opens again.
		screen = new Screen(device, Audio343940.class);
		sees(screen.click(R.id.next), "   First Song - The first song of the list\n > Second Song", "[Play] No track");
		sees(screen.click(R.id.prev), " > First Song");
		assertTrue(audio().isStopped());
		// The playlist id stays Audio344113's, because moving the cursor never loads this screen's
		// list.
		assertEquals(Audio344113.class.getName(), audio().getPlaylist().id);
	}

	@Test
	public void shuffleAndRepeatAreKeptAndTheOptionsMenuSharesAndStops() {
		Screen screen = new Screen(device, Audio343940.class);
		// Each indicator changes its mode and confirms with a toast; repeat moves from off to the
		// current song.
		sees(screen.click(R.id.indicator_shuffle), "shuffle On, repeat Off");
		assertEquals("Shuffle is on", toast());
		sees(screen.click(R.id.indicator_repeat), "repeat Current song");
		assertEquals("Repeating current song", toast());
		// Options-menu choices outlive a restart, as the following description shows: shuffle on
		// with repeat all.
		assertTrue(screen.option(R.id.repeat_mode_all));
		sees(screen.restart(), "shuffle On, repeat All songs");
		assertTrue(screen.option(R.id.shuffle_mode_off));
		sees(screen.restart(), "shuffle Off, repeat All songs");

		// Group 4 on row 1 shares that row's title. The share option after tap(0) shares First
		// Song.
		assertEquals("Listening to Second Song", shared(screen.contextItem(1, 4)));
		screen.tap(0).option(R.id.share);
		assertEquals("Listening to First Song", shared(screen));
		screen.option(R.id.goto_current_track);
		assertEquals("No current track", toast());
		screen.option(R.id.stop);
		sees(screen, "[Play]   0:00 / 0:03");
		assertTrue(audio().isStopped());
	}

	@Test
	public void firstStartExpandsAndSavesTheListAndTheNextStartLoadsIt() {
		// The trailing "[" also requires the player bar to follow the three rows directly.
		String rows = " > Opening Song - The opening song\n   Second Song - A playlist of further songs\n"
				+ "   Third Song - A playlist of further songs\n[";
		Screen screen = sees(new Screen(device, Audio344113.class), rows);
		// The first start expanded the shipped list and wrote it to the app's file storage.
		assertTrue(app.getFileStreamPath("Audio344113_playlist.json").exists());
		// Refresh reports refreshing until device.settle runs the pending work, and it leaves the
		// same rows.
		assertTrue(screen.select(R.id.refresh));
		assertTrue(screen.refreshing());
		device.settle();
		assertFalse(screen.refreshing());
		sees(screen, rows);

		List<PlaylistStatus> loaded = new ArrayList<>();
		// Registered only now, so it sees just the restart's load.
		IntentFilter filter = new IntentFilter(Audio344113_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		// An intent category that is missing from the filter fails the match, so CATEGORY_DEFAULT
		// is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded.add(Audio344113_PlaylistManager.getStatus(app));
			}
		}, filter);
		sees(screen.restart(), rows);
		// The restart produces exactly one load, with status FRESH.
		assertEquals(List.of(PlaylistStatus.FRESH), loaded);
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndSurvivesRotation() throws IOException {
		// The device's media engine knows the asset by where it lies in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Both assets lie in the same package file, so the transform keys each one by its start
		// offset. The metadata added here is then found when the app opens the same asset.
		for (String asset : new String[] {"Audio343940/playlist_819725_681005_343940/track1.wav", FOLDER + "/song1.wav"}) {
			try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
				DataSource track = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Momo");
				ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
				ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
			}
		}
		Screen screen = new Screen(device, Audio343940.class);
		// Tagged assets show Artist, Album and Year rows before the Description.
		String tagged = "dialog: | Track info | First Song | Artist | Momo | Album | First | Year | 2016 | Description";
		sees(screen.contextItem(0, 6), tagged);
		// After rotation the dialog is shown again with the same text.
		sees(screen.rotate(), tagged);
		// Row 1 has no tags, so only its description and OK appear.
		sees(screen.contextItem(1, 6), "dialog: | Track info | Second Song | Description | The second song of the list | OK\n");

		// Rotated while the fetch runs, the screen has its list back only once the manager loads it.
		saveList(FOLDER, "asset", "song1.wav");
		screen = new Screen(device, Audio344113.class);
		// Row 0 is song1.wav, tagged in the loop above, so after the rotation its dialog shows
		// Artist Momo.
		screen.activity().onContextItemSelected(Screen.entry(screen.longPress(0), 6));
		sees(screen.rotate(), "dialog: | Track info | song1.wav | Artist | Momo");
	}

	@Test
	public void trackInfoOfAStreamAndOfAMissingAsset() throws IOException {
		// The stream's status page is requested at /7.html, as the hit count below shows.
		String stream = url("/;stream.mp3");
		saveList(FOLDER, "stream", stream, "asset", "missing.wav");
		Screen screen = new Screen(device, Audio344113.class);
		// The status page gives the listener counts and the bitrate; the title Live Song follows
		// the url.
		sees(screen.contextItem(0, 6), "| Track info | " + stream + "  Live Song | Stream | Stream is online Listeners: 12 (9 unique)",
				"Bitrate: 128 kbps");
		// A page that is not a status line leaves only the title and OK.
		page = "<html><body>Not a status page</body></html>";
		sees(screen.contextItem(0, 6), "dialog: | Track info | " + stream + " | OK\n");
		sees(screen.contextItem(0, 6), "dialog: | Track info | " + stream + " | OK\n");
		// Over the three opens of the dialog, the status page was requested twice.
		assertEquals(2, (int) hits.get("/7.html"));
		// A missing asset shows only its title.
		sees(screen.contextItem(1, 6), "dialog: | Track info | missing.wav | OK\n");
	}

	@Test
	public void ringtoneFromTheContextMenuAndItsRefusals() throws IOException {
		// Both permissions and mounted storage are in place, so setting row 0 as the alarm sound
		// goes through.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		saveList(FOLDER, "asset", "song1.wav", "stream", url("/;stream.mp3"));
		// Group 3 on row 0 makes the asset the alarm sound, which the default URI check below
		// confirms.
		Screen screen = new Screen(device, Audio344113.class).contextItem(0, 3);
		assertEquals("no cache entry on an asset or a live stream", "[6, 1, 2, 3, 4] [6, 1, 2, 3, 4]",
				groups(screen.longPress(0)) + " " + groups(screen.longPress(1)));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// Group 2 on the live stream is refused with a toast.
		screen.contextItem(1, 2);
		assertEquals("A live stream cannot be set as notification sound", toast());
		// This menu is opened while the device can still make calls, so it keeps the ringtone
		// entry.
		ContextMenu opened = screen.longPress(0);
		shadowOf(screen.activity().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With phone type none, newly opened menus drop the ringtone entry and list four entries.
		assertEquals("no ringtone entry", 4, screen.longPress(0).size());
		// Choosing the kept entry from the older menu is refused once the pending work runs.
		screen.activity().onContextItemSelected(Screen.entry(opened, 1));
		device.settle();
		assertEquals("This device cannot make calls, so no ringtone can be set", toast());
		// Unmounted storage makes group 3 refuse as well.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		screen.contextItem(0, 3);
		assertEquals("Storage is not available, so no alarm sound can be set", toast());
	}

	@Test
	public void cacheEntriesDownloadPlayPauseStopRewindDeleteAndCancel() throws IOException {
		String song = url("/song.wav");
		String slow = url("/slow.wav");
		// Folder "" and type "file" make both rows remote files that go through AudioCacheService.
		saveList("", "file", song, "file", slow);
		Screen screen = new Screen(device, Audio344113.class);
		AudioCacheService cache = device.service(AudioCacheService.class);
		// Remote file rows add cache groups 11 to 19, except 15, to the five groups shared with
		// the other rows.
		assertEquals("[6, 1, 2, 3, 4, 11, 12, 13, 14, 16, 17, 18, 19]", groups(screen.longPress(0)));

		// Group 11 downloads row 0 and plays it.
		sees(screen.contextItem(0, 11), "[Pause] " + song);
		assertFalse("plays the downloaded copy", audio().isStreaming());
		// The cache item's path resolves to the downloaded file on disk.
		String file = cache.getCachePath(cache.getCacheItem(song).path);
		assertTrue(new File(file).exists());
		// Groups 16 and 17 on row 1, which is not playing, leave row 0 playing.
		screen.contextItem(1, 16).contextItem(1, 17);
		assertTrue("only the current row pauses or stops", audio().isPlaying());
		sees(screen.contextItem(0, 16), "[Play] " + song);
		assertTrue(audio().isPaused());
		// Both the saved position of 2000 ms and the drag to 2000 ms are undone by group 18.
		cache.setSavedPosition(song, 2000);
		screen.drag(2000).contextItem(0, 18);
		assertTrue("rewound", audio().getPosition() < 1000);
		assertEquals(0, cache.getCacheItem(song).position);
		screen.contextItem(0, 17);
		assertTrue(audio().isStopped());
		// Group 19 deletes the file and clears the saved flag; group 12 then downloads it again.
		screen.contextItem(0, 19);
		assertFalse(new File(file).exists());
		assertFalse(cache.getCacheItem(song).saved);
		screen.contextItem(0, 12);
		assertTrue(cache.getCacheItem(song).saved);
		assertTrue(new File(cache.getCachePath(cache.getCacheItem(song).path)).exists());
		sees(screen.contextItem(0, 11), "[Pause] " + song);

		IntentFilter downloading = new IntentFilter("com.example.momolandnewsong.AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cancels row 1 through group 13 while its slow download is still trickling.
				screen.activity().onContextItemSelected(Screen.entry(screen.longPress(1), 13));
			}
		}, downloading);
		// Group 12 starts the five-second slow download. The receiver's cancel ends it as
		// CANCELLED and unsaved.
		screen.contextItem(1, 12);
		assertEquals(CacheItem.ItemState.CANCELLED, cache.getCacheItem(slow).state);
		assertFalse(cache.getCacheItem(slow).saved);
	}

	@Test
	public void aRowPastTheEndAndAListNotYetLoadedShowTheirToasts() throws IOException {
		// Four remote rows, so index 3 is the last row.
		saveList("", "file", url("/1.wav"), "file", url("/2.wav"), "file", url("/3.wav"), "file", url("/4.wav"));
		// Built straight from Robolectric, this activity has no list loaded when next is clicked,
		// hence the toast.
		Robolectric.buildActivity(Audio344113.class).setup().get().findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", toast());
		// Lets that activity's pending work finish before the next screen opens.
		device.settle();

		Screen screen = new Screen(device, Audio344113.class);
		ContextMenu menu = screen.longPress(3);
		screen.option(R.id.refresh);
		// Selecting from the menu that was opened before the refresh ends in the toast.
		screen.activity().onContextItemSelected(Screen.entry(menu, 4));
		assertEquals("Could not get the selected track", toast());
	}
}
