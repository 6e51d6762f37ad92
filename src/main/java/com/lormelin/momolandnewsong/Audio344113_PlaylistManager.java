/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, with each request run in turn on the IntentService worker thread. Every stage change
 * goes to a volatile status field and is also written to a private SharedPreferences entry, so
 * other components can query it through the static helpers. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved, or an error carrying the status name. A static current
 * playlist links the steps: load and expand replace it, expand and save read it, so expand or save
 * needs an earlier load or setCurrentPlaylist. Cancel requests are acted on in onStartCommand on
 * the main thread, so they reach a load or expansion already running on the worker.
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

public class Audio344113_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from getActionPrefix during static initialization, so
     * broadcast receivers must build their filters from that same prefix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.lormelin.momolandnewsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.lormelin.momolandnewsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lormelin.momolandnewsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lormelin.momolandnewsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lormelin.momolandnewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lormelin.momolandnewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lormelin.momolandnewsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lormelin.momolandnewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared by every instance of the service and is still set after the service
     * is destroyed, as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or expander of the job in progress is kept in these fields so that cancel and
     * onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load, or a save made while status is not SAVING, is cancelled by writing the loader
        // state directly. A save that set status to SAVING is left to finish.
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if( intent != null ) {
            String action = intent.getAction();
            // onStartCommand runs before the intent is queued, so a cancel acts here at once
            // instead of waiting behind the request on the worker thread.
            if( ACTION_CANCEL.equals(action) ) {
                cancelled = true;

                if( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued for onHandleIntent, which
        // ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }


    public Audio344113_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio344113_PlaylistManager");
    }


    /**
     * The answer arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or error broadcast.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio344113_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // 0 disables the age check
        // Note: the default when it's not specified is 24 hours!
        return intent;
    }


    /**
     * Returns UNKNOWN when no status has been saved. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        // Settings stored in a separate preferences!
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file as setStatus, so it shows the last status written by any
        // instance, even one that has stopped.
        SharedPreferences preferences = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
        if( preferences != null && preferences.contains(PREF_STATUS) ) {
            String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }


    static boolean isExpanding( ContextWrapper context ) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * May be null before any successful load or expand, or any setCurrentPlaylist call.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Lets callers provide the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }


    /**
     * Handles the load, expand, save and cancel requests.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent == null ) {
            return;
        }

        final String action = intent.getAction();

        if( ACTION_LOAD.equals(action) ) {
            // Status is set before the filename is checked, so a missing filename moves from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);   // one day
            if( filename != null && ! "".equals(filename) ) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancellation turns the result into CANCELLED_LOADING, even if a playlist was
                // read.
                if( cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if( playlist != null ) {
                    // Report the playlist ID:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is replaced before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Sends whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING if the loader reported failure without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ( ACTION_EXPAND.equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes one read of the static field, so an assignment made during expansion does not
            // change which playlist is expanded.
            Playlist playlistToExpand = currentPlaylist;
            if( playlistToExpand == null ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String originalPlaylistId = playlistToExpand.id;
            // Every resource ID defaults to 0. An ID with no resource makes getStringArray throw
            // Resources.NotFoundException, which is not caught here.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still passes, and savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // Here playlist stays null, so the final branch, guarded by !cancelled, sends no
            // second ERROR_EXPANDING.
            if( cancelled ) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            } else {
                if( playlistToExpand != null ) {
                    Resources resources = getResources();
                    if( resources != null ) {
                        // The expander gets the id and name, and the other metadata is copied onto
                        // it before build.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if( expander != null ) {
                            String[] recordingsFilenamesArray = resources.getStringArray(filesId);
                            String[] titlesArray = resources.getStringArray(titlesId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesId);
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.homepage = playlistToExpand.homepage;
                            // The four arrays go to setSources in a fixed order: files, titles,
                            // descriptions, track types. build's result is checked below.
                            playlist = expander.setSources(recordingsFilenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        } else {
                            // Expander could not be constructed, so nothing expanded
                            playlist = null;
                        }
                    } else {
                        // No resources available
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // Cancellation is checked before the result, so an expander cancelled during build
            // wins over a playlist it returned.
            if ((expander != null) && expander.isCancelled() ) {
                // Cancelled - abort playlist expansion
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            } else if( playlist != null ) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast goes out and before the static
                // playlist is replaced.
                AudioService.onPlaylistExpanded(playlist);

                // Report the playlist ID of the expanded playlist:
                if( playlist != null ) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // The save runs in the same request, after the EXPANDED broadcast, and moves
                // status on to SAVED or ERROR_SAVING.
                if( saveAfterExpanding ) {
                    savePlaylist(playlist, filename);
                }
            } else if( ! cancelled ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if( ACTION_SAVE.equals(action) ) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist, which can be null; savePlaylist reports that as
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if ( ACTION_CANCEL.equals(action) ) {
            // Handled in onStartCommand(), which sets the cancelled flag.
        }
    }


    /**
     * Opens the file, checks the loader's timestamp against maxAgeMillis, and only then reads the
     * playlist. Returns null when stale, missing, failed or cancelled, and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if( loader == null ) {
            return null;
        }
        try {
            // The time is taken before open, so the time spent opening does not count toward the
            // age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if( ! loader.isCancelled() && ! loader.isFailed() ) {
                long playlistAge = now - loader.timestamp;
                // && binds tighter than ||, so maxAgeMillis <= 0 alone accepts any age. Example:
                // with the one-day default of 86400000, a timestamp two hours old gives 7200000
                // and is FRESH. A timestamp in the future gives a negative age and is STALE.
                if( maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis ) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Status becomes FRESH and AudioService is notified even if readPlaylist
                    // returns null.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Checks its inputs, then writes the playlist through a loader that wraps it, and broadcasts
     * PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field like a load. Because status is SAVING by now, onDestroy does
        // not cancel this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Both getStatus and setStatus read this name, so the two stay on the same file.
     */
    static private String getSharedPreferencesName() {
        // Settings stored in a separate preferences!
        return "com.example.momolandnewsong.Audio344113.PlaylistManager";
    }


    /**
     * Public and static, because the static field initializers call it and receivers outside this
     * class need the same prefix.
     */
    static public String getActionPrefix() {
        return "com.lormelin.momolandnewsong.Audio344113.PlaylistManager.";
    }


    /**
     * The field is set first, so broadcastError reads the new status. commit writes at once on the
     * worker thread, so getStatus in other components sees the value once it returns.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;

        // Update the saved status:
        // Settings stored in a separate preferences!
        SharedPreferences sharedPreferences = Audio344113_PlaylistManager.this.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
        if( sharedPreferences != null ) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if( sharedPreferencesEditor != null ) {
                sharedPreferencesEditor.putString(PREF_STATUS, newStatus.name());
                sharedPreferencesEditor.commit();   // returns true if the new values were successfully written to persistent storage
            }
        }
    }


    /**
     * The current status name always goes along; the filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if( filename != null ) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if( playlistId != null  ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
