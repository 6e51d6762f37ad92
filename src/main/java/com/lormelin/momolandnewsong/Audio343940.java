/*
 * Drives a screen that lists audio tracks and controls their playback, binding in onStart to a
 * playback service and to a cache service and dropping both bindings in onStop. The track list is
 * built in one of two ways: directly from resource arrays, or through a playlist manager service.
 * That service loads, expands and saves the list and reports back by local broadcast, and the
 * reply makes the activity swap in the new list, hand it to the playback service and start a
 * background cache sync. Playback state also arrives by local broadcast and moves the seek bar,
 * the time labels, the title, the play and pause buttons and a blinking time label while paused. A
 * long press on a row opens per-track actions: track info, fetched by background tasks that call
 * back through small nested classes; setting a ringtone, notification or alarm sound after
 * permission checks; sharing; and cache download control.
 */
package com.lormelin.momolandnewsong;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * onClick serves the transport buttons and the shuffle and repeat indicators; the two TrackAdapter
 * interfaces deliver row taps and row context menus from the list adapter, always as a track index
 * into the current playlist.
 */
public class Audio343940 extends AndromoActivity
	implements View.OnClickListener,
		TrackAdapter.TrackClickListener, TrackAdapter.TrackContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			Audio343940.isDebugEnabled();
		}
	}

	/**
	 * Receives the playback service's broadcasts, registered in onStart and unregistered in
	 * onStop, and updates the controls only while the service holds a playlist that matches this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action=intent.getAction();
			// Every action is dropped when the service is unbound, or when it plays another list,
			// so playback started from a different list never moves this screen's seek bar or
			// title.
			if (!Audio343940.this.isServicePlayingPlaylist()) {
				return;
			} else if ("com.lormelin.momolandnewsong.broadcast.STATE_CHANGED".equals(action)) {
				// PlayerState.valueOf throws on a null or unknown state name, so the service must
				// always send this extra with one of the enum's names.
				String state=intent.getStringExtra("com.lormelin.momolandnewsong.extra.STATE");
				intent.getIntExtra("com.lormelin.momolandnewsong.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state)) {
				// Playing runs the full refresh (seek bar range, title, position, one-second
				// updater), then shows the pause button and ends any blinking left over from a
				// pause.
				case Playing:
					Audio343940.isRefreshTraceEnabled();
					Audio343940.this.refreshPlaybackUi();
					Audio343940.this.updatePlayPauseButtons(true);
					Audio343940.this.stopBlinking();
					break;
				// Paused shows the play button and starts the blinker, which toggles the
				// current-time label until playback resumes or stops.
				case Paused:
					Audio343940.this.updatePlayPauseButtons(false);
					if (Audio343940.this.pulseHandler != null) {
						Audio343940.this.pulseHandler.start();
						break;
					} else {
						break;
					} 
				// While preparing, the title comes from the service and the pause button is
				// already shown, so the user can cancel before audio starts; position and label
				// restart at zero.
				case Preparing:
					if (Audio343940.this.audioService != null)
						Audio343940.this.setTrackTitle(Audio343940.this.audioService.getTrackTitle()); 
					Audio343940.this.updatePlayPauseButtons(true);
					Audio343940.this.stopBlinking();
					if (Audio343940.this.seekBar != null)
						Audio343940.this.seekBar.setProgress(0); 
					Audio343940.this.setCurrentTime("0:00");
					break;
				// onStop clears the cached seek bar reference, so it may have to be looked up
				// again here. The title is blanked unless it already shows the no-track text, so a
				// stop never replaces that placeholder with an empty string.
				case Stopped:
					if (Audio343940.this.seekBar == null)
						Audio343940.this.seekBar = Audio343940.this.findViewById(R.id.seekbar); 
					if (Audio343940.this.seekBar != null)
						Audio343940.this.seekBar.setProgress(0); 
					Audio343940.this.setCurrentTime("0:00");
					Audio343940.this.updatePlayPauseButtons(false);
					Audio343940.this.stopBlinking();
					if (Audio343940.this.statusText != null && !Audio343940.this.statusText.equals(Audio343940.this.getString(com.lormelin.momolandnewsong.R.string.no_track)))
						Audio343940.this.setTrackTitle(""); 
					break;
				default:
					break;
				} 
				// Rows show per-track playback state, so the whole list is redrawn after each
				// state change.
				RecyclerView.Adapter adapter=Audio343940.this.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged(); 
			} else {
				// The position extra defaults to 0 and is in the same unit TimeFormat formats; the
				// label and the bar always move together.
				if ("com.lormelin.momolandnewsong.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio343940.this.seekBar != null) {
						int progress=intent.getIntExtra("com.lormelin.momolandnewsong.extra.SEEK_POSITION", 0);
						Audio343940.this.seekBar.setProgress(progress);
						Audio343940.this.setCurrentTime(TimeFormat.format(progress));
						return;
					} 
					Audio343940.isPlaybackDebugEnabled();
					return;
				} 
				// An empty or missing text becomes the no-track string. Non-empty text is still
				// blanked when the service is stopped and the title shows something other than
				// that string, so a stopped player does not keep announcing a track.
				if ("com.lormelin.momolandnewsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					Audio343940.isNowPlayingTraceEnabled();
					String nowPlaying=intent.getStringExtra("com.lormelin.momolandnewsong.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = Audio343940.this.getString(com.lormelin.momolandnewsong.R.string.no_track);
					} else if (Audio343940.this.audioService != null && Audio343940.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio343940.this.statusText != null && !Audio343940.this.statusText.equals(Audio343940.this.getString(com.lormelin.momolandnewsong.R.string.no_track))) {
						nowPlaying = "";
					} 
					Audio343940.this.setTrackTitle(nowPlaying);
					return;
				} 
				// Of the two actions tested here, only ERROR enters the body; a null message
				// leaves the current title in place.
				if (!"com.lormelin.momolandnewsong.broadcast.TRACK_CHANGED".equals(action) && "com.lormelin.momolandnewsong.broadcast.ERROR".equals(action)) {
					String error=intent.getStringExtra("com.lormelin.momolandnewsong.extra.ERROR_MESSAGE");
					if (error != null)
						Audio343940.this.setTrackTitle(error); 
				} 
			} 
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist item with what is on disk and what
	 * the player is doing, on a background thread. The activity field must be set before execute,
	 * as syncCache does. The result is a Boolean telling onPostExecute whether any record changed
	 * and the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio343940 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist=activity.playlist;
			boolean isNeedRefresh=false;
			// With no playlist or no bound cache service nothing is checked and the result is
			// false.
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled=CacheSettings.isCacheEnabled();
				boolean cacheQueueEnabled=CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, the current item is an empty
					// placeholder, so no row of this list is treated as the playing track.
					boolean bIsPlayingList=activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem=(bIsPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int iListCount=activity.playlist.size();
					// isCancelled is checked before every item, so a sync replaced by syncCache or
					// cancelled in onStop stops at the next item and leaves the rest untouched.
					for (int iIndex=0; iIndex < iListCount && !isCancelled(); iIndex++) {
						AudioItem itemFrom=activity.playlist.getItem(iIndex);
						if (itemFrom != null) {
							String fromUrl=itemFrom.url;
							boolean bIsSameTrack = itemFrom.isSameTrack(audioItem);
							if (activity.audioCacheService.isTracked(fromUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
								// A record marked saved whose file is gone, or whose cache is
								// switched off, loses its saved flag.
								if (cacheItem.saved) {
									if (!(cacheEnabled && Audio343940.isCachedFileAvailable(activity, cacheItem.path))) {
										activity.audioCacheService.setItemSaved(fromUrl, false);
										isNeedRefresh = true;
									} 
								} else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
									if (cacheEnabled && Audio343940.isCachedFileAvailable(activity, cacheItem.path)) {
										activity.audioCacheService.setItemSaved(fromUrl, true);
									} else {
										activity.audioCacheService.setItemState(fromUrl, CacheItem.ItemState.NONE);
									} 
									isNeedRefresh = true;
								}
								CacheItem.ItemState cacheState=cacheItem.state;
								// Queued items are handed to the downloader again only when
								// queueing is on and the item is cacheable and not a live stream.
								// A record still marked PLAYING or STREAMING for a track that is
								// not this list's current one is reset to STOPPED.
								if (cacheQueueEnabled && cacheState == CacheItem.ItemState.QUEUED) {
									if (itemFrom.isCacheable() && !itemFrom.source.isLiveStream())
										activity.audioCacheService.download(itemFrom.url); 
								} else if ((cacheState == CacheItem.ItemState.PLAYING || cacheState == CacheItem.ItemState.STREAMING) && (!bIsPlayingList || !bIsSameTrack)) {
									activity.audioCacheService.setItemState(fromUrl, CacheItem.ItemState.STOPPED);
									isNeedRefresh = true;
								}
							}
							// The current track of the list being played gets its state from the
							// player: STREAMING or PLAYING while it plays, PAUSED while paused. In
							// any other player state continue skips it without flagging a refresh.
							if (bIsPlayingList && bIsSameTrack){
								CacheItem.ItemState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.ItemState.STREAMING;
									} else {
										newState = CacheItem.ItemState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.ItemState.PAUSED;
								}
								activity.audioCacheService.setItemState(fromUrl, newState);
								isNeedRefresh = true;
							}
						}
					}
				} else {
					// Without the playback service only the saved and downloaded flags are
					// reconciled; play states are left alone.
					int iListCount=activity.playlist.size();
					for (int iIndex=0; iIndex < iListCount && !isCancelled(); iIndex++) {
						AudioItem itemFrom = activity.playlist.getItem(iIndex);
						if (itemFrom != null) {
							String fromUrl = itemFrom.url;
							if (activity.audioCacheService.isTracked(fromUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
								if (cacheItem.saved) {
									// A consistent saved record is skipped without flagging a
									// refresh.
									if (cacheEnabled && Audio343940.isCachedFileAvailable(activity, cacheItem.path))
										continue;
									activity.audioCacheService.setItemSaved(fromUrl,false);
								} else {
									if (cacheItem.state != CacheItem.ItemState.DOWNLOADED)
										continue;
									if (cacheEnabled && Audio343940.isCachedFileAvailable(activity, cacheItem.path)) {
										activity.audioCacheService.setItemSaved(fromUrl, true);
									} else {
										activity.audioCacheService.setItemState(fromUrl, CacheItem.ItemState.NONE);
									}
								}
								// Reached only after one of the two flag changes above.
								isNeedRefresh = true;
							}
						}
					}
				}
			}
			return isNeedRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// doInBackground always returns a Boolean, so this cast and unboxing cannot fail.
			Boolean bool=(Boolean)o;
			// The redraw is skipped when the task was cancelled or the list view is gone.
			if (!isCancelled() && bool.booleanValue() && this.activity.playlistView != null) {
				RecyclerView.Adapter adapter=this.activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged(); 
			} 
		}
	}

	/**
	 * Receives the playlist manager's replies: a loaded or expanded list to adopt, a missing saved
	 * list that must be expanded, or an error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService stays true only when the service is bound and holds no playlist or
				// a matching one. That keeps a list started from another screen playing, and it
				// also means audioService is non-null wherever updateService is used below.
				if (Audio343940.this.audioService == null
						|| Audio343940.this.audioService.getPlaylist() != null && !Audio343940.this.audioService.getPlaylist().matches(Audio343940.this.playlist)) {
					updateService = false;
				}
				// The modes come from preferences before the swap and are written onto the
				// incoming list, so the user's current shuffle and repeat choice wins over
				// whatever was stored in the file.
				Playlist.RepeatMode repeatMode = Audio343940.this.getRepeatMode();
				Playlist.PlaylistMode shuffleMode = Audio343940.this.getShuffleMode();
				Playlist nextPlaylist = Audio343940_PlaylistManager.getCurrentPlaylist();
				if (nextPlaylist != null) {
					Audio343940.this.playlist = nextPlaylist;
					Audio343940.this.playlist.repeatMode = repeatMode;
					Audio343940.this.playlist.playlistMode = shuffleMode;
					// The service gets the new list first, keeping its current track, then the
					// rows, the cache records and the indicators follow.
					Audio343940.this.syncServicePlaylist(Audio343940.this.playlist);
					Audio343940.this.refreshPlaylistView();
					Audio343940.this.syncCache();
					Audio343940.this.updateShuffleIndicator(Audio343940.this.getShuffleMode());
					Audio343940.this.updateRepeatIndicator(Audio343940.this.getRepeatMode());
					// A track-info request restored from saved state waits for the playlist,
					// because local items need its folder; it starts now unless a fetch is already
					// running.
					if (Audio343940.this.pendingTrackInfoItem != null && Audio343940.this.trackInfoTask == null)
						Audio343940.this.showDialog(GETTING_TRACK_INFO);
					// A freshly loaded list is written back through the manager.
					Audio343940.this.savePlaylist();
					if (updateService) {
						Audio343940.this.audioService.setPlaylist(Audio343940.this.playlist);
						Audio343940.this.audioService.startIndex = 0;
					}
					Audio343940.isRefreshTraceEnabled();
					Audio343940.this.refreshPlaybackUi();
					Audio343940.isPlaybackDebugEnabled();
					// After the swap a paused service on this list restarts the blinking time
					// label, as onServiceConnected does.
					if (Audio343940.this.audioService != null && Audio343940.this.isServicePlayingPlaylist()
							&& Audio343940.this.audioService.getState() == AudioService.PlayerState.Paused) {
						if (Audio343940.this.pulseHandler != null)
							Audio343940.this.pulseHandler.start();
					}
					Audio343940.isDebugEnabled();
				}
				return;
			}
			// No saved list could be used, so the list is rebuilt from the resource arrays; its
			// reply comes back as PLAYLIST_EXPANDED.
			if ("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio343940.this.expandPlaylist();
				return;
			}
			// Same adoption as for a loaded list, without the save, because expandPlaylist asks
			// the manager to save after expanding. The spinner stops even when no list arrived.
			if ("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio343940.this.audioService == null
						|| Audio343940.this.audioService.getPlaylist() != null && !Audio343940.this.audioService.getPlaylist().matches(Audio343940.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio343940.this.getRepeatMode();
				Playlist.PlaylistMode shuffleMode = Audio343940.this.getShuffleMode();
				Playlist nextPlaylist = Audio343940_PlaylistManager.getCurrentPlaylist();
				if (nextPlaylist != null) {
					Audio343940.this.playlist = nextPlaylist;
					Audio343940.this.playlist.repeatMode = repeatMode;
					Audio343940.this.playlist.playlistMode = shuffleMode;
					Audio343940.this.syncServicePlaylist(Audio343940.this.playlist);
					Audio343940.this.refreshPlaylistView();
					Audio343940.this.syncCache();
					Audio343940.this.updateShuffleIndicator(Audio343940.this.getShuffleMode());
					Audio343940.this.updateRepeatIndicator(Audio343940.this.getRepeatMode());
					if (Audio343940.this.pendingTrackInfoItem != null && Audio343940.this.trackInfoTask == null)
						Audio343940.this.showDialog(GETTING_TRACK_INFO);
					if (updateService) {
						Audio343940.this.audioService.setPlaylist(Audio343940.this.playlist);
						Audio343940.this.audioService.startIndex = 0;
					}
					Audio343940.isDebugEnabled();
				}
				Audio343940.this.stopRefreshAnimation();
				return;
			}
			// Only ERROR enters this block. The status extra goes through PlaylistStatus.valueOf,
			// which throws on an unknown name; only an expansion error changes the screen, by
			// stopping the spinner.
			if (!"com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.ERROR".equals(action)) {
				String cbStatusText = intent.getStringExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.STATUS");
				if (cbStatusText != null) {
					switch (PlaylistStatus.valueOf(cbStatusText)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio343940.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String cbAction = intent.getAction();
			if (!"com.lormelin.momolandnewsong.SetRingtoneService.RINGTONE_SET".equals(cbAction)) {
				"com.lormelin.momolandnewsong.SetRingtoneService.ERROR".equals(cbAction);
			}
		}
	}

	private static boolean defaultFlag = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private boolean configChanging;
	/**
	 * Null until the binding connects and again after onDestroy; every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Handles the playback binding: takes the service from the binder, refreshes the controls,
	 * reconciles the two playlists and then plays any track requested at launch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's reference may yield null, which is why each later step checks
			// audioService again.
			Audio343940.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio343940.this.serviceBound = true;
			Audio343940.this.refreshPlaybackUi();
			Audio343940.isPlaybackDebugEnabled();
			if (Audio343940.this.audioService != null && Audio343940.this.isServicePlayingPlaylist() && Audio343940.this.audioService.getState() == AudioService.PlayerState.Paused && Audio343940.this.pulseHandler != null)
				Audio343940.this.pulseHandler.start(); 
			// If the service holds a non-empty matching list, the activity adopts the service's
			// own instance, so index and state changes are seen by both. If the service has no
			// list or an empty one, it receives this one. A different non-empty list is left
			// alone.
			if (Audio343940.this.playlist != null && Audio343940.this.audioService != null) {
				Playlist servicePlaylist = Audio343940.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio343940.this.playlist.matches(servicePlaylist)) {
						Audio343940.this.playlist = servicePlaylist;
						Audio343940.this.audioService.startIndex = 0;
						Audio343940.this.audioService.setAutoPlay(Audio343940.isDebugEnabled());
						Audio343940.isDebugEnabled();
						TrackAdapter trackAdapter = (TrackAdapter)Audio343940.this.playlistView.getAdapter();
						if (trackAdapter != null)
							trackAdapter.setPlaylist(servicePlaylist); 
					}
				} else {
					Audio343940.this.audioService.setPlaylist(Audio343940.this.playlist);
					Audio343940.this.audioService.startIndex = 0;
					Audio343940.this.audioService.setAutoPlay(Audio343940.isDebugEnabled());
				} 
				Audio343940.isDebugEnabled();
				// A track index from the launching intent wins over playFirstTrack; both are
				// cleared so the request runs once.
				if (Audio343940.this.autoPlayTrack >= 0) {
					Audio343940.this.playTrack(Audio343940.this.autoPlayTrack);
					Audio343940.this.autoPlayTrack = -1;
					Audio343940.this.playFirstTrack = false;
				} else if (Audio343940.this.playFirstTrack) {
					Audio343940.this.playTrack(0);
					Audio343940.this.playFirstTrack = false;
				} 
			} 
			Audio343940.this.updateShuffleIndicator(Audio343940.this.getShuffleMode());
			Audio343940.this.updateRepeatIndicator(Audio343940.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference is kept until onDestroy.
			Audio343940.this.serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	
	/**
	 * Handles the cache binding: points the service at the shared cache file, merges this
	 * activity's separate cache file into it, then syncs the rows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Audio343940.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio343940.this.cacheBound = true;
			// The shared file must be selected before the merge so the entries taken from the
			// per-activity file land in it.
			Audio343940.this.audioCacheService.selectCache("audio_cache.dat");
			Audio343940.this.audioCacheService.mergeAndDelete("Audio343940_cache.dat");
			Audio343940.this.syncCache();
			Audio343940.isDebugEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio343940.this.cacheBound = false;
			Audio343940.this.cacheListener = null;
			Audio343940.isDebugEnabled();
		}
	};
	private AudioCacheListener cacheListener;
	private boolean cacheBound;
	/**
	 * -1 until onCreate resolves the app name resource; used for the fallback share text.
	 */
	private int appNameRes = -1;
	/**
	 * Track to play once the playlist and service are ready, from the "AutoPlayTrack" intent
	 * extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstTrack;
	/**
	 * Item whose info is being fetched. It is saved in the state bundle so the fetch restarts
	 * after recreation, and cleared when the result is shown or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while the track info dialog should be on screen; saved and restored, and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reset to 0 whenever
	 * new info is filled in.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Running metadata fetch, null when none; a non-null value keeps the playlist receiver from
	 * starting a second fetch.
	 */
	MetadataTask trackInfoTask;
	/**
	 * The track* fields hold the text shown in the info dialog and are saved with the instance
	 * state, so a restored dialog shows the same content.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * URL of the last stream whose status page could not be read; volatile because it is written
	 * from a metadata callback and read by isNewBadHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle, even when no view was found; several checks compare it
	 * with the no-track string before overwriting it.
	 */
	private String statusText;
	private int themeColor;
	/**
	 * Permission flow state: the action code (1 ringtone, 2 notification, 3 alarm) and the track
	 * it is for. Both are -1 when no request is pending and are always reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView playlistView;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	/**
	 * Replaced by applyToolbarTheme once the theme or the toolbar swatch gives a color;
	 * inactiveColor is derived from it there.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * bindRequested is set as soon as bindService is called, before the connection arrives, so
	 * onStart and playTrack never bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These feature flags decide which context menu entries are added and which selections are
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * True when the track list goes through the playlist manager (load, expand, save) rather than
	 * being built directly; restored from state so a recreated activity keeps the same path.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;
	/**
	 * At most one sync runs; syncCache cancels the previous one before starting another.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Group ids of the context menu; onContextItemSelected switches on the group id, while the
	 * item id carries the track index.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARING = 4;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int SHOW_TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int ACTIVITY_REQUEST_SETTINGS = 50;
	/**
	 * Flipped on each blink tick; stopBlinking does not reset it, but it forces the label visible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * metadata callbacks run on that thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Each tick shows or hides the current-time label by turns. It is started when playback pauses
	 * on this list, and stopBlinking stops it and leaves the label visible.
	 */
	private Blinker pulseHandler = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (Audio343940.this.currentTimeView != null) {
				if (Audio343940.this.blinkVisible) {
					Audio343940.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio343940.this.currentTimeView.setVisibility(View.INVISIBLE);
				} 
				Audio343940.this.blinkVisible = !Audio343940.this.blinkVisible;
			} 
		}
	});
	private int displayRotation = -1;
	/**
	 * Polls the service once per second while it plays. The self-repost is skipped when playback
	 * stopped or the seek bar was dropped in onStop, which ends the loop. A position of -1 means
	 * none yet and shows 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio343940.this.audioService != null) {
				if (Audio343940.this.seekBar != null) {
					int pos = Audio343940.this.audioService.getPosition();
					if (pos != -1) {
						Audio343940.this.seekBar.setProgress(pos);
						Audio343940.this.setCurrentTime(TimeFormat.format(pos));
					} else {
						Audio343940.this.seekBar.setProgress(pos);
						Audio343940.this.setCurrentTime("0:00");
					} 
					if (Audio343940.this.audioService.isPlaying())
						Audio343940.this.seekBar.postDelayed(Audio343940.this.seekBarUpdater, 1000L); 
					return;
				}
				Audio343940.isPlaybackDebugEnabled();
			} 
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(com.lormelin.momolandnewsong.R.array.activity_000_classes);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isPlaybackDebugEnabled() {
		return false;
	}

	private static boolean isDebugEnabled() {
		return false;
	}

	private static boolean isRefreshTraceEnabled() {
		return true;
	}

	private static boolean isNowPlayingTraceEnabled() {
		return true;
	}

	/**
	 * Static with the activity passed in so the background cache sync can call it. It is false
	 * when the cache service is unbound or the path is null or empty; otherwise it checks that the
	 * file the cache service maps the path to exists.
	 */
	static boolean isCachedFileAvailable(Audio343940 audio, String path) {
		return audio.audioCacheService != null && path != null && path.length() > 0 && new File(audio.audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the URL for linkable
	 * items and wraps the result in the listening_to format. With title "Song", artist "A", no
	 * album and year "2019" the details become "Song (A, 2019)"; with only album "B" they become
	 * "Song (B)". Without a title only the URL, if any, is used.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							details = details + year;
					} else {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				// Linked items get the URL after a space, for example "Song (A, 2019) " followed
				// by the item's URL.
				text = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0)
					text = item.url;
			}
		}
		return getString(com.lormelin.momolandnewsong.R.string.listening_to, text);
	}

	/**
	 * Second step of setting a sound: makes sure external storage can be written, then sets it.
	 * The action code doubles as the permission request code, so onRequestPermissionsResult can
	 * tell which sound type to set.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, the app's own dialog comes first and the
			// system request only follows its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(com.lormelin.momolandnewsong.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The same listener serves both buttons; any button other than OK drops
						// the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio343940.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio343940.this.pendingRequestCode);
								return;
							default:
								Audio343940.this.pendingRequestCode = -1;
								Audio343940.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio343940.this.pendingRequestCode = -1;
						Audio343940.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No explanation needed: ask directly; the answer arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Permission already held: the sound was set synchronously, so nothing stays pending.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * maxAge is in milliseconds and is handed to the playlist manager. DateUtils.DAY_IN_MILLIS is
	 * one day. A value of 0 is passed when track info is being restored.
	 */
	private void loadPlaylist(long maxAge) {
		// Asks the manager to read the saved list from its JSON file; it replies with
		// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is missing or older than
		// maxAge.
		Intent intent = new Intent("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.action.LOAD", null, this,
				Audio343940_PlaylistManager.class);
		intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME", "Audio343940_playlist.json");
		intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. The title gets the current song after a blank
	 * line, for example "Radio", blank line, "Song X"; status, listener counts and bitrate form
	 * one text block, one per line. Artist, album and year are emptied so their sections hide.
	 */
	private void fillStreamTrackInfo(AudioItem item, ResultData info) {
		String shoutcast;
		// ResultData.empty() is compared by reference, so the shared empty result and a null both
		// mean no status data.
		if (info != null && info != ResultData.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? com.lormelin.momolandnewsong.R.string.metadata_status_online
							: com.lormelin.momolandnewsong.R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(com.lormelin.momolandnewsong.R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(com.lormelin.momolandnewsong.R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(com.lormelin.momolandnewsong.R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(com.lormelin.momolandnewsong.R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			this.trackTitle = item.title;
			shoutcast = "";
		}
		this.trackShoutcast = shoutcast;
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.description;
	}

	/**
	 * Called from the stream metadata callback; the task fields are cleared at once and the dialog
	 * work is posted to the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final ResultData info) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog goes first, then the fields are filled and the scroll
					// reset, and the info dialog is shown last so onPrepareDialog reads the new
					// values.
					Audio343940.this.removeDialog(GETTING_TRACK_INFO);
					Audio343940.this.fillStreamTrackInfo(item, info);
					Audio343940.this.trackInfoScrollY = 0;
					Audio343940.this.showingTrackInfo = true;
					Audio343940.this.showDialog(SHOW_TRACK_INFO);
					Audio343940.this.isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Colors the shuffle button: sequential restores the normal icon in the inactive color,
	 * shuffle keeps the icon and uses the active color, and any other mode is treated like
	 * sequential.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources()
							.getDrawable(com.lormelin.momolandnewsong.R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.activeColor;
					break;
				default:
					button.setImageDrawable(getResources()
							.getDrawable(com.lormelin.momolandnewsong.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list, then the service's list, the indicator, the stored
	 * preference and finally the toast.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// The service's list is shuffled again only when it is a different object from the
			// activity's. After onServiceConnected has adopted the service's instance both fields
			// point to one list, which must be shuffled once, not twice.
			if (mode == Playlist.PlaylistMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getShuffleMode, as used by the shuffle
				// button's toggle, already sees the new mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Colors the repeat button: ONE_TRACK gets the repeat-one icon, OFF the plain icon in the
	 * inactive color, ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources()
							.getDrawable(com.lormelin.momolandnewsong.R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources()
							.getDrawable(com.lormelin.momolandnewsong.R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources()
							.getDrawable(com.lormelin.momolandnewsong.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, com.lormelin.momolandnewsong.R.attr.colorPrimary));
					color = this.activeColor;
					break;
				default:
					view.setImageDrawable(getResources()
							.getDrawable(com.lormelin.momolandnewsong.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the activity's list, updates the indicator, stores
	 * the mode for getRepeatMode and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);
		if (this.playlist != null)
			this.playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant;
	 * dismissing by back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button is shown only when playing is true and the service holds this list;
	 * otherwise play is shown, so exactly one of the two is visible. Both views are looked up
	 * lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingPlaylist();
		if (this.playButton == null)
			this.playButton = findViewById(R.id.play);
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
			this.pauseButton = findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False for a null URL and for the URL whose status page last failed, so a live stream known
	 * to fail is shown from the item alone.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * First step of setting a sound on devices that need the write-settings grant. OK opens this
	 * app's system write-settings page and onActivityResult continues the flow; any other outcome
	 * drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(com.lormelin.momolandnewsong.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.lormelin.momolandnewsong"));
						Audio343940.this.startActivityForResult(intent, ACTIVITY_REQUEST_SETTINGS);
						return;
					}
					default:
						Audio343940.this.pendingRequestCode = -1;
						Audio343940.this.pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio343940.this.pendingRequestCode = -1;
				Audio343940.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Gives the service a newly loaded list while keeping the track it is on. A held list that is
	 * not this screen's but matches nextPlaylist has its current track carried over; one that does
	 * not match means another list is playing, and nothing is handed over.
	 */
	private void syncServicePlaylist(Playlist nextPlaylist) {
		if (this.audioService != null && nextPlaylist != null) {
			Playlist svcPlaylist = this.audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.resetCursor();
				if (!svcPlaylist.isSameAs(this.playlist)) {
					if (!svcPlaylist.matches(nextPlaylist))
						return;
					// The old index is kept only while it still points at the service's current
					// item; otherwise the item is looked up in the new list, first as an item,
					// then by URL. Example: service on item X at index 3, the new list has X at 5,
					// so the new current index is 5.
					int nTrackIndex = svcPlaylist.getCurrentIndex();
					if (nTrackIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(nTrackIndex), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							nTrackIndex = nextPlaylist.indexOf(current);
							if (nTrackIndex == -1)
								nTrackIndex = nextPlaylist.indexOf(current.url);
						} else {
							nTrackIndex = -1;
						}
					}
					if (nextPlaylist.isValidIndex(nTrackIndex))
						nextPlaylist.setCurrentIndex(nTrackIndex);
				}
				// The new list also takes over the player's state, so savePlaybackState stores the
				// right value.
				nextPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(nextPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast instance is reused and only its text changes, so messages from quick repeated taps
	 * replace each other.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 means "resolve from the toolbar theme attribute"; if that attribute is
	 * missing, activeColor keeps its value. The inactive color is derived from the active one
	 * through the theme, or equals it without a theme. The transport buttons, title and time
	 * labels get the active color, and the two mode indicators the inactive one.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, com.lormelin.momolandnewsong.R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, themeRes));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, com.lormelin.momolandnewsong.R.attr.toolbar_theme);
		if (themeRes != 0)
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapContext(this, themeRes), this.activeColor);
		ImageView playView = findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(this.activeColor);
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(this.activeColor);
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(this.activeColor);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony for a ringtone. Only then is SetRingtoneService started with the item,
	 * the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// "mounted" is the value Environment.MEDIA_MOUNTED stands for, so the sound file can be
		// written only while external storage is mounted.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,
								getString(com.lormelin.momolandnewsong.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					// A ringtone is refused on devices without telephony. Notification
					// and alarm sounds are still allowed there.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.lormelin.momolandnewsong.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
					// The service gets the item, the playlist folder it needs to locate the audio,
					// and the RingtoneManager type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lormelin.momolandnewsong.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lormelin.momolandnewsong.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.lormelin.momolandnewsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.lormelin.momolandnewsong.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.lormelin.momolandnewsong.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(com.lormelin.momolandnewsong.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * The label is looked up on first use and cached until onStop.
	 */
	private void setTotalTime(String time) {
		if (this.totalTimeView == null)
			this.totalTimeView = findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(time);
	}

	/**
	 * Plays the given row through the service. Nothing happens unless the adapter has an item at
	 * that index and the service is bound.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(trackIndex);
		TrackAdapter adapter = (TrackAdapter) this.playlistView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
			// The service always gets this screen's list before the play command, so tapping a row
			// also takes playback over from another list.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.lormelin.momolandnewsong.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi take the new track's title
			// from the service instead of keeping the old one.
			this.trackTitleView = null;
			// startService is sent before any binding so the service keeps running after
			// unbinding; if no binding exists yet, the same intent binds it and onServiceConnected
			// refreshes the screen.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null)
			this.currentTimeView = findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(time);
	}

	/**
	 * Accepts only the ringtone, notification and alarm types. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = com.lormelin.momolandnewsong.R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = com.lormelin.momolandnewsong.R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameRes = com.lormelin.momolandnewsong.R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	/**
	 * statusText is set even when the view is missing, so later comparisons and the saved state
	 * still see the latest title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null)
			this.trackTitleView = findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}

	/**
	 * The playlist template is handed over through setCurrentPlaylist before the manager service
	 * starts. The manager then builds tracks from the four resource arrays and saves them after
	 * expanding. The spinner started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio343940_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio343940/playlist_819725_681005_343940";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio343940_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILES_RES_ID",
				com.lormelin.momolandnewsong.R.array.Audio343940_track_files);
		intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.TITLES_RES_ID",
				com.lormelin.momolandnewsong.R.array.Audio343940_track_titles);
		intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.lormelin.momolandnewsong.R.array.Audio343940_track_descriptions);
		intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.lormelin.momolandnewsong.R.array.Audio343940_track_types);
		intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME", "Audio343940_playlist.json");
		intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current list: the adapter is created once and later only receives the new list.
	 * The scroll position comes back from the private preference written by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (this.playlistView == null)
			return;
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new TrackAdapter(this, this, this, this.playlist, com.lormelin.momolandnewsong.R.layout.audio_list_row_audio343940));
		} else {
			TrackAdapter adapter = (TrackAdapter) this.playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
		if (this.playlist != null && this.audioService != null) {
			// A launch request plays only when the service is stopped, or paused on a different
			// list, so a track already playing or paused here is not restarted. The request is
			// consumed either way.
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
					playTrack(this.autoPlayTrack);
				this.autoPlayTrack = -1;
			} else {
				// With no request pending nothing more is done and playFirstTrack is left
				// unchanged.
				if (!this.playFirstTrack)
					return;
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			this.playFirstTrack = false;
		}
	}

	/**
	 * Named preferences shared by every activity using this name, so shuffle and repeat are
	 * global. getPreferences, used for the scroll position, is private to this activity class.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.lormelin.momolandnewsong.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference normally decides. The list's or the service's mode is used only when
	 * no preferences object is returned, and OFF when neither exists. valueOf throws if the stored
	 * text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (this.playlist != null)
				return this.playlist.repeatMode;
			if (this.audioService != null)
				return this.audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: preference, then the list, then the service, then SEQUENTIAL;
	 * an unknown stored name throws.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.PlaylistMode mode;
		if (preferences != null) {
			mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (this.playlist != null)
				return this.playlist.playlistMode;
			if (this.audioService != null)
				return this.audioService.getPlaylistMode();
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row for the scroll restore, using 0 when no row is fully
	 * visible (-1), plus the list's player state and current index, in the activity-private
	 * preferences.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Central test used before any control is applied: the service must be bound and hold a
	 * playlist that matches this screen's.
	 */
	private boolean isServicePlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 the permission is granted at install time, so this is always true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
	 * which blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item does not exist yet, the flag stays true so onCreateOptionsMenu starts the
	 * spinner when the item appears; once started, the flag is false. The flag is also saved so a
	 * recreated activity resumes the spinner.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		this.refreshAnimating = pending;
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null)
			MenuItemCompat.collapseActionView(this.refreshItem);
		this.refreshAnimating = false;
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up again on each call,
	 * because onStop drops it.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isServicePlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service's title replaces the shown one only when no title view is
					// cached, no title was set, or the no-track text is showing, so an error or
					// now-playing message is not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(com.lormelin.momolandnewsong.R.string.no_track)))
						setTrackTitle(this.audioService.getTrackTitle());
					int position = this.audioService.getPosition();
					String time;
					if (position != -1) {
						this.seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = this.audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00.
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the once-a-second updater only while playing; it stops reposting
					// itself when playback ends.
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each refresh. Only user drags seek, and
				// only while the service still holds this list, which is checked again at drag
				// time.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio343940.this.audioService != null) {
							if (Audio343940.this.isServicePlayingPlaylist())
								Audio343940.this.audioService.seekTo(progress);
							Audio343940.this.setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			// No service, or another list playing: the controls are reset, disabled and labelled
			// as having no track.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(com.lormelin.momolandnewsong.R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = this.playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The playlist is handed over through setCurrentPlaylist before the manager is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.action.SAVE", null, this,
				Audio343940_PlaylistManager.class);
		intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME", "Audio343940_playlist.json");
		Audio343940_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Reconciles the list's cache records in the background, replacing a sync still running for
	 * an earlier list.
	 */
	private void syncCache() {
		if (this.cacheSyncTask != null)
			this.cacheSyncTask.cancel(true);
		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.activity = this;
		this.cacheSyncTask.execute();
	}

	/**
	 * The label is forced visible so a blink that stopped mid-cycle does not leave the time
	 * hidden.
	 */
	private void stopBlinking() {
		if (this.pulseHandler != null && this.currentTimeView != null) {
			this.pulseHandler.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0)
			return;
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id to name the action and its item id to carry the track index,
	 * which onContextItemSelected reads back. Nothing is added for an invalid index; the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, com.lormelin.momolandnewsong.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.lormelin.momolandnewsong.R.string.audio_context_menu_title);
			} 
			if (this.ringtoneEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0, com.lormelin.momolandnewsong.R.string.audio_context_menu_ringtone); 
			if (this.notificationEnabled)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex, 0, com.lormelin.momolandnewsong.R.string.audio_context_menu_notification_sound); 
			if (this.alarmEnabled)
				menu.add(CONTEXT_MENU_GROUP_ALARM, trackIndex, 0, com.lormelin.momolandnewsong.R.string.audio_context_menu_alarm_sound); 
			if (this.shareEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARING, trackIndex, 0, com.lormelin.momolandnewsong.R.string.audio_context_menu_share); 
			// The cache entries (groups 11 to 19, without 15) appear only for cacheable items that
			// are not live streams.
			if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
				menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
				menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
				menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
				menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
			}
		} 
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		 return getString(com.lormelin.momolandnewsong.R.string.Audio343940_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the system write-settings screen: the grant is read from canWriteSettings rather
	 * than from resultCode. If it was given, the stored request continues with the storage
	 * permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQUEST_SETTINGS) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
					requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the list to the service and starts its current index, or 0 without a
			// list. Nothing happens until the service is bound.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent=new Intent(this.audioService.getPlayAction(), null, 
							this, this.audioService.getClass());
					intent.putExtra("com.lormelin.momolandnewsong.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lormelin.momolandnewsong.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				} 
			} else if (viewId == R.id.pause) {
				if (this.audioService != null)
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			} else if (viewId == R.id.stop) {
				if (this.audioService != null)
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			} else {
				if (viewId == R.id.prev) {
					// While the service plays this list, prev and next go to the service;
					// otherwise only the list's cursor moves and the rows are redrawn, with no
					// playback started.
					if (isServicePlayingPlaylist()) {
						startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
						return;
					}
					if (this.playlist != null) {
						this.playlist.playPrevious();
						RecyclerView.Adapter adapter=this.playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged(); 
						return;
					}
					Toast.makeText(this, com.lormelin.momolandnewsong.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (viewId == R.id.next) {
					if (isServicePlayingPlaylist()) {
						startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
						return;
					}
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceSource.MANUAL);
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged(); 
						return;
					}
					Toast.makeText(this, com.lormelin.momolandnewsong.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (viewId == R.id.indicator_shuffle) {
					// The toggle reads the stored mode, so it flips what was last saved rather
					// than what a list object holds.
					if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
						setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(com.lormelin.momolandnewsong.R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.lormelin.momolandnewsong.R.string.audio_shuffle_is_off));
					return;
				}
				if (viewId == R.id.indicator_repeat) {
					Playlist.RepeatMode repeat=this.getRepeatMode();
					// Each tap cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
					switch (repeat) {
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index set in onCreateTrackContextMenu; -1 means the item did
		// not come from a track row and goes to the base class.
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != CONTEXT_MENU_TRACK_INFO) {
				Intent intent = null;
				boolean changed = false;
				// break outer leaves both switches and returns true without the analytics calls; a
				// plain break in the inner switch reaches the analytics calls after it.
				outer:
				switch (groupId) {
					case CONTEXT_MENU_GROUP_RINGTONE:
						if (this.ringtoneEnabled) {
							// Writing settings is checked first and storage access second; codes
							// 1, 2 and 3 carry the sound type through both steps.
							if (canWriteSettings()) {
								requestRingtonePermission(1, trackIndex);
								return true;
							}
							requestWriteSettingsPermission(1, trackIndex);
							return true;
						}
						break;
					case CONTEXT_MENU_GROUP_NOTIFICATION:
						if (this.notificationEnabled) {
							if (canWriteSettings()) {
								requestRingtonePermission(2, trackIndex);
								return true;
							}
							requestWriteSettingsPermission(2, trackIndex);
							return true;
						}
						break;
					case CONTEXT_MENU_GROUP_ALARM:
						if (this.alarmEnabled) {
							if (canWriteSettings()) {
								requestRingtonePermission(3, trackIndex);
								return true;
							}
							requestWriteSettingsPermission(3, trackIndex);
							return true;
						}
						break;
					case CONTEXT_MENU_GROUP_SHARING:
						if (this.shareEnabled) {
							int errorRes;
							if (this.playlist != null) {
								AudioItem item = this.playlist.getItem(trackIndex);
								if (item != null) {
									String text = buildShareText(item);
									// An empty share text falls back to the listening_to message
									// with the app name.
									String shareText = text.length() == 0
											? getString(com.lormelin.momolandnewsong.R.string.listening_to,
											AppInfo.getAppName(this, this.appNameRes)) : text;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									errorRes = com.lormelin.momolandnewsong.R.string.error_could_not_get_selected_item;
									Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
								}
							} else {
								errorRes = com.lormelin.momolandnewsong.R.string.error_no_playlist;
								Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default: {
						Intent cacheIntent;
						Intent controlIntent;
						switch (groupId) {
							// Download then play: the play command is wrapped in a PendingIntent
							// that the cache service fires when the file is ready. It carries the
							// list id, the manager's action prefix and a second PendingIntent that
							// reloads the saved list, so playback can start even if this screen is
							// gone.
							case 11:
								if (this.playlist != null) {
									AudioItem item = this.playlist.getItem(trackIndex);
									if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
										// Each PendingIntent gets a new request code from
										// RequestCodes.next, so one made for another track is not
										// reused or overwritten.
										int requestCode = RequestCodes.next();
										Playlist currentPlaylist = this.playlist;
										String title = item.title;
										Intent playIntent = new Intent("com.lormelin.momolandnewsong.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.lormelin.momolandnewsong.extra.TRACK_INDEX", trackIndex);
										playIntent.putExtra("com.lormelin.momolandnewsong.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null)
											playIntent.putExtra("com.lormelin.momolandnewsong.extra.PLAYLIST_ID", currentPlaylist.id);
										playIntent.putExtra("com.lormelin.momolandnewsong.extra.PLAYLIST_MANAGER_PREFIX",
												Audio343940_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty())
											playIntent.putExtra("com.lormelin.momolandnewsong.extra.TITLE", title);
										Intent loadIntent = Audio343940_PlaylistManager.createLoadIntent(this,
												"Audio343940_playlist.json");
										playIntent.putExtra("com.lormelin.momolandnewsong.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
										PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null) {
											// When the cache service is bound the download is
											// queued directly; otherwise a DOWNLOAD intent starts
											// it with the same autoplay PendingIntent.
											if (this.audioCacheService != null) {
												this.audioCacheService.enqueueDownload(item.url, false, true, service);
												break;
											}
											Intent downloadIntent = new Intent("com.lormelin.momolandnewsong.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.lormelin.momolandnewsong.extra.FROM_URI", item.url);
											downloadIntent.putExtra("com.lormelin.momolandnewsong.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.lormelin.momolandnewsong.extra.AUTOPLAY_INTENT",
													service);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this,
												com.lormelin.momolandnewsong.R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break outer;
							// Download without playing, either through the bound service or
							// through a DOWNLOAD intent with AUTOPLAY false.
							case 12:
								if (this.playlist != null) {
									AudioItem item = this.playlist.getItem(trackIndex);
									if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
										if (this.audioCacheService != null) {
											this.audioCacheService.download(item.url);
											return true;
										}
										cacheIntent = new Intent("com.lormelin.momolandnewsong.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.lormelin.momolandnewsong.extra.FROM_URI", item.url);
										cacheIntent.putExtra("com.lormelin.momolandnewsong.extra.AUTOPLAY", false);
										startService(cacheIntent);
										return true;
									}
								}
								break outer;
							// Cancelling needs the bound cache service; without it the selection
							// is consumed and nothing happens.
							case 13:
								if (this.playlist != null && this.audioCacheService != null) {
									AudioItem item = this.playlist.getItem(trackIndex);
									if (item != null) {
										this.audioCacheService.cancelDownload(item.url);
										return true;
									}
								}
								break outer;
							case 14:
							case 15:
								playTrack(trackIndex);
								break;
							// Pause and stop act only when the service holds this list and the
							// chosen row is its current track; for any other row the selection
							// does nothing.
							case 16:
								if (this.audioService != null && this.playlist != null
										&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
									startService(controlIntent);
									return true;
								}
								break outer;
							case 17:
								if (this.audioService != null && this.playlist != null
										&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
									startService(controlIntent);
									return true;
								}
								break outer;
							case 18:
								// Restart: on the current track the player seeks to 0 and the
								// saved position is reset; on another track only the saved resume
								// position is reset, which needs the cache service. The rows are
								// redrawn when something changed.
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
										this.audioService.startIndex = 0;
										this.audioService.setAutoPlay(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null)
											this.audioCacheService.setSavedPosition(this.playlist.getUrl(trackIndex), 0);
										changed = true;
									} else if (this.audioCacheService != null) {
										this.audioCacheService.setSavedPosition(this.playlist.getUrl(trackIndex), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = this.playlistView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break outer;
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when it is unbound.
							case 19:
								if (this.playlist != null) {
									AudioItem item = this.playlist.getItem(trackIndex);
									if (item != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.deleteCachedFile(item.url);
											return true;
										}
										cacheIntent = new Intent("com.lormelin.momolandnewsong.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.lormelin.momolandnewsong.extra.FROM_URI", item.url);
										startService(cacheIntent);
										return true;
									}
								}
								break outer;
							default:
								return super.onContextItemSelected(menuItem);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (this.playlist != null) {
				AudioItem item = this.playlist.getItem(trackIndex);
				if (item != null) {
					item.source.isLiveStream();
					// The fetch itself starts in onPrepareDialog, which runs when the progress
					// dialog is shown, and again when it is restored after recreation.
					this.pendingTrackInfoItem = item;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.lormelin.momolandnewsong.R.string.Audio343940_activity_title);
		// The player controls are inflated from a separate layout into the stub; NO_ID keeps the
		// id declared in that layout on the inflated view.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(com.lormelin.momolandnewsong.R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE); 
		} 
		if (this.playButton == null)
			this.playButton = findViewById(R.id.play); 
		if (this.playButton != null)
			this.playButton.setOnClickListener(this); 
		if (this.pauseButton == null)
			this.pauseButton = findViewById(R.id.pause); 
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this); 
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this); 
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this); 
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this); 
		this.playlistView = findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.appNameRes == -1)
			this.appNameRes = AppInfo.getAppName(this); 
		boolean restoringTrackInfo;
		// Track-info state is restored, and a pending fetch counts as restoring, so the playlist
		// load below must not accept a cached list.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
				restoringTrackInfo = true; 
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText); 
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		} 
		this.playFirstTrack = false;
		// When the manager is idle, an expandable list is requested from it, and a fixed list is
		// built at once from the four resource arrays and shown.
		if (!Audio343940_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, com.lormelin.momolandnewsong.R.array.Audio343940_track_types, com.lormelin.momolandnewsong.R.array.Audio343940_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// a cached playlist up to one day old is accepted unless track info is being restored
				long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio343940/playlist_819725_681005_343940";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						com.lormelin.momolandnewsong.R.array.Audio343940_track_files,
						com.lormelin.momolandnewsong.R.array.Audio343940_track_titles,
						com.lormelin.momolandnewsong.R.array.Audio343940_track_descriptions,
						com.lormelin.momolandnewsong.R.array.Audio343940_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.playlistMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = this.getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			} 
		} else {
			// The manager is busy, for example after recreation during a load, so no new request
			// is sent; its broadcast will deliver the list. On a fresh start the expandable flag
			// is still computed, and the spinner restarts if an expansion is running.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						com.lormelin.momolandnewsong.R.array.Audio343940_track_types,
						com.lormelin.momolandnewsong.R.array.Audio343940_track_files);
				this.needRefreshAction = this.playlistExpandable;
			} 
			if (Audio343940_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			} 
		} 
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.show(this, findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		} 
		// -1 asks for the color from the theme until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	/**
	 * The info dialog is built once and filled in onPrepareDialog; removeDialog(SHOW_TRACK_INFO)
	 * forces a new build. The progress dialog's cancel stops a running fetch and forgets the
	 * pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;
			case SHOW_TRACK_INFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(com.lormelin.momolandnewsong.R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Audio343940.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio343940.this.showingTrackInfo = false;
							}
						}).create();
				break;
			case GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(com.lormelin.momolandnewsong.R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio343940.this.trackInfoTask != null) {
							Audio343940.this.trackInfoTask.cancel(true);
							Audio343940.this.trackInfoTask = null;
							Audio343940.this.pendingTrackInfoItem = null;
							Audio343940.this.removeDialog(GETTING_TRACK_INFO);
						} 
					}
				});
				break;
		} 
		return dialog;
	}

	/**
	 * The share item is always shown as an action with its icon. The refresh item is kept only for
	 * manager-built lists, and a spinner that was asked for before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.lormelin.momolandnewsong.R.menu.audio_list_options_menu, menu);
		if (this.shareVisible) {
			MenuItem shareItem = menu.findItem(com.lormelin.momolandnewsong.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.lormelin.momolandnewsong.R.drawable.ic_share_black_24dp);
				} 
			} 
		} else {
			menu.removeItem(com.lormelin.momolandnewsong.R.id.share);
		} 
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(com.lormelin.momolandnewsong.R.id.refresh);
			if (this.refreshAnimating)
				startRefreshAnimation(); 
		} else {
			this.refreshItem = null;
			menu.removeItem(com.lormelin.momolandnewsong.R.id.refresh);
		} 
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.show(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		} 
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items change the mode but leave bHandled false, so the item also goes to the base
	 * class; the repeat items act only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		int menuID = item.getItemId();
		if (menuID == com.lormelin.momolandnewsong.R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
		} else if (menuID == com.lormelin.momolandnewsong.R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
		} else if (menuID == com.lormelin.momolandnewsong.R.id.repeat_mode_single) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				bHandled = true;
			}
		} else if (menuID == com.lormelin.momolandnewsong.R.id.repeat_mode_all) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				bHandled = true;
			}
		} else if (menuID == com.lormelin.momolandnewsong.R.id.repeat_mode_off) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				bHandled = true;
			}
		} else if (menuID == com.lormelin.momolandnewsong.R.id.goto_current_track) {
			Toast.makeText(this, com.lormelin.momolandnewsong.R.string.no_current_track, Toast.LENGTH_LONG).show();
			bHandled = true;
		} else if (menuID == com.lormelin.momolandnewsong.R.id.refresh) {
			// The scroll position is saved before re-expanding so refreshPlaylistView can restore
			// it when the new list arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			bHandled = true;
		} else if (menuID == com.lormelin.momolandnewsong.R.id.stop) {
			if (this.audioService != null)
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass())); 
			bHandled = true;
		} else if (menuID == R.id.share) {
			String name = "";
			// The share text comes from the service's current track if it has one, else from the
			// list's current item, else from the app name. Example: title "Song" with a link gives
			// the listening_to message for "Song", a space and the URL.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					name = getString(R.string.listening_to, title); 
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasLink()) {
					if (name.length() > 0)
						name = name + " "; 
					name = name + currentItem.url;
				} 
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				name = buildShareText(this.playlist.getCurrentItem());
			} 
			if (name.length() == 0)
				name = getString(com.lormelin.momolandnewsong.R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)); 
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", name);
			startActivity(shareIntent);
			bHandled = true;
		} 
		if (!bHandled)
			if (super.onOptionsItemSelected(item)) {
				bHandled = true;
				return bHandled;
			} else {
				bHandled = false;
			}
		return bHandled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and player state are saved each time the screen leaves the foreground.
		savePlaybackState();
		this.configChanging = false;
	}

	/**
	 * Fills the info dialog: artist, album, year, stream status and description each show their
	 * heading, divider and text only when the text is non-empty; an empty title shows the no-title
	 * string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					if (this.trackTitle != null && this.trackTitle.length() > 0) {
						title = this.trackTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				} 
				View artistHeading=this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine=this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText=this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackArtist != null && this.trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE); 
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE); 
					if (artistText != null) {
						artistText.setText(this.trackArtist);
						artistText.setVisibility(View.VISIBLE);
					} 
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE); 
					if (artistLine != null)
						artistLine.setVisibility(View.GONE); 
					if (artistText != null)
						artistText.setVisibility(View.GONE); 
				} 
				View albumHeading=this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine=this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText=this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE); 
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE); 
					if (albumText != null) {
						albumText.setText(this.trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					} 
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				} 
				View yearHeading=this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine=this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText=this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackYear != null && this.trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE); 
					if (yearText != null) {
						yearText.setText(this.trackYear);
						yearText.setVisibility(View.VISIBLE);
					} 
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE); 
					if (yearLine != null)
						yearLine.setVisibility(View.GONE); 
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				} 
				View shoutcastHeading=this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine=this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText=this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE); 
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE); 
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					} 
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE); 
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE); 
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				} 
				View descriptionHeading=this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine=this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText=this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackDescription != null && this.trackDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE); 
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE); 
					if (descriptionText != null) {
						descriptionText.setText(this.trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is restored in a posted runnable, after the dialog has laid
						// out its text; earlier, scrollTo would have no content to move.
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio343940.this.trackInfoScrollY);
								}
							}); 
					} 
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				} 
			} 
		} else if (id == GETTING_TRACK_INFO) {
			// Picks the fetcher. A live stream gets its status page fetched unless that URL failed
			// last time, in which case only the title is shown. A local item reads its asset.
			// Anything else is fetched remotely. Each task reports through a callback that shows
			// the info dialog.
			if (this.pendingTrackInfoItem != null) {
				final AudioItem item=this.pendingTrackInfoItem;
				if (item.source.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						this.pendingTrackInfoItem = item;
						StreamInfoCallback callback=new StreamInfoCallback(this, item);
						StreamMetadataTask task=new StreamMetadataTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, ResultData.empty());
					} 
				} else {
					this.pendingTrackInfoItem = item;
					MetadataCallback callback=new MetadataCallback(this, item);
					if (item.isLocal()) {
						// After a restart the playlist may still be loading; its folder is needed,
						// so the fetch starts once the playlist manager hands it over.
						if (this.playlist == null)
							return;
						AssetMetadataTask task = new AssetMetadataTask(callback);
						this.trackInfoTask = task;
						try {
							String url=item.url;
							String folder=this.playlist.folder;
							// The asset path is the folder plus the URL when a folder is set, for
							// example folder "audio" and "a.mp3" give "audio/a.mp3"; otherwise the
							// URL alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.uiHandler != null)
								this.uiHandler.post(new AssetLoadFailure(this, item)); 
						} 
					} else {
						RemoteMetadataTask remoteTask=new RemoteMetadataTask(callback);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.url });
					} 
				} 
			} else if (this.uiHandler != null) {
				this.uiHandler.post(new ClearTrackInfoRunnable(this));
			} 
		} 
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; a repeat mode other than ALL_TRACKS or ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(com.lormelin.momolandnewsong.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu=shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistMode mode=getShuffleMode();
				MenuItem selectedItem;
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					selectedItem = shuffleMenu.findItem(com.lormelin.momolandnewsong.R.id.shuffle_mode_off);
				} else {
					selectedItem = shuffleMenu.findItem(com.lormelin.momolandnewsong.R.id.shuffle_mode_on);
				}
				if (selectedItem != null)
					selectedItem.setChecked(true);
			} 
		} 
		MenuItem repeatItem = menu.findItem(com.lormelin.momolandnewsong.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu=repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat=getRepeatMode();
				int nID = com.lormelin.momolandnewsong.R.id.repeat_mode_off;
				switch (repeat) {
					case ALL_TRACKS:
						nID = com.lormelin.momolandnewsong.R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						nID = com.lormelin.momolandnewsong.R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(nID);
				if (item != null)
					item.setChecked(true);
			} 
		} 
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types sent by requestRingtonePermission; a denial or an empty
		// result sets nothing. The pending values are cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-built lists are refreshed on return: an EXPANDED status makes the manager
		// expand again, and a SAVED status reloads a list no older than one day.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio343940_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} 
		} 
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem); 
		// Keys must match the ones read back in onCreate, including the spelling of
		// "LastBad7Html".
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value stays in the field.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			} 
		} 
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The START action binds without starting playback; bindRequested prevents a second bind
		// before the connection arrives.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.lormelin.momolandnewsong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lormelin.momolandnewsong.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} 
		if (!this.cacheBound)
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered once on the local broadcast manager and dropped in onStop,
		// so broadcasts reach the screen only while it is visible.
		if (this.audioReceiver == null) {
			IntentFilter intentFilter=new IntentFilter("com.lormelin.momolandnewsong.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lormelin.momolandnewsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lormelin.momolandnewsong.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lormelin.momolandnewsong.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lormelin.momolandnewsong.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter); 
		} 
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter=new IntentFilter("com.lormelin.momolandnewsong.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lormelin.momolandnewsong.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
		} 
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter=new IntentFilter("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lormelin.momolandnewsong.Audio343940.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
		} 
		// Run before any service connects, this shows the disabled no-track state;
		// onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A manager-built list is saved on stop unless the manager is already saving or expanding
		// it.
		if (this.playlistExpandable && !Audio343940_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist(); 
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		} 
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		} 
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		} 
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		} 
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		} 
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		} 
		// Cached views are dropped so the next refresh looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
		// A background of -1 means no swatch color, and the controls keep their background. The
		// text color is always applied, and -1 again falls back to the theme.
		if (backgroundColor != -1) {
			this.themeColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.themeColor); 
		} 
		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected void setContentView() {
		// Supplies the layout to the base activity.
		setContentView(com.lormelin.momolandnewsong.R.layout.audio_main);
	}

	/**
	 * Forgets the finished fetch, as showTrackInfo does, so a state save does not start it again.
	 */
	private void clearTrackInfoState() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * Newly filled fields are shown from the top.
	 */
	private void updateTrackInfoFields() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Drops a track-info dialog made for an earlier track, so the next showDialog builds it anew.
	 */
	private void refreshTrackInfoView() {
		removeDialog(SHOW_TRACK_INFO);
	}

	/**
	 * Holds the activity and the item explicitly because it is a static class; hands stream status
	 * results to showTrackInfo, which moves the dialog work to the main thread.
	 */
	static final class StreamInfoCallback implements StreamMetadataTask.DownloadListener {
		final Audio343940 outer;
		final AudioItem item;

		StreamInfoCallback(Audio343940 audio, AudioItem item) {
			this.outer = audio;
			this.item = item;
		}

		@Override
		public final void onDownloaded(ResultData resultData) {
			this.outer.showTrackInfo(this.item, resultData);
		}

		@Override
		public final void onError(String result, int errorCode) {
			// Only an HTTP error or an answer that is not a status page keeps the stream URL in
			// lastBadHtml, so its status page is not fetched again. Every other error is ignored.
			switch (errorCode) {
				// HTTP_ERROR and NOT_A_STATUS_PAGE store the result and return; every other error
				// code just returns.
				case StreamMetadataTask.HTTP_ERROR:
				case StreamMetadataTask.NOT_A_STATUS_PAGE:
					outer.lastBadHtml = result;
					// fall through;
				default:
					return;
			}
		}
	}

	/**
	 * Callback for local and remote tracks; it fills the dialog fields from the item and the
	 * fetched tags and shows the dialog.
	 */
	static final class MetadataCallback implements TrackInfoCallback {
		final Audio343940 outer;
		final AudioItem item;

		MetadataCallback(Audio343940 audio, AudioItem item) {
			this.outer = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// The progress dialog is removed first. The track info is shown only after its fields are
			// filled and showingTrackInfo is set.
			outer.removeDialog(GETTING_TRACK_INFO);
			outer.clearTrackInfoState();
			outer.trackTitle = item.title;
			// Null track info is still shown, with artist, album and year left blank.
			if (trackInfo != null) {
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
				outer.trackYear = trackInfo.year;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			outer.updateTrackInfoFields();
			outer.showingTrackInfo = true;
			outer.refreshTrackInfoView();
			outer.showDialog(SHOW_TRACK_INFO);
		}
	}

	/**
	 * Posted to the main handler when a local asset cannot be opened.
	 */
	static final class AssetLoadFailure implements Runnable {
		final Audio343940 outer;
		final AudioItem item;

		AssetLoadFailure(Audio343940 audio, AudioItem item) {
			this.outer = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same end state as a null track info: only the title and description come from the item,
			// then the track info is shown.
			outer.removeDialog(GETTING_TRACK_INFO);
			outer.clearTrackInfoState();
			// The old info dialog is removed before the fields are set, so showDialog builds a new
			// one, which onPrepareDialog fills.
			outer.refreshTrackInfoView();
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			outer.updateTrackInfoFields();
			outer.showingTrackInfo = true;
			outer.showDialog(SHOW_TRACK_INFO);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item; it dismisses that dialog
	 * and shows an error toast.
	 */
	static final class ClearTrackInfoRunnable implements Runnable {
		final Audio343940 outer;

		ClearTrackInfoRunnable(Audio343940 audio) {
			this.outer = audio;
		}

		@Override
		public final void run() {
			outer.removeDialog(GETTING_TRACK_INFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
