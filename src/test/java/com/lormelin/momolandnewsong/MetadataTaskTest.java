/*
 * Tests the two metadata tasks. StreamMetadataTask fetches a stream server's status page over HTTP
 * and parses it into a ResultData, while AssetMetadataTask reads tags from an asset file
 * descriptor into a TrackInfo. The test class is the listener for both and records every callback
 * in arrival order, so each test compares the whole sequence. A local HttpServer on a free port
 * answers the way a stream server does, returning the status and page set just before each fetch.
 */
package com.lormelin.momolandnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest implements StreamMetadataTask.DownloadListener, TrackInfoCallback {

	private static final String TRACK = "Audio343940/playlist_819725_681005_343940/track1.wav";

	private final AndroidHost host = new AndroidHost();
	/**
	 * Callbacks in arrival order: ResultData, TrackInfo, or "text code" strings from onError.
	 */
	private final List<Object> heard = new ArrayList<>();
	private HttpServer server;
	private String streamUrl;
	/**
	 * volatile because the server handler reads these on its own thread while fetch writes them on
	 * the test thread.
	 */
	private volatile int status;
	private volatile String page;

	@Override
	public void onDownloaded(ResultData data) {
		heard.add(data);
	}

	@Override
	public void onError(String text, int code) {
		heard.add(text + " " + code);
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		heard.add(trackInfo);
	}

	/**
	 * Like a stream server, it gives the status page only to a browser and the stream to others.
	 */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build streamUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Only a User-Agent starting with "Mozilla/" gets the page, so the first test passing
			// shows that the task sends such a header.
			boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/");
			byte[] body = (browser ? page : "ICY 200 OK").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The stream URL ends in "/;stream.mp3" while the page lives at "/7.html", so the task has
		// to derive the page path itself; any other path gets the server's 404.
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void fetch(int status, String page) {
		this.status = status;
		this.page = page;
		// settle lets the task's background work and its callback finish before the caller
		// asserts.
		new StreamMetadataTask(this).execute(streamUrl);
		host.settle();
	}

	@Test
	public void statusPageGivesListenersBitrateAndTitle() {
		// Fields are current listeners, status, peak, max, unique and bitrate, then the title; the
		// title holds a comma and an entity, and the whole remainder is expected with &amp;
		// decoded.
		fetch(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "12,1,30,100,9,128,Simon &amp; Friends - Live, Again</body></html>");
		ResultData data = (ResultData) heard.get(0);
		assertEquals(1, heard.size());
		assertEquals("Simon & Friends - Live, Again", data.getSongTitle());
		assertEquals(12, data.currentListeners);
		assertEquals(1, data.status);
		assertEquals(30, data.peakListeners);
		assertEquals(100, data.maxListeners);
		assertEquals(9, data.uniqueListeners);
		assertEquals(128, data.bitrate);
	}

	@Test
	public void badPageReportsTheStreamUrlThenTheEmptyResult() {
		// Each failure should report the stream URL with a code, then an empty result: -1 for a
		// 200 page without the fields, -3 for a 404, -2 once the server is stopped and connecting
		// fails.
		fetch(200, "<html><body>Stream not found</body></html>");
		fetch(404, "Not Found");
		server.stop(0);
		new StreamMetadataTask(this).execute(streamUrl);
		host.settle();
		assertEquals(List.of(streamUrl + " -1", ResultData.empty(), streamUrl + " -3", ResultData.empty(),
				streamUrl + " -2", ResultData.empty()), heard);
	}

	@Test
	public void cancelledTaskCallsNothing() {
		status = 200;
		page = "1,1,1,1,1,128,Song";
		// Cancelled before settle runs it, so neither listener method may be called.
		new StreamMetadataTask(this).execute(streamUrl).cancel(true);
		host.settle();
		assertEquals(List.of(), heard);
	}

	private static AssetFileDescriptor openTrack() throws IOException {
		return RuntimeEnvironment.getApplication().getAssets().openFd(TRACK);
	}

	@Test
	public void assetTaskReadsTheTagsAndClosesTheDescriptor() throws IOException {
		AssetFileDescriptor tagged = openTrack();
		// The shadow retriever keys tags by file, offset and length; the second, freshly opened
		// descriptor has none, so its TrackInfo fields are null.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
				tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Momo");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		new AssetMetadataTask(this).execute(tagged);
		host.settle();
		new AssetMetadataTask(this).execute(openTrack());
		host.settle();
		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals(List.of("Momo", "First", "2016"), List.of(info.artist, info.album, info.year));
		// The task is expected to close the descriptor it was given.
		assertFalse(tagged.getFileDescriptor().valid());
		TrackInfo untagged = (TrackInfo) heard.get(1);
		assertNull(untagged.artist);
		assertNull(untagged.album);
		assertNull(untagged.year);
	}
}
