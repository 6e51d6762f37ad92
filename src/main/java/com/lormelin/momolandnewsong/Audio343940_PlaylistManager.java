/*
 * Runs playlist load, expand, save and cancel requests on the IntentService's single worker
 * thread, and reports each outcome through local broadcasts and a status string kept in shared
 * preferences. A load opens the file with a PlaylistLoader, may reject it by age, and on success
 * stores the result in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist's fields plus four string-array resources, replaces currentPlaylist, and can
 * chain into a save. Cancel intents are handled on the main thread in onStartCommand, which flags
 * the running loader or expander through the volatile fields. Other components read progress
 * through the static getStatus helpers instead of holding a reference to the service.
 */
package com.lormelin.momolandnewsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio343940_PlaylistManager extends IntentService {

	/**
	 * The currently loaded or saved playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Root of every action and broadcast name; SHARED_PREFERENCES_KEY is this string with its
	 * trailing dot removed.
	 */
	private static String actionPrefix = "com.lormelin.momolandnewsong.Audio343940" +
			".PlaylistManager.";

	/**
	 * Extra keys use a shorter namespace than actions, without the Audio343940 segment, so the two
	 * prefixes cannot be swapped.
	 */
	private static String extraPrefix = "com.lormelin.momolandnewsong.PlaylistManager.";

	/**
	 * Actions that can be performed.
	 */
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	/**
	 * Intercepted in onStartCommand on the main thread; by the time onHandleIntent sees it there
	 * is nothing left to do.
	 */
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	// Extra keys on bundles used by intent extras
	public static final String EXTRA_KEY_FILENAME = extraPrefix + "extra.FILENAME";
	public static final String EXTRA_KEY_STATUS = extraPrefix + "extra.STATUS";
	/**
	 * When absent from an intent, onHandleIntent falls back to DEFAULT_MAX_PLAYLIST_AGE; a value
	 * of 0 or less turns the age check off.
	 */
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS = extraPrefix + "extra" +
			".MAX_AGE_MILLISECS";
	public static final String EXTRA_KEY_PLAYLIST_ID = extraPrefix +
			"extra.PLAYLIST_ID";
	public static final String EXTRA_KEY_FILES_RES_ID = extraPrefix + "extra" +
			".FILES_RES_ID";
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID =
			extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_KEY_TITLES_RES_ID = extraPrefix + "extra" +
			".TITLES_RES_ID";
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID =
			extraPrefix + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured together with a FILENAME extra; the expanded playlist is then saved to that
	 * file.
	 */
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING =
			extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions that can be sent out by this class
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix +
			"broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the status name (for example STALE or NOT_FOUND) so receivers can tell why nothing
	 * was loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			actionPrefix + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix +
			"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix +
			"broadcast.PLAYLIST_SAVED";

	// Other constants
	private final static String SHARED_PREFERENCES_KEY = actionPrefix.substring(0, actionPrefix.length() - 1);
	/**
	 * Single preference entry holding a PlaylistStatus name() value, overwritten on every status
	 * change.
	 */
	private final static String STATUS_KEY = "STATUS";
	/**
	 * The cast makes the product long arithmetic; the result is 86,400,000 ms.
	 */
	private final static long MILLI_SECS_IN_A_DAY = (long) 1000 * 60 * 60 * 24;
	private final static long DEFAULT_MAX_PLAYLIST_AGE = MILLI_SECS_IN_A_DAY; // Default maximum age is
	// 1 day

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and not reset afterwards, so it affects every later request this
	 * instance handles.
	 */
	private volatile boolean cancelRequested;

	// Local broadcast manager for status events
	private LocalBroadcastManager broadcastManager;

	/**
	 * Names the IntentService worker thread.
	 */
	public Audio343940_PlaylistManager() {
		super("Audio343940_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio343940_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, fileName);
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
		return intent;
	}

	/**
	 * Returns the playlist, or null when the loader was cancelled or failed, the file is too old,
	 * missing or unreadable; each null path except cancel or failure records a status for the
	 * caller to broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, fileName);

				// Age of the loaded playlist file
				long fileFreshness = now - loader.timestamp;

				// Cancelled or failed loads leave the status unchanged (LOADING from
				// onHandleIntent) and return null.
				if (loader.isCancelled() || loader.isFailed()) {
					// If the loader was cancelled or failed, return nothing
				}
				else if(maxPlaylistAgeMillis > 0 && (fileFreshness < 0 || fileFreshness > maxPlaylistAgeMillis)) {
					// The playlist is older than the allowed maximum age
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only reached for fresh files; the static AudioService hook is told before
					// onHandleIntent broadcasts.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e1) {
				// A missing file is reported as NOT_FOUND rather than as a load error, so
				// receivers can tell the cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the current status of the Audio343940_PlaylistManager from the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			String statusStr = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws for a string that is not a constant name; setStatus only ever stores
			// name() values.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Static, so the playlist is shared across service instances and survives the service being
	 * destroyed.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;

		// Null or empty input skips straight to the error path below with error still true.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any previous loader, so a later cancel or onDestroy acts on this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					error = false;
					setStatus(PlaylistStatus.SAVED);

					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(outgoingIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Also reached when save() throws IOException, since error is cleared only after a
		// successful save.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newValue) {
		status = newValue;

		// Save status to the shared preferences so other classes can check the status of playlist loading
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newValue.name());
				// commit() writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers must call setStatus before broadcastError.
		errorIntent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static methods for checking whether the current playlist is being loaded, saved or expanded,
	 * based on the status stored in the shared preferences.
	 */

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must run before any intent is handled, because every broadcast path uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is stopped, cancel any running load or expansion
		if (status != PlaylistStatus.SAVING) {
			// A running save is left alone; only a load is cancelled, by setting the loader state
			// directly.
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Unlike the loader, the expander is cancelled regardless of status.
		if (expander != null) {
			if (expander.isExpanding() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Main worker method, run on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// Load intents from createLoadIntent pass 0; intents without the extra get the
				// one-day limit.
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxPlaylistAgeMillis);

					// cancelRequested catches a cancel that arrived before the loader existed; the
					// loader flag catches one during loading.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancel if either the loader or expander is cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Ooh, new playlist
								Intent outgoingIntent = new Intent();
								outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								outgoingIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
								outgoingIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(outgoingIntent);
							}
						} else {
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outgoingIntent.putExtra(EXTRA_KEY_STATUS, status.name());
							outgoingIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
							broadcastManager.sendBroadcast(outgoingIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist inputPlaylist = currentPlaylist;

				// Only expand if we have a current playlist
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;  // Id of the playlist being expanded, used for the result broadcasts
					int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// A missing filename still passes the empty-string test; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;  // If the expansion is successful, this is where we'll keep the expanded playlist

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Nothing is expanded; the original playlist id lets receivers match the
						// error.
						broadcastError(null, inputPlaylist.id);
					}
					else {
						if (inputPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
								if (expander != null) {
									expander.description = inputPlaylist.description;
									expander.imageUrl = inputPlaylist.imageUrl;
									expander.author = inputPlaylist.author;
									expander.homepage = inputPlaylist.homepage;
									// All four resource ids must be valid; an absent extra yields
									// 0, and Resources.getStringArray throws
									// Resources.NotFoundException for it.
									expandedPlaylist = expander
											.setSources(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId))
											.build();
								}
							}
						}
					}
					// Checked even when build() returned a playlist, so a cancel during expansion
					// discards the result.
					if (expander != null && expander.isCancelled()) {
						// Expander was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// The AudioService hook runs before currentPlaylist is replaced and
							// the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								// Ooh, new playlist
								Intent outgoingIntent = new Intent();
								outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								outgoingIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(outgoingIntent);
							}
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED and
							// then SAVING, SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else if (!cancelRequested) {
							// A null result after a cancel request is not reported a second time
							// as an expansion error.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING itself when it proceeds; a null currentPlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If it's a cancel intent, we handle it immediately and perform the cancellation right there and then
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Volatile, so the worker thread sees it at its next check.
			cancelRequested = true;  // Tells onHandleIntent() to cancel what it's doing

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service once the queue drains; onDestroy then cancels anything still
			// running.
			stopSelf();
		}
		// The cancel intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
