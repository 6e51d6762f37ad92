/*
 * Playback keeps one MediaPlayer per track. play() rebuilds the player, chooses the source and
 * prepares it asynchronously. onPrepared starts it, onCompletion advances the playlist and onError
 * reports a failure. Every state change goes through setState, which mirrors the state onto the
 * playlist and broadcasts it. A static instance lets playlist managers hand over reloaded
 * playlists, which are applied on the main thread. A PLAY request for another playlist sends that
 * playlist's load intent and waits for its PLAYLIST_LOADED broadcast.
 */
package com.lormelin.momolandnewsong;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed, driven by intents (play, pause, stop, previous,
 * next) and by calls from bound screens, and tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state after an
	 * error, and it is the only state with no player.
	 */
	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PREFIX = "com.lormelin.momolandnewsong.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	private static final String EXTRA_PREFIX = "com.lormelin.momolandnewsong.extra.";
	private static final String BROADCAST_PREFIX = "com.lormelin.momolandnewsong.broadcast.";

	/**
	 * The cache file the screens share; a track saved in it plays from its downloaded copy.
	 */
	private static final String SHARED_CACHE_FILE = "audio_cache.dat";

	/**
	 * The running service, for the playlist managers' static calls; null while none runs.
	 */
	private static AudioService instance;

	/**
	 * The track played when the service is handed a playlist while auto-play is on.
	 */
	public int startIndex;

	/**
	 * Read only in setPlaylist, so it must be set before the playlist is handed over.
	 */
	private boolean autoPlay;
	private Playlist playlist;
	/**
	 * Starts as Stopped; setState keeps playlist.playerState equal to it.
	 */
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	/**
	 * Replaced on every play. The callbacks compare against it to ignore late events from a
	 * released player.
	 */
	private MediaPlayer mediaPlayer;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Main-looper handler, so handOver's changes run on the thread that uses playlist and state.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * A PLAY request for a playlist this service does not hold waits here until that playlist's
	 * manager has loaded it.
	 */
	private String pendingPlaylistId;
	/**
	 * -1 while nothing is waiting.
	 */
	private int pendingTrackIndex = -1;
	private BroadcastReceiver playlistLoadedReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unregisterPlaylistLoadedReceiver();
		// Checked so that the destroy of an older service does not clear a newer one's instance.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing beyond returning.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlayIntent(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.playPrevious();
				playMovedCursor();
			}
		} else if (ACTION_NEXT.equals(action)) {
			// Plays only when advance reports a move.
			if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
				playMovedCursor();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A stopped player stays stopped and only tells the screens, which redraw the cursor.
	 */
	private void playMovedCursor() {
		// Paused and Preparing count as active here, so the new cursor track starts playing.
		if (state == PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	/**
	 * Without a TRACK_INDEX the current track plays, resuming it when it is paused. A request that
	 * names a playlist this service does not hold (another id, or another TITLE at that index)
	 * first has that playlist loaded.
	 */
	private void onPlayIntent(Intent intent) {
		int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
		// A load is needed when the id differs or when the title at that index does not match the
		// held copy. Example: the held list "p" has "A" at index 2, so a request for p, index 2,
		// title "B" triggers a load.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)
				|| title != null && (playlist.getItem(trackIndex) == null || !title.equals(playlist.getItem(trackIndex).title)))) {
			String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			// Without both a manager prefix and a load intent, the request is dropped.
			if (managerPrefix != null && loadIntent != null) {
				registerPlaylistLoadedReceiver(managerPrefix);
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent leaves nothing waiting.
					unregisterPlaylistLoadedReceiver();
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// -1 means the current track.
		if (trackIndex == -1) {
			trackIndex = playlist.getCurrentIndex();
		}
		// Resumes only the same URL; any other track starts fresh, even while paused.
		if (state == PlayerState.Paused && AudioItem.isSameTrack(currentItem, playlist.getItem(trackIndex))) {
			resume();
		} else {
			play(trackIndex);
		}
	}

	private void registerPlaylistLoadedReceiver(String managerPrefix) {
		// Only one wait at a time, so a newer PLAY request replaces the earlier one.
		unregisterPlaylistLoadedReceiver();
		playlistLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String id = intent.getStringExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.PLAYLIST_ID");
				// Plays only when the held playlist already has the awaited id, so handOver must
				// have installed it first; otherwise the receiver keeps waiting.
				if (id != null && id.equals(pendingPlaylistId) && playlist != null && id.equals(playlist.id)) {
					// Copied before unregistering, because that resets pendingTrackIndex to -1.
					int trackIndex = pendingTrackIndex;
					unregisterPlaylistLoadedReceiver();
					play(trackIndex);
				}
			}
		};
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		// The matching PLAYLIST_LOADED broadcast must carry CATEGORY_DEFAULT as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
	}

	private void unregisterPlaylistLoadedReceiver() {
		if (playlistLoadedReceiver != null) {
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
			playlistLoadedReceiver = null;
		}
		// Always cleared, even when no receiver was registered.
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
	}

	/**
	 * A manager has loaded a playlist: a running service takes it when it holds the same tracks
	 * (keeping the track it plays) or when a PLAY request waits for it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		handOver(loaded);
	}

	public static void onPlaylistExpanded(final Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist newPlaylist) {
		final AudioService service = instance;
		if (service == null || newPlaylist == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				boolean waitedFor = newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId);
				// A reload of the same tracks, or the playlist a PLAY request waits for, takes
				// over; any other playlist is ignored.
				if (waitedFor || newPlaylist.matches(service.playlist)) {
					if (service.currentItem != null) {
						// Moves the cursor to the URL of the track now loaded in the player;
						// indexOf's result is used as it is.
						int index = newPlaylist.indexOf(service.currentItem.url);
						newPlaylist.setCurrentIndex(index);
					}
					// The new playlist takes over the player's state, since setState has been
					// updating the old one.
					newPlaylist.playerState = service.state;
					service.playlist = newPlaylist;
				}
			}
		});
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
			if (autoPlay) {
				// startIndex must be set before this call.
				play(startIndex);
			}
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True while the current track plays from its URL rather than an asset or a cached copy.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * True once the current track is prepared, so it has a position and a duration.
	 */
	public boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	/**
	 * In milliseconds; -1 when there is no prepared track.
	 */
	public int getPosition() {
		// Guarded because the player does not exist while Stopped and is not yet prepared while
		// Preparing.
		return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			// Ignored while preparing or stopped; onSeekComplete broadcasts the position the seek
			// lands on.
			mediaPlayer.seekTo(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Prepares the track at the index: a saved copy from the shared cache, else the asset in the
	 * playlist's folder, else the track's URL.
	 */
	private void play(int trackIndex) {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			return;
		}
		// The cursor moves before the player is built, so it moves even when preparing fails.
		playlist.setCurrentIndex(trackIndex);
		// The old player is released first; any late callbacks it sends then fail the ==
		// mediaPlayer checks.
		releasePlayer();
		currentItem = item;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		try {
			String cachedPath = getCachedPath(item);
			// Reset for every track; only the URL branch sets it to true.
			streaming = false;
			if (cachedPath != null) {
				mediaPlayer.setDataSource(cachedPath);
			} else if (item.isLocal()) {
				String folder = playlist.folder;
				AssetFileDescriptor descriptor = getAssets().openFd(
						folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
				try {
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
							descriptor.getLength());
				} finally {
					// MediaPlayer leaves closing the descriptor to the caller; the finally block
					// also closes it when setDataSource throws.
					descriptor.close();
				}
			} else {
				streaming = true;
				mediaPlayer.setDataSource(item.url);
			}
			// Broadcast before prepareAsync, so screens see Preparing before onPrepared's Playing.
			setState(PlayerState.Preparing);
			broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
					.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private String getCachedPath(AudioItem item) {
		AudioCacheMap cacheMap = AudioCacheService.findCacheMap(SHARED_CACHE_FILE);
		// contains() is true only for a saved item.
		if (cacheMap != null && CacheSettings.isCacheEnabled() && cacheMap.contains(item.url)) {
			String path = cacheMap.getPath(item.url);
			// A saved entry whose file is gone falls back to the asset or the URL.
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void resume() {
		// Reached only from Paused, when a prepared player exists.
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	private void pause() {
		// A pause in any other state is ignored.
		if (state == PlayerState.Playing) {
			mediaPlayer.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void fail() {
		String title = currentItem != null ? currentItem.title : "";
		// Stopping first means screens get the Stopped state before the ERROR broadcast.
		stop();
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
				.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
				.putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		if (player == mediaPlayer) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * The end of a track moves on by repeat and shuffle mode; with no next track playing stops.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		if (player != mediaPlayer) {
			return;
		}
		// A false result means no next track, and the player is released.
		if (playlist != null && playlist.advance(Playlist.AdvanceSource.END_OF_TRACK)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (player == mediaPlayer) {
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer player) {
		if (player == mediaPlayer) {
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
					.putExtra(EXTRA_PREFIX + "SEEK_POSITION", player.getCurrentPosition()));
		}
	}
}
