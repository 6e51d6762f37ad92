/*
 * Shows a list of tracks and drives a bound AudioService, mostly through start intents, with play,
 * pause, seek, previous, next, shuffle and repeat controls. Each track can also be set as a
 * ringtone, notification or alarm sound, shared, cached for offline play, or opened in a
 * track-info dialog. When the track types make the playlist expandable, it comes from
 * Audio344113_PlaylistManager, which answers load, expand and save requests with local broadcasts
 * that PlaylistManagerReceiver handles; otherwise onCreate builds it directly from resource
 * arrays. onStart binds the audio and cache services and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so every binding and receiver lives only between those two
 * calls. Most control and receiver paths act only when isPlayingPlaylist holds, and shuffle and
 * repeat modes are kept in a shared preferences file and copied onto both the activity's and the
 * service's playlist.
 */
package com.lormelin.momolandnewsong;

import android.Manifest;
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
 * Serves as the click listener for the player buttons and as the adapter's track-click and
 * context-menu listener, so a row tap reaches onTrackClick and a long press reaches
 * onCreateTrackContextMenu with the row position.
 */
public class Audio344113 extends AndromoActivity
        implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextMenuListener {
    private static boolean debugEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the fixed key used there.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list the screen shows. When it matches the service's playlist, onServiceConnected
     * replaces it with the service's own instance, so afterwards a change to its current index or
     * mode also changes what the service plays.
     */
    private Playlist playlist;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated anew each time onCreateDialog builds the showing-track-info dialog; onPrepareDialog
     * fills its views and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved only while the dialog is
     * showing, reset to 0 whenever new info arrives, and applied by a posted scrollTo once the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the dialog's sections in fields instead of in views, so they can travel
     * through the saved state bundle and be put back by onPrepareDialog after a restart; an empty
     * or null value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Non-null means the getting-info dialog is active; it
     * is saved as a parcelable so that after a restart the dialog reappears and onPrepareDialog
     * starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The last text put in the title view. It is recorded even while the view is missing, saved
     * across restarts, and compared with the no_track string to decide whether the service title
     * may overwrite it.
     */
    private String statusText;
    private TextView trackTitleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each receiver field is non-null exactly between its registration in onStart and its
     * unregistration in onStop; the null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheListener cacheListener;

    /**
     * Holds the app-name resource looked up once in onCreate; the share paths pass it to
     * AppInfo.getAppName for the fallback message.
     */
    int appNameRes = -1;
    /**
     * These two carry a sound request across permission dialogs and the system settings screen.
     * Every exit path resets both to -1, and onActivityResult only resumes when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is true for expandable
     * playlists and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when refresh progress was requested before the menu item existed. onCreateOptionsMenu
     * then shows the progress, and hideRefreshProgress clears the flag.
     */
    private boolean refreshProgressVisible;
    private boolean retainingConfig;

    private MenuItem refreshMenuItem;

    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it, and
     * it is saved so the dialog's contents are refilled after a restart.
     */
    boolean showingTrackInfo;
    MetadataTask metadataTask;
    /**
     * Stream URL whose status-page fetch last failed with an HTTP error or a non-status page. It
     * is written by StreamInfoCallback and read when a later fetch decides whether to try again;
     * volatile makes the write visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types allow expansion, so the playlist is managed by
     * Audio344113_PlaylistManager; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private Audio344113.CacheRefreshTask cacheRefreshTask;

    /**
     * Starting tints for the controls until applyColorTheme replaces them. Primary colours play,
     * pause, next, previous and the texts; secondary is the muted tint for shuffle and repeat when
     * they are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played once, either when
     * the service connects or when the track list is refreshed, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Requests that track 0 be played once the playlist and the service are both present; it is
     * cleared after use in onServiceConnected and refreshTrackList.
     */
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null, since it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * One Toast is reused so that rapid shuffle or repeat messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * serviceBound follows the connection callbacks, while bindPending marks a bindService call
     * whose callback has not come yet; either flag makes onStop unbind and keeps onStart from
     * binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Flipped by each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it from metadata callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Builds the controls and track list, restores track-info and refresh state from the bundle,
     * and then either builds the playlist from resources or asks the playlist manager to load it.
     * The service bind itself waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio344113_activity_title);

        // The music-controls stub is inflated here, before any control lookups, so that play,
        // pause and the other buttons exist when findViewById is called below.
        final ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            includePlayer(musicControls);
        }

        // playButton is looked up only if still null, sharing the lazy lookup that
        // updatePlayButtons uses.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackRecycler = findViewById(R.id.recycler);
        // Fixed size lets the recycler skip re-measuring itself when rows change, which suits the
        // frequent notifyDataSetChanged calls made below.
        trackRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(layoutManager);

        // -1 means the app-name resource has not been looked up yet.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppName(this);
        }

        // True when track info was being shown or fetched before the restart
        boolean restoringTrackInfo;
        // Keys read here must match those written in onSaveInstanceState exactly, including
        // LastBad7Html as it is spelled.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as restoring track info, which makes the playlist
            // load below use a maximum age of 0 instead of one day.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view so it does not fall back to the
            // no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested; the value is consumed once the service connects
            // or the list is refreshed.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The activity starts a load or builds a playlist only when the manager is idle; while it
        // is loading or expanding, the result arrives later through PlaylistManagerReceiver.
        if (!Audio344113_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio344113_track_types, R.array.Audio344113_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The normal maximum age is 24L * 60 * 60 * 1000 = 86,400,000 milliseconds, one
                // day; with track info being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60 * 60 * 1000 : 0L);
            } else {
                // Non-expandable case: the playlist is built at once from the resource arrays
                // under a fixed storage key, with the stored shuffle and repeat modes and the
                // class name as its id.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio344113/playlist_819725_681005_344113";
                final Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio344113_track_files, R.array.Audio344113_track_titles,
                        R.array.Audio344113_track_descriptions, R.array.Audio344113_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.playlistMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is still needed for
            // onStop and the refresh item; after a restart it comes from the bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio344113_track_types, R.array.Audio344113_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio344113_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets refreshProgressVisible, and
                // onCreateOptionsMenu shows the progress later.
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.show(this, contentAdLayout);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyColorTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // -1 keeps the previous toolbar colour and leaves the controls' background unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }

        }
        // A titleTextColor of -1 falls back to the theme-derived colours.
        applyColorTheme(titleTextColor);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio344113_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated first, so the title is remembered for the saved state even when the
     * view cannot be found.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is cached after the first successful lookup; onStop does not clear this cache,
     * unlike the title view and seek bar.
     */
    private void setCurrentTime(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(final String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Stops the pause blink and forces the time view visible, since the blinker may have stopped
     * it in its invisible phase; without a view it does nothing.
     */
    private void showCurrentTime() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * controls. Until onServiceConnected fires, the controls show the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a player type changed elsewhere is picked up when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first connection is still on its way; onStop
        // resets both flags.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action and player type 0 travel in the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent intent = new Intent("com.lormelin.momolandnewsong.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.lormelin.momolandnewsong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // All five service broadcasts go to one receiver, which later drops them unless the
        // service is playing this playlist.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.lormelin.momolandnewsong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lormelin.momolandnewsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lormelin.momolandnewsong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lormelin.momolandnewsong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lormelin.momolandnewsong.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.lormelin.momolandnewsong.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter
                    .addAction("com.lormelin.momolandnewsong.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneIntentFilter);
            }
        }

        // The manager's actions carry this activity's prefix, so broadcasts for other audio
        // screens do not reach this receiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistIntentFilter =
                    new IntentFilter(
                            "com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // At this point the service is usually not connected yet, so this mostly shows the idle
        // state: disabled seek bar, 0:00 times and the no_track title.
        updatePlayerControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and player state each time the activity leaves the
        // foreground; refreshTrackList reads the position back.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, since an expansion
        // saves when it finishes.
        if (playlistExpandable) {
            if (!Audio344113_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The background cache refresh is cancelled, because it reads the playlist and the cache
        // service that are unbound just below.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds when bound or when a bind is still pending. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are dropped so the next lookup finds the current views after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears refreshProgressVisible; a running expansion
        // shows progress again through onCreate or onRestart.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the metadata task and clearing the pending item keep a late result from using
        // a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate treats its presence as a fetch to restart.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog and saved only while it is showing;
        // otherwise the bundle keeps no offset and 0 is used.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share shows as an always-visible action with its icon when enabled; otherwise the item
        // is removed from the inflated menu.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference is stored so
        // showRefreshProgress and hideRefreshProgress can expand or collapse it, and progress
        // requested earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made through the shuffle and repeat buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.PlaylistMode pm = getShuffleMode();
                final MenuItem subItem = shuffleSubMenu.findItem(
                        pm == Playlist.PlaylistMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode rm = getRepeatMode();
                int menuItemId = 0;
                // The default label shares the OFF branch, so any other repeat value checks the
                // off entry.
                switch (rm) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem subItem = repeatSubMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled go on to the base class. The shuffle items leave handled false, so
     * after changing the mode they are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position first, then starts a full expansion that replaces
            // the playlist when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // The stop is sent as a start intent with the service's own stop action and class;
                // with no service connected, nothing is sent.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat items act only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String message = "";
                // The message is built from the service's title when a track is loaded, ignoring
                // an empty title or the no_track placeholder. For a title "A" and an item with
                // link U, the message is the listening_to text for "A", a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() > 0 && !nowPlayingText.equals(
                                getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                // An empty message falls back to listening_to with the app name, so the share
                // sheet always gets some text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;

        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends a LOAD request with the playlist file name and maximum age. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent loadIntent = new Intent(
                "com.lormelin.momolandnewsong.Audio344113.PlaylistManager.action.LOAD", null,
                Audio344113.this, Audio344113_PlaylistManager.class);
        loadIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME",
                "Audio344113_playlist.json");
        loadIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Builds an empty template playlist with the stored modes and hands it to the manager through
     * its static setter before the intent is sent, so the service finds it when the request runs.
     * Resource ids name the arrays to expand, and SAVE_AFTER_EXPANDING makes the manager save the
     * result.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.lormelin.momolandnewsong.Audio344113.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio344113_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio344113/playlist_819725_681005_344113";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio344113_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio344113_track_files);
        expandIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio344113_track_titles);
        expandIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio344113_track_descriptions);
        expandIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio344113_track_types);
        expandIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME",
                "Audio344113_playlist.json");
        expandIntent.putExtra(
                "com.lormelin.momolandnewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * One preferences file, opened with mode 0 (MODE_PRIVATE), holds the shuffle and repeat modes
     * under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.lormelin.momolandnewsong.AudioActivity", 0);
    }

    /**
     * The stored name wins and defaults to OFF. Enum valueOf never returns null, so the fallbacks
     * below run only when no preferences object is returned, and an unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the stored PLAYLIST_MODE defaults to SEQUENTIAL, and the
     * playlist or service fallbacks apply only without a preferences object.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * persists it with a synchronous commit, and toasts the message if one is given. Menu calls
     * pass null, so no toast appears.
     */
    private void setShuffleMode(final Playlist.PlaylistMode mode, final String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // When both fields hold the same instance, it was already shuffled above, so it is
                // not shuffled a second time; with no activity playlist, the service's list is
                // always shuffled.
                if (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's playlist through its field;
     * the same instance may receive both, which is harmless. The value is then persisted for
     * getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, and any other mode through the default label, resets the drawable and uses the
     * muted secondary colour; SHUFFLE keeps the drawable and takes the primary colour.
     */
    private void updateShuffleIcon(final Playlist.PlaylistMode mode) {
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = primaryColor;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondary; ONE_TRACK uses the repeat-one icon; ALL_TRACKS
     * uses the plain icon. Both of the latter end in primary.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = primaryColor;
            switch (mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
            }
            // Every mode ends with this SRC_IN filter, which tints the whole icon in the chosen
            // colour.
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records which sound and track to set, then asks for confirmation. OK opens the system
     * write-settings page for this package with request code 50; cancel, back or any other button
     * clears the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.lormelin.momolandnewsong"));
                                // Request code 50 is handled in onActivityResult, which continues
                                // with the stored request once the permission is present.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // On return from the settings page the grant is checked again; if present, the
                // request continues through setTrackAsSound, which may still ask for storage
                // permission.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The permission request codes are the SOUND_TYPE values, so each grant maps to its ringtone
     * type. Whatever the outcome, including other codes passed to the base class, the pending
     * fields are cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SOUND_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SOUND_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SOUND_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Names the sound type for toasts. Any type other than alarm, notification or ringtone throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, the item not a
     * live stream, and telephony present for ringtones. Each failure shows its own toast;
     * otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(final int itemIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(Audio344113.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.lormelin.momolandnewsong.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.lormelin.momolandnewsong.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.lormelin.momolandnewsong.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending fields are set first because the rationale dialog's OK button requests the
     * permission with pendingRequestCode, which equals requestCode unless changed in between.
     */
    private void setTrackAsSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the confirmation dialog comes before the
            // permission request; otherwise the system prompt appears directly, answered in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio344113.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio344113.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted, so the sound is set now and the pending fields
            // are cleared. Any other code does nothing.
            switch (requestCode) {
                case SOUND_TYPE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SOUND_TYPE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SOUND_TYPE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Write-settings permission exists only from API 23 on; on earlier versions the check always
     * succeeds.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as telephony present; only a reported PHONE_TYPE_NONE, as
     * on Wi-Fi-only devices, returns false and hides or blocks the ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //
    // Listens for messages from SetRingtoneService.
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the service's RINGTONE_SET and ERROR actions; both branches
         * currently take no action.
         */
        @Override
        public void onReceive(final Context context, final Intent receiverIntent) {
            final String action = receiverIntent.getAction();

            if ("com.lormelin.momolandnewsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lormelin.momolandnewsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Unwraps the service from the binder's reference, selects the shared cache file, then merges
     * this activity's own cache file into it; the merge must follow the selection so the entries
     * land in the shared cache. Cache states are then reconciled against the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio344113_cache.dat");
            refreshCacheStates();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder holds a reference to the service; it is read once per connection and kept
            // until onDestroy.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            // If the service is paused on this playlist, the time display starts blinking to show
            // the pause.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same tracks is adopted, so the activity
                // and service share one instance and its current index; an empty or missing one is
                // replaced with the activity's list. A service playlist with different tracks is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final TrackAdapter adapter = (TrackAdapter)trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay runs only here, after the playlists are reconciled, so
                // playTrack sends the right index; the explicit index wins over the pending track
                // 0.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons are refreshed from the stored modes, which the playlist assignments above do
            // not change.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * True only when both objects exist and the service's playlist has the same tracks as the
     * screen's; it guards most controls and every service broadcast.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Re-finds the seek bar, then shows either the idle state (disabled bar, 0:00 times, no_track
     * title) or the service's track: duration as maximum, current position and times, and a
     * progress tick one second later while playing.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when no title view was
                    // cached, nothing was shown, or no_track is shown, so an error or now-playing
                    // text is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String currentTimeText = "0:00";
                    final int currentPos = audioService.getPosition();
                    // -1 means the service has no position yet; the bar then shows 0 and the time
                    // stays at 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTimeText = TimeFormat.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeText);

                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ?
                            TimeFormat.format(duration) :
                            "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call. Only user drags act: they seek the
                // service while it plays this playlist, and the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                            final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // The play or pause button follows the service's playing state, further limited in
                // updatePlayButtons to this playlist.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing and
     * isPlayingPlaylist holds. A button that is missing from the layout is skipped.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        final boolean showPauseButton = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Updates the seek bar part of the player as the track is playing.
    //
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself one second later only while the service is playing, so the tick ends on
        // its own after a pause or stop; nothing runs when the service or seek bar is gone.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPos = audioService.getPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //
    // Listens for messages from AudioService.
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast unless the service is playing this playlist, so a service playing
         * another screen's tracks cannot change these controls.
         */
        @Override
        public void onReceive(final Context context, final Intent receiverIntent) {

            final String action = receiverIntent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.lormelin.momolandnewsong.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = receiverIntent.getStringExtra(
                        "com.lormelin.momolandnewsong.extra.STATE");
                receiverIntent.getIntExtra("com.lormelin.momolandnewsong.extra.PLAYER_TYPE", 0);
                // The state name must match a PlayerState constant exactly; a missing or unknown
                // name makes valueOf throw.
                final AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(stateName);

                switch (playerState) {
                    // Preparing shows the pause button at once and resets the bar and time to zero
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing rebuilds the controls, which also restarts the one-second progress
                    // tick, and stops any pause blink.
                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        showCurrentTime();
                        break;

                    // Paused starts the blink; the next showCurrentTime call, on Playing,
                    // Preparing or Stopped, ends it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the bar and time and clears the title, unless the title is
                    // still the no_track text, which stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        showCurrentTime();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                }

                // The rows are redrawn after every state change so that the playing marker in the
                // list follows the service.
                final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lormelin.momolandnewsong.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position comes in milliseconds, like the bar's maximum from
                // getDuration, and is formatted by TimeFormat.
                if (seekBar != null) {
                    int position = receiverIntent.getIntExtra(
                            "com.lormelin.momolandnewsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.lormelin.momolandnewsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = receiverIntent
                        .getStringExtra("com.lormelin.momolandnewsong.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked when the service has
                // already stopped and a title other than no_track is shown, so a late update does
                // not bring back a stopped track's name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lormelin.momolandnewsong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lormelin.momolandnewsong.broadcast.ERROR".equals(action)) {
                final String errorMessage = receiverIntent
                        .getStringExtra("com.lormelin.momolandnewsong.extra.ERROR_MESSAGE");
                // A service error replaces the title text; a broadcast without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //
    // Listens for messages from Audio344113_PlaylistManager.
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the manager's answers. Loaded and expanded playlists replace the screen's list,
         * a failed load falls back to expansion, and an expansion error ends the refresh progress.
         */
        @Override
        public void onReceive(final Context context, final Intent receiverIntent) {
            final String action = receiverIntent.getAction();

            if ("com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced: the service is re-pointed only if
                // it has no playlist or holds one with the same tracks as the old list.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();

                final Playlist managerPlaylist = Audio344113_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // The stored modes override whatever the loaded file contained, so user
                    // choices survive a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    refreshCacheStates();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A track-info fetch held back in onPrepareDialog while the playlist was
                    // missing is started now by showing the dialog again, unless a fetch is
                    // already running.
                    if (pendingTrackInfoItem != null && metadataTask == null) {
                        showDialog(DIALOGID_GETTING_TRACK_INFO);
                    }
                    // The loaded list is saved straight back through the manager, which requires
                    // the static current playlist to be set, as savePlaylist does.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, for example one older than the maximum age, leads to a
                // full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();

                final Playlist managerPlaylist = Audio344113_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    refreshCacheStates();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (pendingTrackInfoItem != null && metadataTask == null) {
                        showDialog(DIALOGID_GETTING_TRACK_INFO);
                    }

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lormelin.momolandnewsong.Audio344113.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING ends the
                // refresh progress, and saving or loading errors are ignored here.
                final String status = receiverIntent.getStringExtra(
                        "com.lormelin.momolandnewsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
                    switch (pmStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                    }
                }
            }
        }
    }

    /**
     * Hands nextPlaylist to the service. When both playlists hold the same tracks, the service's
     * current track and player state are carried over first. If the service holds a different
     * playlist with different tracks, it returns early and the service keeps its own. With no
     * service playlist, nextPlaylist is handed over as it is.
     */
    private void syncPlaylist(final Playlist nextPlaylist) {
        // Callers pass the playlist field itself, so the isSameAs test below checks whether the
        // service already holds that list.
        if (audioService != null && nextPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCursor();
                if (!servicePlaylist.isSameAs(playlist)) {
                    final boolean tracksAreTheSame = servicePlaylist.matches(nextPlaylist);
                    if (!tracksAreTheSame) {
                        return;
                    }
                    // The service playlist's own index is trusted only if it points at the item
                    // the service is actually on. Otherwise that item is looked up in nextPlaylist,
                    // first with indexOf and then by URI, and -1 means not found.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = nextPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = nextPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves nextPlaylist's current index as it was.
                    if (nextPlaylist.isValidIndex(currentTrackIndex)) {
                        nextPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's player state is copied even when both lists are the same, so
                // savePlaybackState stores the real state.
                nextPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(nextPlaylist);
            // startIndex is reset to 0 after every hand-over, as the other places that call
            // setPlaylist also do.
            audioService.startIndex = 0;
        }
    }

    //
    // Listens for broadcast messages from the Cache service.
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent receiverIntent) {
        }
    }
    /**
     * Set by cacheServiceConnection when the cache service connects; the context-menu paths fall
     * back to start intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Reconciles the tracks' cache records in the background, replacing a refresh still running
     * for an earlier playlist.
     */
    private void refreshCacheStates() {
        // An AsyncTask can be executed only once, so each refresh cancels the earlier task and
        // creates a new one; the activity reference is set before execute so doInBackground can
        // read it.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    /**
     * True only for a non-empty path whose file exists at the location the cache service maps it
     * to; false when the cache service is not bound.
     */
    private boolean isCachedFileAvailable(final String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) turned into 0, plus the
     * player state and current track, in this activity's private preferences. refreshTrackList
     * scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A color of -1 derives the primary colour as the contrast of the toolbar theme's primary; any
     * other value is used as it is. Secondary is a muted blend used for shuffle and repeat in
     * their off state. Without a toolbar theme, both end up equal, and with a color of -1 the primary
     * keeps its previous value.
     */
    private void applyColorTheme(final int color) {
        // Example: with a dark toolbar primary, the contrast colour becomes the primary tint;
        // passing an explicit colour skips the theme lookup.
        if (color == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getThemePrimaryColor(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }

        // Secondary starts equal to primary and is blended with the theme colour only when a
        // toolbar theme is defined.
        secondaryColor = primaryColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getMutedColor(
                    ThemeUtils.getThemePrimaryColor(this, toolbarThemeId), primaryColor);
        }

        // Play, pause, previous, next and both time texts take the primary colour; shuffle and
        // repeat start secondary, and their update methods retint them by mode.
        final ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Inflates the player controls into the stub. An inflated id of View.NO_ID keeps the id
     * declared on the layout root.
     */
    private void includePlayer(final View stub) {
        // The cast assumes the passed view is a ViewStub, as onCreate supplies.
        if (stub != null) {
            ((ViewStub)stub).setLayoutResource(R.layout.music_controls);
            ((ViewStub)stub).setInflatedId(View.NO_ID);
            View view = ((ViewStub)stub).inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; dismissing
     * with back or outside the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the analytics event name, "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each tick flips the current-time view between visible and invisible using blinkVisible. It
     * is started on pause and stopped by showCurrentTime; without a view the tick does nothing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The playlist is handed over through the manager's static setter before the SAVE request, so
     * the service writes this exact object to the playlist file.
     */
    private void savePlaylist() {
        final Intent savePlaylistIntent = new Intent(
                "com.lormelin.momolandnewsong.Audio344113.PlaylistManager.action.SAVE",
                null, Audio344113.this, Audio344113_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.lormelin.momolandnewsong.PlaylistManager.extra.FILENAME",
                "Audio344113_playlist.json");
        Audio344113_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status re-expands; a
        // SAVED status reloads with a one-day maximum age of 86,400,000 milliseconds.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus pmStatus = Audio344113_PlaylistManager.getStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.show(this, contentAdLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // The group id carries the action and the item id carries the row position, so
        // onContextItemSelected recovers both: 6 track info, 1 to 3 sounds, 4 share, 11 to 19
        // cache and playback actions.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6,
                        position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, matching setAsSound's refusal on Wi-Fi-only
            // devices.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SOUND_TYPE_RINGTONE,
                        position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(SOUND_TYPE_NOTIFICATION,
                        position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(SOUND_TYPE_ALARM,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        position, 0,
                        R.string.audio_context_menu_share);
            }

            // The cache entries go with a remote track that is not a live stream, as groups 11 and
            // 12 of onContextItemSelected require.
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                menu.add(11,
                        position, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(12,
                        position, 0,
                        R.string.audio_context_menu_download);
                menu.add(13,
                        position, 0,
                        R.string.audio_context_menu_cancel_download);
                menu.add(14,
                        position, 0,
                        R.string.audio_context_menu_play);
                menu.add(16,
                        position, 0,
                        R.string.audio_context_menu_pause);
                menu.add(17,
                        position, 0,
                        R.string.audio_context_menu_stop);
                menu.add(18,
                        position, 0,
                        R.string.audio_context_menu_restart);
                menu.add(19,
                        position, 0,
                        R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int viewId = v.getId();

            // Play hands the screen's playlist to the service and starts the current index, or 0
            // without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Audio344113.this, audioService.getClass());
                    playIntent.putExtra("com.lormelin.momolandnewsong.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lormelin.momolandnewsong.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio344113.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio344113.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they move the playlist's own cursor and redraw the rows, or toast when there is
                // no playlist.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, Audio344113.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.playPrevious();
                    final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio344113.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceSource.MANUAL);
                    final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs on a raw AsyncTask and reads the activity's fields from the background thread;
     * doInBackground returns a Boolean that tells onPostExecute whether any cache record changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio344113 activity;

        /**
         * Prepare the list of cache indicators in background.
         *
         * @param params Unused.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            final Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                final boolean downloadEnabled = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    // When the service plays other tracks, no row counts as current, so the empty
                    // item matches nothing below.
                    final boolean isCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays other tracks, AudioItem.empty() is used as the current
                    // item.
                    final AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        final AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isCurrentTrack = item.isSameTrack(currentItem);
                            // Only URIs the cache service already tracks are reconciled; untracked
                            // tracks keep no record.
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved record whose file is gone, or whose caching is now
                                // disabled, is marked unsaved. Example: a saved track whose file
                                // was deleted becomes unsaved and sets result to true.
                                if (cacheItem.saved) {
                                    if (!(downloadEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.ItemState state = cacheItem.state;
                                // Queued downloads are resumed when queueing is enabled, subject
                                // to the same cacheable and non-live checks as the context menu.
                                if (queueEnabled && state == CacheItem.ItemState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.ItemState.PLAYING ||
                                        state == CacheItem.ItemState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.ItemState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state the record is
                            // left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                final CacheItem.ItemState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.ItemState.STREAMING;
                                    } else {
                                        state = CacheItem.ItemState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.ItemState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(uri, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded reconciliation runs; play
                    // states are left untouched.
                    final int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        final AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            final String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Notify the list that the data it uses has changed.
         *
         * @param result Whether any cache state was changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            final Boolean hasChanged = (Boolean)result;

            if (!isCancelled()) {
                if (hasChanged && activity.trackRecycler != null) {
                    final RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateTrackContextMenu; -1 goes straight to the
        // base class.
        final int menuItemId = menuItem.getItemId();
        if (menuItemId != -1) {
            final int groupId = menuItem.getGroupId();

            // The track-info entry only records the item and shows the getting-info dialog;
            // onPrepareDialog starts the fetch.
            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(menuItemId);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOGID_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // Set for actions that are reported as an analytics event
            boolean trackEvent = false;

            // Each sound entry first needs write-settings permission, which
            // requestSettingsPermission obtains through the settings screen; setTrackAsSound then
            // checks storage permission before setting the sound.
            switch (groupId) {
                case SOUND_TYPE_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(SOUND_TYPE_RINGTONE, menuItemId);
                        } else {
                            requestSettingsPermission(SOUND_TYPE_RINGTONE, menuItemId);
                        }
                    }
                    break;

                case SOUND_TYPE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(SOUND_TYPE_NOTIFICATION, menuItemId);
                        } else {
                            requestSettingsPermission(SOUND_TYPE_NOTIFICATION, menuItemId);
                        }
                    }
                    break;

                case SOUND_TYPE_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(SOUND_TYPE_ALARM, menuItemId);
                        } else {
                            requestSettingsPermission(SOUND_TYPE_ALARM, menuItemId);
                        }
                    }
                    break;

                // Shares one row's text. An empty result falls back to the app-name message, and a
                // missing item or playlist only shows a toast.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        AudioItem item = null;
                        if (playlist != null) {
                            item = playlist.getItem(menuItemId);
                            if (item != null) {
                                String shareText = buildShareText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Download-and-play builds a PendingIntent for PLAY carrying the track index,
                // playlist id, manager prefix, optional title and a pending load intent, then
                // queues the download with it. Two separate RequestCodes.next values keep the two
                // PendingIntents distinct, since PendingIntent matching ignores extras.
                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuItemId);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent(
                                    "com.lormelin.momolandnewsong.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.lormelin.momolandnewsong.extra.TRACK_INDEX", menuItemId);
                            playIntent.putExtra("com.lormelin.momolandnewsong.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lormelin.momolandnewsong.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lormelin.momolandnewsong.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio344113_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lormelin.momolandnewsong.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio344113_PlaylistManager.createLoadIntent(this,
                                    "Audio344113_playlist.json");
                            playIntent.putExtra("com.lormelin.momolandnewsong.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD start intent with AUTOPLAY carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.url, false, true, autoplayIntent);
                            } else {
                                final Intent serviceIntent = new Intent(
                                        "com.lormelin.momolandnewsong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.lormelin.momolandnewsong.extra.FROM_URI", item.url);
                                serviceIntent.putExtra("com.lormelin.momolandnewsong.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.lormelin.momolandnewsong.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(serviceIntent);
                            }
                            trackEvent = true;
                        }
                    }
                    break;

                // Download only: same checks as group 11, but nothing plays afterward, and
                // AUTOPLAY is false when a start intent is used.
                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuItemId);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url);
                            } else {
                                final Intent serviceIntent = new Intent(
                                        "com.lormelin.momolandnewsong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.lormelin.momolandnewsong.extra.FROM_URI", item.url);
                                serviceIntent.putExtra("com.lormelin.momolandnewsong.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one the entry does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(menuItemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(menuItemId);
                    trackEvent = true;
                    break;

                // Pause and stop act only when this row is the current index of the playlist the
                // service is playing; autoplay is switched off before the intent is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylist =
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(menuItemId);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null,
                                            Audio344113.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylist =
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(menuItemId);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null,
                                            Audio344113.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restart seeks the playing track to 0 and resets its saved cache position; for
                // any other row only the saved position is reset, which needs the cache service.
                // The rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylist =
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(menuItemId);
                        boolean itemListChanged = false;

                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                final String uri = playlist.getUrl(menuItemId);
                                audioCacheService.setSavedPosition(uri, 0);
                            }
                            itemListChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                final String uri = playlist.getUrl(menuItemId);
                                audioCacheService.setSavedPosition(uri, 0);
                                itemListChanged = true;
                            }
                        }

                        if (itemListChanged) {
                            final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly or through a DELETE start intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuItemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                final Intent deleteIntent =
                                        new Intent("com.lormelin.momolandnewsong.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.lormelin.momolandnewsong.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Only the play and download-and-play entries count as analytics events.
            if (trackEvent) {
                getEventAction();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * May be called from a metadata task's callback, so all dialog work is posted to the UI
     * handler. The fetch state is cleared at once so a state save does not restart it.
     */
    private void showTrackInfo(final AudioItem item, final ResultData resultData) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOGID_GETTING_TRACK_INFO);
                    // An empty or missing result shows only the item title. Otherwise, for a title
                    // "X" and song "Y", the title becomes "X", two line separators, then "Y", and
                    // the status lines list online state, listeners, peak, maximum and bitrate.
                    if (resultData == null || resultData == ResultData.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = resultData.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + resultData.getSongTitle() : item.title;
                        String shoutcastMetadata = getString(resultData.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners,
                                        resultData.currentListeners, resultData.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, resultData.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, resultData.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, resultData.bitrate);
                        trackInfoShoutcast = shoutcastMetadata;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOGID_SHOWING_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Ids for the two managed dialogs; showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog all key on them.
     */
    private static final int DIALOGID_GETTING_TRACK_INFO = 3;
    private static final int DIALOGID_SHOWING_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            // The info view is inflated per dialog instance and kept in trackInfoView so
            // onPrepareDialog and onSaveInstanceState can reach it; OK or cancel marks the dialog
            // as closed.
            case DIALOGID_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builderEx = new AlertDialog.Builder(this);
                dialog = builderEx
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOGID_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog so
                // it is rebuilt next time; with no task running it is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOGID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }

        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View view;

        switch (id) {
            case DIALOGID_SHOWING_TRACK_INFO:
                // Fills the title and each section; a section whose text is null or empty has its
                // heading, divider line and text hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title is replaced by the track_has_no_title string.
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(titleText);
                    }
                    // Artist
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling at once would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOGID_GETTING_TRACK_INFO:
                // Starts the fetch each time the progress dialog is prepared, including after a
                // restart restores pendingTrackInfoItem.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Live stream
                        if (isNewBadHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            final StreamInfoCallback listener = new StreamInfoCallback(this, item);
                            final StreamMetadataTask task = new StreamMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ResultData.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final MetadataCallback listener = new MetadataCallback(this, item);
                        // A local asset is opened from the playlist folder. Example: folder
                        // "music" and url "a.mp3" give "music/a.mp3"; an empty or null folder uses
                        // the url alone.
                        if (item.isLocal()) {
                            // After a restart the playlist may still be loading; its folder is
                            // needed, so the fetch starts once the playlist manager hands it over.
                            if (playlist == null) {
                                break;
                            }
                            final AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                String assetFileName = item.url;
                                final String folderName = playlist.folder;
                                if (folderName != null && !"".equals(folderName)) {
                                    assetFileName = folderName + "/" + assetFileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetLoadFailure(this, item));
                                }
                            }
                        } else {
                            // Media URL
                            final RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, as when the dialog is restored with nothing to fetch,
                    // a posted runnable removes it and toasts the failure.
                    if (handler != null) {
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    private boolean isNewBadHtml(final String url) {
        // A null URL never counts as new, so it is never fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; with a link, a space
     * and the URL follow. Without a title the URL alone is used, and the result is wrapped in the
     * listening_to string.
     */
    private String buildShareText(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    title = result + ")";
                }
                result = item.hasLink() ? (title.length() > 0 ?
                        title + " " : title) + item.url :
                        title;
            } else {
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * These values double as context menu group ids and permission request codes.
     */
    private static final int SOUND_TYPE_ALARM = 3;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_RINGTONE = 1;

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * list position. A pending autoplay runs only when the service is stopped, or paused on
     * another playlist, and is consumed either way.
     */
    private void refreshTrackList() {
        if (trackRecycler == null) {
            return;
        }

        if (trackRecycler.getAdapter() == null) {
            trackRecycler.setAdapter(new TrackAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio344113));
        } else {
            final TrackAdapter adapter = (TrackAdapter)trackRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean isPlayingThisPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (autoPlayPending) {
                    final boolean isPlayingThisPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay pending there is nothing more to do.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as a row not bound yet, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index is set first so the adapter and service see the chosen track. The item
     * comes from the adapter, and nothing is sent without one or without a connected service.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final TrackAdapter adapter = (TrackAdapter)trackRecycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, Audio344113.this, audioService.getClass());
            playIntent.putExtra("com.lormelin.momolandnewsong.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);
            // The cached title view is dropped so the next update looks it up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent,
                        audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Without the refresh menu item the request is remembered in refreshProgressVisible, and
     * onCreateOptionsMenu shows the progress once the item exists.
     */
    private void showRefreshProgress() {
        boolean doPostpone = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            doPostpone = false;
        }

        refreshProgressVisible = doPostpone;
    }

    private void hideRefreshProgress() {
        // Collapses the refresh action when the item exists and always clears the postponed flag.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressVisible = false;
    }

    /**
     * Forgets the finished fetch, as showTrackInfo does, so a state save does not start it again.
     */
    private void clearTrackInfoState() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Newly filled fields are shown from the top.
     */
    private void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track-info dialog made for an earlier track, so the next showDialog builds it anew.
     */
    private void refreshTrackInfoView() {
        removeDialog(DIALOGID_SHOWING_TRACK_INFO);
    }

    /**
     * Keeps a direct reference to the activity. A downloaded result goes through showTrackInfo,
     * which posts its work to the UI handler.
     */
    static final class StreamInfoCallback
        implements StreamMetadataTask.DownloadListener {

        StreamInfoCallback(Audio344113 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onDownloaded(ResultData data) {
            owner.showTrackInfo(item, data);
        }

        @Override
        public final void onError(String result, int errorCode) {
            // Only an HTTP error or an answer that is not a status page keeps the stream URL in
            // lastBadHtml, so its status page is not fetched again. All other codes are ignored.
            switch (errorCode) {
                default:
                    break;

                case StreamMetadataTask.HTTP_ERROR:
                case StreamMetadataTask.NOT_A_STATUS_PAGE:
                    owner.lastBadHtml = result;
                    break;
            }
        }

        private final Audio344113 owner;
        private final AudioItem item;
    }

    /**
     * Fills the dialog fields from the fetched info, with artist, album and year empty when no
     * info came back. It removes the old info dialog so showDialog builds a fresh one for this
     * track.
     */
    static final class MetadataCallback implements TrackInfoCallback {

        MetadataCallback(Audio344113 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            owner.removeDialog(DIALOGID_GETTING_TRACK_INFO);
            owner.clearTrackInfoState();
            owner.trackInfoTitle = item.title;

            if (trackinfo != null) {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;

            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.updateTrackInfoFields();
            owner.showingTrackInfo = true;
            owner.refreshTrackInfoView();
            owner.showDialog(DIALOGID_SHOWING_TRACK_INFO);
        }

        private final Audio344113 owner;
        private final AudioItem item;
    }

    /**
     * Shows the item's own title and description when its asset could not be opened, with every
     * other section empty and therefore hidden.
     */
    static final class AssetLoadFailure implements Runnable {

        AssetLoadFailure(Audio344113 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOGID_GETTING_TRACK_INFO);
            owner.clearTrackInfoState();
            owner.refreshTrackInfoView();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.updateTrackInfoFields();
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOGID_SHOWING_TRACK_INFO);
        }

        private final Audio344113 owner;
        private final AudioItem item;
    }

    /**
     * Removes the progress dialog and shows a toast that the info could not be fetched.
     */
    static final class ClearTrackInfoRunnable implements Runnable {

        ClearTrackInfoRunnable(Audio344113 audio) {
            owner = audio;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOGID_GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio344113 owner;
    }
}
