/*
 * Checks Playlist's navigation and building without a service. threeTracks builds a playlist
 * straight from three file names with no titles, descriptions or types. advance and playPrevious
 * move the current index according to the repeat and playlist modes and return whether they moved,
 * and shuffle sets a play order that starts at the current track. The last test has
 * PlaylistExpander fetch a .pls file over HTTP from a local server and replace that entry with the
 * file's entries.
 */
package com.lormelin.momolandnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist threeTracks() {
		return new Playlist.PlaylistExpander("id", "folder")
				.setSources(new String[] { "a.wav", "b.wav", "c.wav" }, new String[0], new String[0], new String[0])
				.build();
	}

	@Test
	public void advancingFollowsTheRepeatMode() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(2);
		// At the last index with repeat OFF, the end of a track does not move on and the index
		// stays 2.
		assertFalse(playlist.advance(Playlist.AdvanceSource.END_OF_TRACK));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats on the end of a track, but a manual advance from the last index still
		// returns false.
		assertTrue(playlist.advance(Playlist.AdvanceSource.END_OF_TRACK));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.advance(Playlist.AdvanceSource.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: forward from 2 to 0, and back from 0 to 2.
		assertTrue(playlist.advance(Playlist.AdvanceSource.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.playPrevious());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With repeat OFF, going back from index 0 returns false and leaves the index unchanged.
		assertFalse(playlist.playPrevious());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(1);
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		// Shuffled at index 1: advancing until false visits three distinct indexes, walking back
		// until false returns to 1, and the shuffled playlist still matches an unshuffled one.
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		while (playlist.advance(Playlist.AdvanceSource.MANUAL)) {
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(3, played.size());
		while (playlist.playPrevious()) {
		}
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.matches(threeTracks()));
	}

	@Test
	public void aRemotePlsIsExpandedIntoItsEntries() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio/list.pls", exchange -> {
			// File1 is relative and titled, File2 is absolute with no title; File1 is expected to
			// resolve against the .pls folder, and the untitled entry takes the source title
			// "Radio" and the "stream" type, which makes it a live stream.
			byte[] body = "[playlist]\nFile1=live\nTitle1=Live Radio\nFile2=http://example.org/b\nNumberOfEntries=2\n"
					.getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/";
			Playlist playlist = new Playlist.PlaylistExpander("id", "folder")
					.setSources(new String[] { base + "list.pls" }, new String[] { "Radio" }, new String[0],
							new String[] { "stream" })
					.build();
			assertEquals(2, playlist.size());
			assertEquals(base + "live", playlist.getItem(0).url);
			assertEquals("Live Radio", playlist.getItem(0).title);
			assertEquals("Radio", playlist.getItem(1).title);
			assertTrue(playlist.getItem(1).source.isLiveStream());

			// The server has no context for this path and answers 404, so build is expected to
			// return null.
			assertNull(new Playlist.PlaylistExpander("id", "folder")
					.setSources(new String[] { base + "missing.pls" }, new String[0], new String[0], new String[0])
					.build());
		} finally {
			server.stop(0);
		}
	}
}
