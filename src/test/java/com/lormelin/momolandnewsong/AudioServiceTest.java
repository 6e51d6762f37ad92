/*
 * Drives the audio service with the intents a player screen sends, on Robolectric's shadow media
 * player, and checks the local broadcasts it answers with. setUp registers one receiver that turns
 * each broadcast into a short string: the action name without its prefix, followed by any known
 * extras. send clears that list, starts the service with an action and an optional track index,
 * then lets the host settle, so each assertion sees only what one request caused. The tests also
 * call the service object directly and expect both routes to reach the same player.
 */
package com.lormelin.momolandnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefixes shared with the service's extras and broadcast actions; the receiver strips
	 * BROADCAST from each action and looks up every extra under EXTRA.
	 */
	private static final String EXTRA = "com.lormelin.momolandnewsong.extra.";
	private static final String BROADCAST = "com.lormelin.momolandnewsong.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	/**
	 * Broadcasts heard since the last clear, each formatted like "STATE_CHANGED Playing".
	 */
	private final List<String> events = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// As a device's media engine knows the files: every source plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
				"TRACK_CHANGED", "ERROR" }) {
			filter.addAction(BROADCAST + name);
		}
		// An intent filter matches only when it holds every category the intent carries, so adding
		// the default one also lets broadcasts sent with it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getAction().substring(BROADCAST.length());
				// Extras are appended in this fixed order, whatever order the service put them in,
				// so a state broadcast carrying STATE=Playing always reads "STATE_CHANGED
				// Playing".
				for (String extra : new String[] { "STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE" }) {
					if (intent.hasExtra(EXTRA + extra)) {
						name += " " + intent.getExtras().get(EXTRA + extra);
					}
				}
				events.add(name);
			}
		}, filter);
		service = host.service(AudioService.class);
	}

	/**
	 * Two tracks from the resource arrays; the id "two" lets the last test ask for this playlist
	 * by id.
	 */
	private static Playlist twoAssets() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.storageKey = "Audio343940/playlist_819725_681005_343940";
		expander.id = "two";
		return expander.withResources(RuntimeEnvironment.getApplication(), R.array.Audio343940_track_files,
				R.array.Audio343940_track_titles, R.array.Audio343940_track_descriptions,
				R.array.Audio343940_track_types).build();
	}

	/**
	 * A trackIndex of -1 sends no track extra, so the service keeps its current track.
	 */
	private void send(String action, int trackIndex) {
		events.clear();
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		}
		app.startService(intent);
		host.settle();
	}

	@Test
	public void playsPausesSeeksAndMovesThroughTheList() {
		service.setPlaylist(twoAssets());
		send(service.getPlayAction(), 0);
		// Expected order: preparing, then the track change with its now-playing text, then playing
		// once the shadow player has prepared.
		assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED First Song, "
				+ "STATE_CHANGED Playing]", events.toString());
		// The duration comes from the media info provider set in setUp; the position is 0 because
		// no clock time has passed.
		assertEquals(2000, service.getDuration());
		assertEquals(0, service.getPosition());
		assertFalse(service.isStreaming());

		send(service.getPauseAction(), -1);
		assertEquals("[STATE_CHANGED Paused]", events.toString());
		send(service.getPlayAction(), -1);
		assertEquals("[STATE_CHANGED Playing]", events.toString());

		// seekTo is a direct call rather than an intent, so the list is cleared here instead of in
		// send.
		events.clear();
		service.seekTo(1000);
		host.settle();
		assertEquals("[POSITION_CHANGED 1000]", events.toString());
		assertEquals(1000, service.getPosition());

		send(service.getNextAction(), -1);
		assertEquals("Second Song", service.getTrackTitle());
		assertTrue(service.isPlaying());
		send(service.getPrevAction(), -1);
		assertEquals("First Song", service.getTrackTitle());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// After stop the service is expected to hold no track and to report position -1.
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
	}

	/**
	 * Advances the main looper by 2100 ms, 100 ms past the two-second length every source gets, so
	 * the shadow player completes the current track exactly once.
	 */
	private void playToTheEnd() {
		events.clear();
		ShadowLooper.idleMainLooper(Duration.ofMillis(2100).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		host.settle();
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist playlist = twoAssets();
		service.setPlaylist(playlist);
		// Starting at index 1, the last track, makes each end of track show the mode: ONE_TRACK
		// replays it, ALL_TRACKS wraps to index 0, and OFF moves on to index 1 and then stops.
		send(service.getPlayAction(), 1);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playToTheEnd();
		assertEquals("Second Song", service.getTrackTitle());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playToTheEnd();
		assertEquals("First Song", service.getTrackTitle());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playToTheEnd();
		assertEquals("Second Song", service.getTrackTitle());
		playToTheEnd();
		assertTrue(service.isStopped());
		// The stopped state is also expected on the playlist object the service was given.
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
	}

	@Test
	public void aSourceThatFailsIsReportedAndStops() {
		String url = "http://127.0.0.1:9/missing.mp3";
		// The shadow player throws this IOException when the URL is set as a source, so preparing
		// fails; the service should broadcast an error naming the track title and stop.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no route"));
		Playlist playlist = new Playlist.PlaylistExpander("broken", "")
				.setSources(new String[] { url }, new String[] { "Missing" }, new String[0], new String[] { "file" })
				.build();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		assertTrue(events.contains("ERROR Unable to play Missing"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayRequestForAnotherPlaylistLoadsItThenPlays() throws IOException {
		// The play intent carries a playlist id the service does not hold, the manager's action
		// prefix and a pending intent that loads the saved file; the service is expected to load
		// playlist "two" and play its index 1.
		new Playlist.PlaylistLoader(twoAssets()).save(app, "other.json");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "two")
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio343940_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio343940_PlaylistManager.createLoadIntent(app, "other.json"), 0));
		app.startService(play);
		host.settle();
		assertEquals("two", service.getPlaylist().id);
		assertEquals("Second Song", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}
}
