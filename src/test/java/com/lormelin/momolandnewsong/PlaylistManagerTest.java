/*
 * Sends the same load, expand, save and cancel requests to each of three playlist manager services
 * and checks the local broadcasts and the status each leaves. Manager bundles what differs between
 * them: the action prefix built from the screen name, the service class, and static accessors for
 * the current playlist and its status. listen registers for a manager's broadcasts; request builds
 * an action intent naming the shared test file; run starts several intents before a single settle
 * and returns the last broadcast heard. Receivers from earlier loop passes stay registered, but
 * each manager's prefix differs, so their broadcasts do not mix.
 */
package com.lormelin.momolandnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every manager's extra keys share this one prefix, while their actions carry the manager's
	 * own prefix.
	 */
	private static final String EXTRA = "com.lormelin.momolandnewsong.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	private final List<Intent> received = new ArrayList<>();

	/** One manager as the app starts it: its action prefix, class, playlist setter and status. */
	private static class Manager {
		final String prefix;
		final Class<? extends Service> serviceClass;
		final Consumer<Playlist> setPlaylist;
		final Supplier<Playlist> getPlaylist;
		final Function<ContextWrapper, PlaylistStatus> status;

		Manager(String screen, Class<? extends Service> serviceClass, Consumer<Playlist> setPlaylist,
				Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status) {
			// For "Audio343940" this gives actions like
			// "com.lormelin.momolandnewsong.Audio343940.PlaylistManager.action.LOAD".
			this.prefix = "com.lormelin.momolandnewsong." + screen + ".PlaylistManager.";
			this.serviceClass = serviceClass;
			this.setPlaylist = setPlaylist;
			this.getPlaylist = getPlaylist;
			this.status = status;
		}
	}

	/**
	 * The third manager reports its status through readStatus; the field accepts either method as
	 * a function of a ContextWrapper.
	 */
	private static final Manager[] MANAGERS = {
			new Manager("Audio343940", Audio343940_PlaylistManager.class, Audio343940_PlaylistManager::setCurrentPlaylist,
					Audio343940_PlaylistManager::getCurrentPlaylist, Audio343940_PlaylistManager::getStatus),
			new Manager("Audio344113", Audio344113_PlaylistManager.class, Audio344113_PlaylistManager::setCurrentPlaylist,
					Audio344113_PlaylistManager::getCurrentPlaylist, Audio344113_PlaylistManager::getStatus),
			new Manager("Audio344058", Audio344058_PlaylistManager.class, Audio344058_PlaylistManager::setCurrentPlaylist,
					Audio344058_PlaylistManager::getCurrentPlaylist, Audio344058_PlaylistManager::readStatus) };

	private void listen(Manager manager) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(manager.prefix + "broadcast." + name);
		}
		// A filter must hold every category an intent carries, so this also admits broadcasts sent
		// with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/**
	 * Every request names FILE, so all managers read and write the same file in the app's private
	 * storage.
	 */
	private Intent request(Manager manager, String action) {
		return new Intent(manager.prefix + "action." + action, null, app, manager.serviceClass)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	/** Sends the requests, runs them, and returns the last broadcast. */
	private Intent run(Intent... requests) {
		received.clear();
		for (Intent intent : requests) {
			app.startService(intent);
		}
		host.settle();
		// Throws when the requests produced no broadcast at all.
		return received.get(received.size() - 1);
	}

	/**
	 * Sets a template playlist with id "test" as the manager's current one, then asks for it to be
	 * expanded from the Audio344113 arrays and saved; the expanded list keeps the template's
	 * storage key as its folder.
	 */
	private Intent expand(Manager manager) {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.storageKey = "Audio344113/playlist_819725_681005_344113";
		template.id = "test";
		manager.setPlaylist.accept(template.build());
		return request(manager, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio344113_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio344113_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio344113_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio344113_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void eachManagerLoadsExpandsSavesAndReportsStaleFiles() throws Exception {
		for (Manager manager : MANAGERS) {
			listen(manager);
			File file = app.getFileStreamPath(FILE);
			// Deleted so the first LOAD reports NOT_FOUND, including in later passes where a file
			// was left behind.
			file.delete();

			Intent answer = run(request(manager, "LOAD"));
			assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
			assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));

			// A running player that holds the same tracks takes the expanded list.
			AudioService player = host.service(AudioService.class);
			// Same arrays but no id; the manager is expected to hand its expanded object to this
			// player, which is why assertSame is used.
			Playlist.PlaylistExpander sameTracks = new Playlist.PlaylistExpander(app);
			sameTracks.storageKey = "Audio344113/playlist_819725_681005_344113";
			player.setPlaylist(sameTracks.withResources(app, R.array.Audio344113_track_files,
					R.array.Audio344113_track_titles, R.array.Audio344113_track_descriptions, R.array.Audio344113_track_types).build());
			// SAVE_AFTER_EXPANDING makes the save follow, so EXPANDED comes first and SAVED
			// second.
			run(expand(manager));
			assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
			assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
			Playlist expanded = manager.getPlaylist.get();
			assertEquals(3, expanded.size());
			assertEquals("Third Song", expanded.getItem(2).title);
			assertEquals("song3.wav", expanded.getItem(2).url);
			assertEquals("Audio344113/playlist_819725_681005_344113", expanded.folder);
			assertTrue(file.exists());
			assertSame(expanded, player.getPlaylist());

			// With no current playlist, LOAD must read the file rather than return the one in
			// memory.
			manager.setPlaylist.accept(null);
			answer = run(request(manager, "LOAD"));
			assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", answer.getAction());
			assertEquals("test", answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertTrue(expanded.matches(manager.getPlaylist.get()));
			assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));

			// Without a maximum age a file older than a day is stale.
			file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
			answer = run(request(manager, "LOAD"));
			assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
			assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
			// A maximum age of 0 switches the age check off, so the same two-day-old file loads.
			answer = run(request(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
			assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", answer.getAction());

			manager.setPlaylist.accept(null);
			// SAVE with no current playlist is expected to fail with an ERROR broadcast and
			// ERROR_SAVING status.
			answer = run(request(manager, "SAVE"));
			assertEquals(manager.prefix + "broadcast.ERROR", answer.getAction());
			assertEquals(PlaylistStatus.ERROR_SAVING, manager.status.apply(app));

			// A queued request after a cancel reports itself cancelled.
			answer = run(request(manager, "CANCEL"), request(manager, "LOAD"));
			assertEquals("CANCELLED_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));
			// For expand the cancelled status is read from the first broadcast rather than the
			// last one run returns.
			run(request(manager, "CANCEL"), expand(manager));
			assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void aFileThatIsNotAPlaylistIsALoadingError() throws Exception {
		Manager manager = MANAGERS[0];
		listen(manager);
		// The content is not JSON, and the zero maximum age rules out staleness, so the load can
		// fail only in parsing; the broadcast is expected to name the file.
		FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE));
		out.write("not json".getBytes());
		out.close();
		Intent answer = run(request(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
		assertFalse(manager.status.apply(app) == PlaylistStatus.FRESH);
		assertNotNull(answer.getStringExtra(EXTRA + "FILENAME"));
	}
}
