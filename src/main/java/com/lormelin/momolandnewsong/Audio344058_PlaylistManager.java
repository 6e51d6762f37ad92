/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent action. Each step records its progress in the volatile
 * status field and in a private SharedPreferences file, so other components can poll it through
 * readStatus and the is* helpers, and results go out as local broadcasts. The loaded or expanded
 * playlist is held in a static field shared through getCurrentPlaylist and setCurrentPlaylist;
 * EXPAND and SAVE read that field, so a LOAD or setCurrentPlaylist has to come first. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the loader and expander that
 * the worker thread checks.
 */
package com.lormelin.momolandnewsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous loading and expanding of the current playlist is done
 * by this Service.
 */
public class Audio344058_PlaylistManager extends IntentService {

    /**
     * Builds a LOAD intent whose max age is 0, which loadPlaylist treats as no age limit, so the
     * file is read whatever its timestamp; an intent without that extra would fall back to one
     * day.
     */
    static Intent createLoadIntent(Context packageContext,
                                   String playlistFilename) {
        Intent intent =
            new Intent("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.action.LOAD", null, packageContext,
                       Audio344058_PlaylistManager.class);
        intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME",
                        playlistFilename);
        intent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Static so the result outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster = null;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile here and on the fields below.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so it stays set for the rest of
     * this instance.
     */
    private volatile boolean cancelled = false;

    public Audio344058_PlaylistManager() {
        super("Audio344058_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; only a loader that is still loading, or saving
        // while status is not SAVING, is flagged cancelled.
        if ((status != PlaylistStatus.SAVING) &&
            ((loader != null) && (loader.isLoading() || loader.isSaving()))) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) &&
            (expander.isExpanding() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers briefly see
                // LOADING even for a request that fails at once.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis =
                    intent.getLongExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns, from any of three sources:
                    // the service flag, the loader or the expander.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {

                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one.
                            currentPlaylist = playlist;

                            bcIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME",
                                              filename);
                            bcIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.PLAYLIST_ID",
                                              playlist.id);
                            broadcaster.sendBroadcast(bcIntent);
                        }

                    } else {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries whatever loadPlaylist left: for example STALE when the
                        // file is older than the max age, NOT_FOUND, ERROR_LOADING, or LOADING if
                        // the loader failed without throwing.
                        bcIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.STATUS",
                                          status.name());
                        bcIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME",
                                          filename);
                        broadcaster.sendBroadcast(bcIntent);
                    }
                }

            } else if ("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist in the middle of the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String plid = playlist.id;
                    Playlist newPlaylist = null;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, so callers are
                    // expected to pass all four resource ids.
                    final int filesResId =
                        intent.getIntExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILES_RES_ID",
                                           0);
                    final int titlesResId =
                        intent.getIntExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.TITLES_RES_ID",
                                           0);
                    final int descriptionsResId =
                        intent.getIntExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                           0);
                    final int audioItemTypesResId =
                        intent.getIntExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean doSave =
                        (!"".equals(filename) &&
                         intent.getBooleanExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                final String[] filenames =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] types =
                                    resources.getStringArray(audioItemTypesResId);

                                // Metadata is copied from the current playlist so the expanded one
                                // keeps its image, author, homepage and description.
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.homepage = playlist.homepage;
                                expander.description = playlist.description;

                                newPlaylist = expander.setSources(filenames,
                                                                  titles,
                                                                  descriptions,
                                                                  types).build();
                            }
                        }
                    }

                    // plid was captured before expansion, so the error names the playlist that was
                    // being expanded.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);

                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears about the new playlist before the broadcast and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            bcIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.PLAYLIST_ID",
                                              newPlaylist.id);
                            broadcaster.sendBroadcast(bcIntent);
                        }

                        if (doSave) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                } else {
                    // No current playlist exists, so there is neither a filename nor an id to
                    // report.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; savePlaylist itself reports ERROR_SAVING for a null
                // playlist or an empty filename.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME"));

            } else if ("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.action.CANCEL".equals(action)) {
                // this is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker thread is still busy with an earlier request.
        if ((intent != null) &&
            "com.lormelin.momolandnewsong.Audio344058.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // super.onStartCommand still queues the CANCEL intent, and onHandleIntent does nothing
            // with it when it arrives.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file opens and is fresh. Example: with the one-day default,
     * a file stamped one hour ago has age 3,600,000 ms, which is no more than 86,400,000, so it is
     * read and marked FRESH. A file two days old, or one stamped in the future (negative age), is
     * marked STALE and gives null, unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;

            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward the age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.readPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService is notified from the worker thread before onHandleIntent
                        // stores the playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        updateStatus(PlaylistStatus.STALE);

                    }
                }

            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; otherwise Java rejects it as unreachable.
                errorStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;

            }

            if (errorStatus != null) {
                updateStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Replaces the shared loader with one wrapping the playlist, so a CANCEL during the write
     * reaches this loader, while onDestroy leaves it running because status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) &&
            (filename != null) && !"".equals(filename)) {

            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    updateStatus(PlaylistStatus.SAVED);

                    final Intent bcIntent = new Intent();
                    bcIntent.setAction("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(bcIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored STATUS key in step; commit writes synchronously on the worker
     * thread, so a readStatus call made after it returns sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs =
            getSharedPreferences("com.lormelin.momolandnewsong.Audio344058.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field when it runs, so callers update the status first; filename and id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String plid) {
        Intent bcIntent = new Intent();

        bcIntent.setAction("com.lormelin.momolandnewsong.Audio344058.PlaylistManager.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.STATUS",
                          status.name());

        if (filename != null) {
            bcIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME", filename);
        }

        if (plid != null) {
            bcIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.PLAYLIST_ID", plid);
        }

        broadcaster.sendBroadcast(bcIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet, for example before the service has handled
     * its first intent.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences("com.lormelin.momolandnewsong.Audio344058.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            status =
                PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion counts as loading, so this is true for either LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True for SAVING and also for EXPANDING, matching the status set while an expansion is
     * running.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Action and broadcast names begin with this prefix; extra keys use a different prefix, which
     * lacks the Audio344058 part.
     */
    public static String getActionPrefix() {
        return "com.lormelin.momolandnewsong.Audio344058.PlaylistManager.";
    }
}
