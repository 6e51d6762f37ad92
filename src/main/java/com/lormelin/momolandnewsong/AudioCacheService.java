/*
 * Keeps the in-memory map of audio download entries for the currently selected cache file. It
 * starts the downloader, saver, loader and updater services and keeps that map in step with their
 * progress. Public methods such as enqueueDownload, cancelDownload, deleteCachedFile and
 * selectCache start those helper services with intents, and four inner receivers turn the helpers'
 * local broadcasts back into item states on cacheMap and into this service's own AudioCache
 * broadcasts. activeDownloads and pendingDownloads track downloads this service counted; when the
 * count falls to zero the service saves if lastChangeTime is newer than lastSaveTime and leaves
 * the foreground. savingFileName and loadingFileName stop a second save or load of the same file
 * while one runs, and a static registry lets the saver, loader and later instances find a cache
 * map by file name.
 */
package com.lormelin.momolandnewsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as an AudioCacheListener and is bound through onBind or driven by start intents. All state
 * lives on the main thread's receivers and callbacks, and the static registry is shared by every
 * instance.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
  /**
   * Static registry from cache file name to its in-memory map, created lazily by registerCacheMap
   * and read by findCacheMap. It outlives a single service instance, so a map registered before
   * onDestroy can be found and reused by the next instance.
   */
  private static Map<String, AudioCacheMap> audioCacheMaps;

  /**
   * Set in onCreate. Every broadcast this service sends or receives goes through this manager, so
   * only receivers registered with the same local manager see them.
   */
  LocalBroadcastManager localBroadcaster;
  private NotificationManager notificationManager;
  /**
   * Built once by getNotificationBuilder and reused, so each progress update reposts the same
   * notification under one id instead of creating new ones.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Name of the file whose map is cacheMap. It stays empty until selectCache or a load picks a
   * file, and download intents carry it so results can be matched to this file after a switch.
   */
  private String currentFileName = "";
  /**
   * Name of the file whose save is in flight, or empty. startSaver sets it, and the saver receiver
   * clears it on a matching SAVED, CANCELLED or ERROR, which lets the same file be saved again.
   */
  private String savingFileName;
  /**
   * Name of the file whose load is in flight, or empty. loadCache refuses to start a second load
   * of this name until a loader result clears it.
   */
  private String loadingFileName;
  /**
   * A file queued to load after the running save ends. The saver receiver loads it on any outcome
   * of that save, and loadCache clears it once the load starts.
   */
  private String pendingFileName = "";

  /**
   * Keys of downloads this service started or saw start. It is null rather than empty when nothing
   * is pending, which is why every removal sets it back to null once the set empties.
   */
  private Set<String> pendingDownloads;

  /**
   * lastChangeTime is stamped on every item status change and on each load or merge. lastSaveTime
   * is only moved forward by a confirmed save, and hasUnsavedChanges compares the two.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Time the running save started. Example: a change at 100, a save started at 200, then a change
   * at 250; when SAVED arrives, lastSaveTime becomes 200, so 250 > 200 still counts as unsaved and
   * is written on the next save.
   */
  private long saveStartTime;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Downloads started by enqueueDownload that have not reported an outcome yet. Each counted
   * outcome lowers it, and it is clamped at zero before the service saves and leaves the
   * foreground.
   */
  private int activeDownloads;

  /**
   * Handles FileDownloader broadcasts. A result is applied to cacheMap when its cache file name is
   * the current one or its key already has an entry here; results for other files are also
   * forwarded to the updater on DOWNLOADED.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String audioCacheFileName;
      boolean isCurrentCache;

      audioCacheFileName = intent.getStringExtra("com.example.momolandnewsong.extra.AUDIO_CACHE_FILENAME");
      // false when the extra is missing, so an untagged result is only handled if its key is
      // already tracked in cacheMap.
      isCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

      if ("com.example.momolandnewsong.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri;

        fromUri = intent.getStringExtra("com.example.momolandnewsong.extra.FROM_URI");
        // A download for another cache file whose key is unknown here is ignored, which keeps
        // foreign keys out of the current map.
        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri)))
        {
          String toPath;

          toPath = intent.getStringExtra("com.example.momolandnewsong.extra.TO_PATH");

          cacheMap.setState(fromUri, CacheItem.ItemState.DOWNLOADING);

          // Recording the key here makes its later DOWNLOADED, CANCELLED or ERROR lower
          // activeDownloads, even if the current file changes in the meantime.
          addPendingDownload(fromUri);

          broadcastDownloading(fromUri, toPath);
        }
      }

      if ("com.example.momolandnewsong.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri;

        fromUri = intent.getStringExtra("com.example.momolandnewsong.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri)))
        {
          String toPath;

          toPath = intent.getStringExtra("com.example.momolandnewsong.extra.TO_PATH");

          cacheMap.setSaved(fromUri, true);
          cacheMap.setState(fromUri, CacheItem.ItemState.DOWNLOADED);

          // A finished download with autoplay requested fires the caller's PendingIntent. If that
          // intent was already cancelled, the error is swallowed and bookkeeping continues.
          if (intent.getBooleanExtra("com.example.momolandnewsong.extra.AUTOPLAY", false))
          {
            PendingIntent playIntent;

            playIntent = intent.getParcelableExtra("com.example.momolandnewsong.extra.AUTOPLAY_INTENT");
            if (playIntent != null)
            {
              try
              {
                playIntent.send();
              }
              catch (PendingIntent.CanceledException ignored)
              {
              }
            }
          }

          // Only downloads of the current file or ones in pendingDownloads were counted by this
          // service, so only they may lower activeDownloads.
          boolean update = false;
          if (isCurrentCache || isPending(fromUri))
          {
            update = true;
          }

          // The set goes back to null once it empties, which keeps the null-means-none rule that
          // isPending relies on.
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }
          }

          // Listeners are told about every accepted download, whether or not it was counted here.
          broadcastDownloaded(fromUri, toPath);

          // When the last counted download ends, any unsaved changes are written first, and then
          // stopForeground(true) removes the ongoing notification.
          if (update)
          {
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }

        // This block runs even when the guard above rejected the key. A download tagged with
        // another cache file is handed to AudioCacheUpdater so that file's entry records the path.
        // The updater's outcome comes back through AudioCacheUpdaterReceiver.
        if (!isCurrentCache)
        {
          String toPath;

          toPath = intent.getStringExtra("com.example.momolandnewsong.extra.TO_PATH");

          // The download belongs to another cache file, let the updater record it there
          if ((audioCacheFileName != null && !audioCacheFileName.isEmpty()) &&
            (fromUri != null && !fromUri.isEmpty()) &&
            (toPath != null && !toPath.isEmpty()))
          {
            Intent cacheIntent;

            cacheIntent = new Intent("com.example.momolandnewsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null)
            {
              // The downloader's own extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
              // first, and the three puts below then set the file name, key and path explicitly.
              cacheIntent.putExtras(intent.getExtras());
            }
            cacheIntent.putExtra("com.example.momolandnewsong.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
            cacheIntent.putExtra("com.example.momolandnewsong.extra.KEY", fromUri);
            cacheIntent.putExtra("com.example.momolandnewsong.extra.PATH", toPath);

            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
          }

        }
      }

      // Progress only redraws the foreground notification; cacheMap is not touched.
      if ("com.example.momolandnewsong.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri;

        fromUri = intent.getStringExtra("com.example.momolandnewsong.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri)))
        {
          long progressBytes;
          long totalBytes;
          String toPath;

          progressBytes = intent.getLongExtra("com.example.momolandnewsong.extra.PROGRESS_BYTES", 0);
          totalBytes = intent.getLongExtra("com.example.momolandnewsong.extra.TOTAL_BYTES", 0);

          toPath = intent.getStringExtra("com.example.momolandnewsong.extra.TO_PATH");

          String filename = "";

          // Takes the last path segment for the notification text. For example, "/music/a/b.mp3"
          // gives "b.mp3", a path with only backslashes splits on the last one, and a path with no
          // separator is shown whole. A null path leaves the text empty.
          if (toPath != null)
          {
            int lastIndexOf;

            lastIndexOf = toPath.lastIndexOf('/');
            if (lastIndexOf < 0)
            {
              lastIndexOf = toPath.lastIndexOf('\\');
            }
            if (lastIndexOf >= 0)
            {
              filename = toPath.substring(lastIndexOf + 1);
            }
            else
            {
              filename = toPath;
            }
          }

          Notification notification;

          // The shared builder is updated in place, and setProgress takes int values, so both byte
          // counts are cast. The final false keeps the bar determinate.
          notification = getNotificationBuilder()
            .setContentText(filename)
            .setProgress((int)totalBytes, (int)progressBytes, false).build();

          // This uses the same id that startForeground used, so it replaces the foreground
          // notification rather than adding a second one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      // A cancel marks the item and settles the counts like a finished download, but sends no
      // DOWNLOADED broadcast.
      if ("com.example.momolandnewsong.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri;

        fromUri = intent.getStringExtra("com.example.momolandnewsong.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri)))
        {
          cacheMap.setState(fromUri, CacheItem.ItemState.CANCELLED);

          boolean update = false;

          if (isCurrentCache || isPending(fromUri))
          {
            update = true;
          }

          if (pendingDownloads != null)
          {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }
          }

          if (update)
          {
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      // An error marks the item ERROR, reports it, and then settles the counts the same way as a
      // cancel.
      if ("com.example.momolandnewsong.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri;

        fromUri = intent.getStringExtra("com.example.momolandnewsong.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri)))
        {
          cacheMap.setState(fromUri, CacheItem.ItemState.ERROR);

          String errorMessage;

          errorMessage = intent.getStringExtra("com.example.momolandnewsong.extra.ERROR_MESSAGE");

          // A non-empty downloader message is forwarded with the key. Otherwise the generic error
          // is sent.
          if (errorMessage != null && errorMessage.length() > 0)
          {
            Intent errorIntent = new Intent();

            errorIntent.setAction("com.example.momolandnewsong.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.example.momolandnewsong.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("com.example.momolandnewsong.extra.FILE", fromUri);

            localBroadcaster.sendBroadcast(errorIntent);
          }
          else
          {
            broadcastError();
          }

          boolean update = false;

          if (isCurrentCache || isPending(fromUri))
          {
            update = true;
          }

          if (pendingDownloads != null)
          {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }
          }

          if (update)
          {
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Reacts only to the outcome of the save this service started, matched by savingFileName. Any
   * outcome frees the saver slot and starts a load that was waiting on it.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.example.momolandnewsong.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename;

        filename = intent.getStringExtra("com.example.momolandnewsong.extra.FILENAME");
        // Results for other file names are ignored, so a save started elsewhere cannot mark this
        // one done.
        if (filename != null && filename.equals(savingFileName))
        {
          // Every change stamped before the save started now counts as saved for hasUnsavedChanges.
          lastSaveTime = saveStartTime;

          broadcastSaved(filename);

          // Clearing the name lets startSaver accept the next save of this file.
          savingFileName = "";

          if (pendingFileName != null && pendingFileName.length() > 0)
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }

      // lastSaveTime is left alone on cancel and on error, so the same changes still count as
      // unsaved and are retried by the next saveIfChanged.
      if ("com.example.momolandnewsong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename;

        filename = intent.getStringExtra("com.example.momolandnewsong.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName))
        {
          broadcastCancelled(filename);
          savingFileName = "";

          if (pendingFileName != null && pendingFileName.length() > 0)
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }

      if ("com.example.momolandnewsong.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename;

        filename = intent.getStringExtra("com.example.momolandnewsong.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName))
        {
          broadcastError();
          savingFileName = "";

          if (pendingFileName != null && pendingFileName.length() > 0)
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles results from AudioCacheUpdater, which is started for downloads that belong to another
   * cache file. The current map is not changed; only keys in pendingDownloads move
   * activeDownloads.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.example.momolandnewsong.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key;

        key = intent.getStringExtra("com.example.momolandnewsong.extra.KEY");
        if (key != null && key.length() > 0)
        {
          String path;

          path = intent.getStringExtra("com.example.momolandnewsong.extra.PATH");

          // Autoplay is honoured here because the updater run carries the downloader's extras. A
          // cancelled PendingIntent is ignored.
          if (intent.getBooleanExtra("com.example.momolandnewsong.extra.AUTOPLAY", false))
          {
            PendingIntent playIntent;

            playIntent = intent.getParcelableExtra("com.example.momolandnewsong.extra.AUTOPLAY_INTENT");
            if (playIntent != null)
            {
              try
              {
                playIntent.send();
              }
              catch (PendingIntent.CanceledException e)
              {

              }
            }
          }

          boolean update = false;

          if (isPending(key))
          {
            update = true;
          }

          // Removal and the decrement happen only for keys this service counted; others just get
          // the DOWNLOADED broadcast in the else branch.
          if (update)
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(key, path);

            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else
          {
            broadcastDownloaded(key, path);
          }
        }
      }

      // Cancel and error from the updater send no broadcast. They only release a counted download
      // so the service can save and leave the foreground.
      if ("com.example.momolandnewsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key;

        key = intent.getStringExtra("com.example.momolandnewsong.extra.KEY");
        if (key != null && key.length() > 0)
        {
          boolean update = false;

          if (isPending(key))
          {
            update = true;
          }

          if (update)
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.example.momolandnewsong.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key;

        key = intent.getStringExtra("com.example.momolandnewsong.extra.KEY");
        if (key != null && key.length() > 0)
        {
          boolean update = false;

          if (isPending(key))
          {
            update = true;
          }

          if (update)
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. In merge mode,
   * another file's entries are folded into the current map and that file is removed. Otherwise, a
   * normal load of the current file is completed.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.example.momolandnewsong.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String filename;

        filename = intent.getStringExtra("com.example.momolandnewsong.extra.FILENAME");
        if (filename != null && filename.length() > 0)
        {
          boolean mergeAndDelete;

          mergeAndDelete = intent.getBooleanExtra("com.example.momolandnewsong.extra.MERGE_AND_DELETE", false);

          // In merge mode the loaded map is looked up in the static registry by its file name. If
          // no map is registered there, nothing is merged and no LOADED broadcast is sent.
          if (mergeAndDelete)
          {
            boolean merged;

            merged = false;

            if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
            {
              AudioCacheMap temp;

              temp = AudioCacheService.findCacheMap(filename);
              if (temp != null)
              {
                merged = true;

                // The merged map becomes cacheMap, so it needs this service's listeners before
                // anything changes its items.
                temp.deleteListener = deleteListener;
                temp.statusListener = statusBroadcaster;

                // The current entries are merged into the loaded map rather than the other way
                // round. That map is then adopted as cacheMap, so both sets of entries end up
                // under the current file name.
                if (temp != cacheMap)
                {
                  if (cacheMap != null)
                  {
                    temp.mergeFrom(cacheMap);
                  }
                }

                cacheMap = temp;

                // The merged map is registered under currentFileName, and its old file name is
                // removed from the registry below.
                registerCacheMap(currentFileName, cacheMap);

                // Delete the file now since it has been merged
                File file;

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs in the background, and its result is not acted on.
                file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();

                if (file.exists())
                {
                  FileDeleteTask fileDeleteTask;

                  fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                  {
                    @Override
                    public void onDeleteResult(boolean success)
                    {
                    }
                  });

                  fileDeleteTask.execute(path);
                }

                // Keep track of files that were merged so they are not loaded again
                markNotFound(AudioCacheService.this, filename);

                if (filename != null && filename.length() > 0 && audioCacheMaps != null)
                {
                  audioCacheMaps.remove(filename);
                }
              }
            }

            // The merged content counts as a change, so the next saveIfChanged writes it under the
            // current file name.
            if (merged)
            {
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(filename);
            }
          }
          else
          {
            // A normal load is applied only if the file is still current. setCurrentCache then
            // finds the registered map and merges the interim entries into it.
            if (filename.equals(currentFileName))
            {
              setCurrentCache(filename, true);

              if (filename.equals(pendingFileName))
              {
                pendingFileName = "";
              }

              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(filename);

              // loadingFileName is cleared only after setCurrentCache. If no map is registered
              // under the name, its loadCache call sees the name still loading and starts no
              // second load.
              loadingFileName = "";
            }
            else if (filename.equals(loadingFileName))
            {
              // Dropped, but no longer loading, so a later request for this file loads it again.
              loadingFileName = "";
            }
          }
        }
      }

      // A cancelled load is reported only if it is the load in flight.
      if ("com.example.momolandnewsong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename;

        filename = intent.getStringExtra("com.example.momolandnewsong.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName))
        {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      }

      // In merge mode a missing file is remembered so it is not requested again. In normal mode it
      // is reported as an error only for the load in flight. A null name is ignored by
      // markNotFound.
      if ("com.example.momolandnewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String filename;

        filename = intent.getStringExtra("com.example.momolandnewsong.extra.FILENAME");

        boolean mergeAndDelete;

        mergeAndDelete = intent.getBooleanExtra("com.example.momolandnewsong.extra.MERGE_AND_DELETE", false);

        if (mergeAndDelete)
        {
          // Keep track of files that do not exist
          markNotFound(AudioCacheService.this, filename);
        }
        else
        {
          if (filename != null && filename.equals(loadingFileName))
          {
            broadcastError();
            loadingFileName = "";
          }
        }
      }

      // A failed merge is neither reported nor recorded, so a later mergeAndDelete for that file
      // asks the loader again.
      if ("com.example.momolandnewsong.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String filename;

        filename = intent.getStringExtra("com.example.momolandnewsong.extra.FILENAME");

        boolean mergeAndDelete;

        mergeAndDelete = intent.getBooleanExtra("com.example.momolandnewsong.extra.MERGE_AND_DELETE", false);

        if (!mergeAndDelete)
        {
          if (filename != null && filename.equals(loadingFileName))
          {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Given to each map made current. It reports deletes the map performs as DELETED, or as ERROR
   * with a message that names the path.
   */
  private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
  {
    @Override
    public void onDelete(String key, String path, boolean success)
    {
      if (success)
      {
        broadcastDeleted(key, path);
      }
      else
      {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * The map for currentFileName. It is swapped by setCurrentCache and by merges, receives
   * statusBroadcaster in onCreate, and is null after onDestroy.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
  
  /**
   * An optional extra listener that gets each status change after it has been broadcast; when it
   * is null, nothing is forwarded.
   */
  private ItemStatusListener statusListener;

  /**
   * Attached to every map made current. Each item state change stamps lastChangeTime, which is
   * what makes saveIfChanged write the map.
   */
  private ItemStatusListener statusBroadcaster = new ItemStatusListener()
  {
    @Override
    public void onItemStatusChanged(String key, CacheItem.ItemState itemState)
    {
      // Mark the cache as changed so it gets saved
      lastChangeTime = System.currentTimeMillis();

      // Let's broadcast in case there are other components listening
      broadcastStatusChange(key, itemState);

      if (statusListener != null)
      {
        // Pass on to the local listener if set
        statusListener.onItemStatusChanged(key, itemState);
      }
    }
  };
  
  /**
   * Empty or null names are ignored. A null map removes the name, and a non-null map replaces any
   * earlier entry for it.
   */
  public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
  {
    if (filename != null && filename.length() > 0)
    {
      if (audioCacheMaps == null)
      {
        audioCacheMaps = new ConcurrentHashMap<>();
      }

      if (audioCacheMaps != null)
      {
        if (cacheMap != null)
        {
          audioCacheMaps.put(filename, cacheMap);
        }
        else
        {
          audioCacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for an empty name or before anything has been registered.
   */
  public static AudioCacheMap findCacheMap(String filename)
  {
    return filename != null && filename.length() > 0 && audioCacheMaps != null ? audioCacheMaps.get(filename) : null;
  }
  
  /**
   * Saves only the current file and only when a change is newer than the last confirmed save.
   * startSaver also skips the save if the same file is already being saved.
   */
  private void saveIfChanged()
  {
    if (hasUnsavedChanges())
    {
      long currentTimeMillis;

      currentTimeMillis = System.currentTimeMillis();
      startSaver(currentFileName, cacheMap);
    }
  }

  // Remembers a cache file that was merged or not found, so that it is not loaded for merging again
  private static void markNotFound(Context context, String filename)
  {
    // Stores the flag "notfound_" plus the file name in the private preferences file that
    // mergeAndDelete reads. apply writes asynchronously.
    if (filename != null && filename.length() > 0)
    {
      SharedPreferences preferences;

      preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor;

        editor = preferences.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * The map is registered under the file name before the saver starts, so the saver can find it by
   * name. Saves with an empty name, a null map, or a name already being saved are skipped.
   */
  private void startSaver(String filename, AudioCacheMap audioCacheMap)
  {
    if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(savingFileName))
    {
      Intent intent;

      intent = new Intent(this, AudioCacheSaver.class);

      AudioCacheService.registerCacheMap(filename, audioCacheMap);

      intent.putExtra("com.example.momolandnewsong.extra.FILENAME", filename);

      savingFileName = filename;
      // Stamped before the saver starts. A confirmed save later copies it into lastSaveTime.
      saveStartTime = System.currentTimeMillis();

      ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }
  }

  /**
   * If the file has no map in memory, a fresh map replaces cacheMap, optionally takes in the old
   * entries, is registered, and is filled by a load. If a map is found, it gets this service's
   * listeners, optionally absorbs cacheMap, and becomes current.
   */
  private void setCurrentCache(String filename, boolean mergeTemp)
  {
    // Let's search if the file is already in memory or not
    AudioCacheMap audioCacheMap = findCacheMap(filename);
    if (audioCacheMap == null)
    {
      AudioCacheMap temp = cacheMap;
      cacheMap = new AudioCacheMap(deleteListener);
      cacheMap.statusListener = statusBroadcaster;
      if (mergeTemp && temp != null)
      {
        cacheMap.mergeFrom(temp);
      }

      AudioCacheService.registerCacheMap(filename, cacheMap);
      
      // The registered empty map stands in until the loader's LOADED arrives, which calls
      // setCurrentCache again and this time finds the map.
      loadCache(filename);
    }
    else
    {
      // Maps from the registry may have been created without these listeners, or had them cleared
      // in onDestroy, so they are set again before reuse.
      audioCacheMap.deleteListener = deleteListener;
      audioCacheMap.statusListener = statusBroadcaster;

      if (mergeTemp)
      {
        if (cacheMap != null)
        {
          // Merging a map into itself is skipped.
          if (audioCacheMap != cacheMap)
          {
            // Merge the other cache before replacing the previous cache
            audioCacheMap.mergeFrom(cacheMap);
          }
        }
      }

      cacheMap = audioCacheMap;
    }

    currentFileName = filename;
  }

  /**
   * For example, lastChangeTime 500 and lastSaveTime 400 gives true, and equal times give false. A
   * fresh instance starts with both at zero, so it has nothing to save.
   */
  private boolean hasUnsavedChanges()
  {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Uses the "audio_cache" channel that onCreate creates on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Unlike saveIfChanged, this saves whether or not anything changed, subject to startSaver's own
   * checks.
   */
  private void saveCache(String filename)
  {
    startSaver(filename, cacheMap);
  }

  /**
   * Creates the set lazily, and adding a key that is already present has no effect.
   */
  private void addPendingDownload(String key)
  {
    if (pendingDownloads == null)
    {
      pendingDownloads = new ArraySet<>();
    }

    pendingDownloads.add(key);
  }

  /**
   * false for a null key or when nothing is pending.
   */
  boolean isPending(String key)
  {
    return pendingDownloads != null && key != null ? pendingDownloads.contains(key) : false;
  }

  /**
   * Starts a download without overwrite or autoplay and returns the enqueueDownload result.
   */
  public boolean download(String key)
  {
    return enqueueDownload(key, false, false, null);
  }

  /**
   * Returns true when the key is already pending, when a download was started, or when a copy
   * already exists. Returns false for a null or empty key, a null map, or when caching is
   * disabled.
   */
  public boolean enqueueDownload(String key, boolean overwriteCache, boolean autoplay, PendingIntent playIntent)
  {
    boolean queued;

    // If it's already in the list we can prevent the hassle

    if (isPending(key))
    {
      return true;
    }

    Notification notification;

    // The notification is built before the checks but only used if a download is actually started.
    notification = getNotificationBuilder()
      .setContentText("")
      .build();

    queued = false;
    if (cacheMap != null && key != null && key.length() > 0)
    {
      // A download is needed when overwrite is requested, when the key is unknown, or when its
      // recorded file no longer exists on disk.
      if (overwriteCache || !cacheMap.contains(key) || !new File(cacheMap.getPath(key)).exists())
      {
        if (CacheSettings.isCacheEnabled())
        {
          String path;

          // The item is marked QUEUED, then its directory is created and its path is assigned
          // before the downloader is told where to write.
          cacheMap.setState(key, CacheItem.ItemState.QUEUED);

          File dir = new File(cacheMap.getDirectory());
          dir.mkdirs();
          path = cacheMap.createPath(key);

          cacheMap.setPath(key, path);

          Intent intent;

          intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.example.momolandnewsong.extra.FROM_URI", key);
          intent.putExtra("com.example.momolandnewsong.extra.TO_PATH", cacheMap.getPath(key));
          intent.putExtra("com.example.momolandnewsong.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.example.momolandnewsong.extra.AUTOPLAY", autoplay);
          // Tagging the request with the current file lets FileDownloaderReceiver route the result
          // to the updater if the user has switched files by then.
          intent.putExtra("com.example.momolandnewsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
          intent.putExtra("com.example.momolandnewsong.extra.TIMESTAMP", System.currentTimeMillis());

          if (playIntent != null)
          {
            intent.putExtra("com.example.momolandnewsong.extra.AUTOPLAY_INTENT", playIntent);
          }

          intent.putExtra("com.example.momolandnewsong.extra.OVERWRITE", false);

          ArrayList<String> unacceptableMimeTypes;

          unacceptableMimeTypes = new ArrayList<String>();
          // A response of type text/html is listed as unacceptable, so the downloader receives
          // that type in the UNACCEPTABLE_MIME_TYPES list.
          unacceptableMimeTypes.add("text/html");

          intent.putStringArrayListExtra("com.example.momolandnewsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

          // Counted and moved to the foreground only for a download that is started, since only
          // its outcome lowers the count again.
          activeDownloads++;

          // The service enters the foreground under the same id that progress updates repost, and
          // leaves it when activeDownloads returns to zero.
          startForeground(R.id.audio_download_notification, notification);

          startService(intent);

          // Recording the key as pending makes a repeat call return early and lets the outcome
          // lower activeDownloads.
          addPendingDownload(key);

          queued = true;
        }
      }
      else
      {
        // If already in the cache and not supposed to overwrite,
        // we consider it done

        // Wasn't queued actually, was already downloaded
        queued = true;

        // The existing copy is marked READY, and ALREADY_IN_CACHE carries its path.
        cacheMap.setState(key, CacheItem.ItemState.READY);

        Intent intent;

        intent = new Intent();
        intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.momolandnewsong.extra.FROM_URI", key);
        intent.putExtra("com.example.momolandnewsong.extra.TO_PATH", cacheMap.getPath(key));

        localBroadcaster.sendBroadcast(intent);

        // A copy on hand plays at once, as a finished download would.
        if (autoplay && playIntent != null)
        {
          try
          {
            playIntent.send();
          }
          catch (PendingIntent.CanceledException ignored)
          {
          }
        }
      }
    }

    return queued;
  }

  /**
   * Only a QUEUED or DOWNLOADING item is cancelled. The state and count bookkeeping happen when
   * the downloader reports CANCELLED, not here.
   */
  public void cancelDownload(String key)
  {
    if (cacheMap != null && key != null && key.length() > 0)
    {
      CacheItem.ItemState state;

      state = cacheMap.getState(key);

      if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING)
      {
        Intent intent;

        intent = new Intent("com.example.momolandnewsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.momolandnewsong.extra.FROM_URI", key);
        intent.putExtra("com.example.momolandnewsong.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.example.momolandnewsong.extra.AUDIO_CACHE_FILENAME", currentFileName);

        startService(intent);
      }
    }
  }

  /**
   * Returns true whenever the key is in the cache, even though the delete finishes later. Success
   * or failure is reported through DELETED or ERROR broadcasts. A file that is already gone resets
   * the item at once.
   */
  public boolean deleteCachedFile(final String key)
  {
    boolean result = false;

    if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isCacheEnabled())
    {
      if (cacheMap.contains(key))
      {
        result = true;

        final String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0)
        {
          File file = new File(path);
          if (file.exists())
          {
            // The callback reads the cacheMap field when it runs, not when the task was scheduled.
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
              @Override
              public void onDeleteResult(boolean success)
              {
                if (success)
                {
                  cacheMap.setSaved(key, false);
                  cacheMap.setState(key, CacheItem.ItemState.READY);

                  broadcastDeleted(key, path);
                }
                else
                {
                  broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
              }
            });

            fileDeleteTask.execute(path);

          }
          else
          {
            cacheMap.setSaved(key, false);
            cacheMap.setState(key, CacheItem.ItemState.READY);
          }
        }
      }
    }

    return result;
  }

  /**
   * Returns CacheItem.empty() when no map is present.
   */
  public CacheItem getCacheItem(String filename)
  {
    return cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty();
  }

  /**
   * Both lookups return false when no map is present. isTracked asks hasEntry, while isInCache
   * asks contains.
   */
  public boolean isTracked(String key)
  {
    return cacheMap != null ? cacheMap.hasEntry(key) : false;
  }

  public boolean isInCache(String key)
  {
    return cacheMap != null ? cacheMap.contains(key) : false;
  }

  /**
   * Returns an empty path when no map is present.
   */
  public String getCachePath(String key)
  {
    return cacheMap != null ? cacheMap.getPath(key) : "";
  }

  /**
   * The setters below do nothing when no map is present.
   */
  public void setItemState(String key, CacheItem.ItemState state)
  {
    if (cacheMap != null)
    {
      cacheMap.setState(key, state);
    }
  }

  public void updateProgress(String key, int percent)
  {
    if (cacheMap != null)
    {
      cacheMap.setProgress(key, percent);
    }
  }

  public void setItemSaved(String key, boolean saved)
  {
    if (cacheMap != null)
    {
      cacheMap.setSaved(key, saved);
    }
  }

  /**
   * The position is kept in the cache map, so it is saved with the cache file.
   */
  public void setSavedPosition(String key, int position)
  {
    if (cacheMap != null)
    {
      cacheMap.setPosition(key, position);
    }
  }

  /**
   * Each broadcast uses a fresh intent carrying the default category and this service's extra
   * keys, sent through the local broadcaster only.
   */
  void broadcastDownloading(String fromUri, String toPath)
  {
    Intent intent = new Intent();

    intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.momolandnewsong.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.momolandnewsong.extra.TO_PATH", toPath);

    localBroadcaster.sendBroadcast(intent);
  }

  void broadcastDownloaded(String key, String path)
  {
    Intent intent = new Intent();

    intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.momolandnewsong.extra.FROM_URI", key);
    intent.putExtra("com.example.momolandnewsong.extra.TO_PATH", path);

    localBroadcaster.sendBroadcast(intent);
  }

  void broadcastDeleted(String key, String path)
  {
    Intent intent = new Intent();

    intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.momolandnewsong.extra.FROM_URI", key);
    intent.putExtra("com.example.momolandnewsong.extra.TO_PATH", path);

    localBroadcaster.sendBroadcast(intent);
  }

  void broadcastSaved(String filename)
  {
    Intent intent = new Intent();

    intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.momolandnewsong.extra.FILENAME", filename);

    localBroadcaster.sendBroadcast(intent);
  }

  void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();

    intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.momolandnewsong.extra.FILENAME", filename);

    localBroadcaster.sendBroadcast(intent);
  }

  void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();

    intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.momolandnewsong.extra.FILENAME", filename);

    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * A generic error with an empty FILE and no message, as opposed to broadcastErrorMessage, which
   * names the key and the reason.
   */
  void broadcastError()
  {
    Intent intent = new Intent();

    intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.momolandnewsong.extra.FILE", "");

    localBroadcaster.sendBroadcast(intent);
  }

  void broadcastErrorMessage(String key, String errorMessage)
  {
    Intent intent = new Intent();

    intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.momolandnewsong.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.example.momolandnewsong.extra.FILE", key);

    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * state must be non-null, because its name() is sent as the STATUS extra.
   */
  void broadcastStatusChange(String key, CacheItem.ItemState state)
  {
    Intent intent = new Intent();

    intent.setAction("com.example.momolandnewsong.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.momolandnewsong.extra.STATUS", state.name());
    intent.putExtra("com.example.momolandnewsong.extra.FILE", key);

    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * A null or empty name, or a name already being loaded, is skipped. Starting a load clears
   * pendingFileName if it named this file.
   */
  void loadCache(String filename)
  {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
    {
      Intent intent;

      intent = new Intent(this, AudioCacheLoader.class);

      intent.putExtra("com.example.momolandnewsong.extra.FILENAME", filename);

      loadingFileName = filename;

      startService(intent);

      if (filename.equals(pendingFileName))
      {
        pendingFileName = "";
      }
    }
  }

  /**
   * filename must be non-null because its length is read at once. A file flagged by markNotFound,
   * or the current file, is not requested; otherwise the loader is asked to load it for merging,
   * and the loader receiver's merge branch handles the result.
   */
  public void mergeAndDelete(String filename)
  {
    if (filename.length() > 0)
    {
      boolean previouslyNotFound;

      previouslyNotFound = false;
      if (filename.length() > 0)
      {
        SharedPreferences preferences;

        preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null)
        {
          previouslyNotFound = preferences.getBoolean("notfound_" + filename, false);
        }
      }

      if (!previouslyNotFound && !filename.equals(currentFileName))
      {
        Intent intent;

        intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.example.momolandnewsong.extra.FILENAME", filename);
        intent.putExtra("com.example.momolandnewsong.extra.MERGE_AND_DELETE", true);

        startService(intent);
      }
    }
  }

  /**
   * Selecting the current file is a no-op. With no current file yet, the interim entries are
   * merged into the chosen file's map. Otherwise the old map is registered and saved, then the
   * switch happens without merging. filename must be non-null.
   */
  public void selectCache(String filename)
  {
    if (filename.length() > 0)
    {
      if (cacheMap != null)
      {
        if (filename.equals(currentFileName))
        {
          return;
        }

        if (currentFileName == null || currentFileName.length() <= 0)
        {
          setCurrentCache(filename, true);
          return;
        }

        // Registering the old map keeps it findable, so switching back reuses it from memory
        // instead of loading it again.
        AudioCacheService.registerCacheMap(currentFileName, cacheMap);

        saveCache(currentFileName);
      }

      setCurrentCache(filename, false);
    }
  }

  /**
   * Bound clients get a binder built around this instance.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  /**
   * The broadcaster is set first because every later step and receiver uses it, and the channel is
   * created before any notification is posted on Android O and later.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();

    IntentFilter intentFilter;

    localBroadcaster = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel notificationChannel;

      notificationChannel = new NotificationChannel("audio_cache",
        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);

      notificationManager.createNotificationChannel(notificationChannel);
    }

    // A missing map or the shared EMPTY_MAP is replaced, so items are never written into the
    // shared empty instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
    {
      cacheMap = new AudioCacheMap(deleteListener);
    }
    
    cacheMap.statusListener = statusBroadcaster;
    
    // Each receiver is registered only if its field is null. onDestroy clears these fields, so a
    // new instance registers them again.
    if (downloaderReceiver == null)
    {
      intentFilter = new IntentFilter("com.example.momolandnewsong.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.example.momolandnewsong.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.example.momolandnewsong.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.example.momolandnewsong.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.momolandnewsong.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
      {
        localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null)
    {
      intentFilter = new IntentFilter("com.example.momolandnewsong.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.example.momolandnewsong.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.example.momolandnewsong.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcaster.registerReceiver(saverReceiver, intentFilter);

        // The in-flight save and load names are reset whenever their receivers are registered.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null)
    {
      intentFilter = new IntentFilter("com.example.momolandnewsong.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.example.momolandnewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.example.momolandnewsong.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.momolandnewsong.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcaster.registerReceiver(loaderReceiver, intentFilter);

        loadingFileName = "";
      }
    }

    if (updaterReceiver == null)
    {
      intentFilter = new IntentFilter("com.example.momolandnewsong.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.example.momolandnewsong.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.example.momolandnewsong.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
      {
        localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Receivers are unregistered first, so no late result can touch state during teardown. Clearing
   * savingFileName lets the final saveIfChanged start even if an earlier save was running, but its
   * outcome is not handled here.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      localBroadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null)
    {
      localBroadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (loaderReceiver != null)
    {
      localBroadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null)
    {
      localBroadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    if (cacheMap != null)
    {
      // The listeners are detached because the map may live on in the static registry after this
      // instance is gone.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    cacheMap = null;

    super.onDestroy();
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * The intent and its action must be non-null. START and SET_ITEM do nothing, and
   * START_NOT_STICKY means the service is not restarted after being killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();

    if (action.equals("com.example.momolandnewsong.AudioCache.action.START"))
    {

    }
    else if (action.equals("com.example.momolandnewsong.AudioCache.action.SAVE_CACHE"))
    {
      String filename;

      filename = intent.getStringExtra("com.example.momolandnewsong.extra.FILENAME");
      if (filename == null || filename.length() == 0)
      {
        // Use the current cache if none is specified
        if (currentFileName != null && currentFileName.length() > 0)
        {
          filename = currentFileName;
        }
      }

      // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true. If no name was
      // given and there is no current file, startSaver ignores the empty name.
      boolean onlyIfChanged = intent.getBooleanExtra("com.example.momolandnewsong.extra.ONLY_IF_CHANGED", false);

      if (!onlyIfChanged || hasUnsavedChanges())
      {
        saveCache(filename);
      }
    }
    else if (action.equals("com.example.momolandnewsong.AudioCache.action.LOAD_CACHE"))
    {
      String filename;

      filename = intent.getStringExtra("com.example.momolandnewsong.extra.FILENAME");
      if (filename == null || filename.length() == 0)
      {
        // Use the current cache if none is specified
        if (currentFileName != null && currentFileName.length() > 0)
        {
          filename = currentFileName;
        }
      }

      // An empty name with no current file is skipped by loadCache.
      loadCache(filename);
    }
    else if (action.equals("com.example.momolandnewsong.AudioCache.action.SET_ITEM"))
    {

    }
    else if (action.equals("com.lormelin.momolandnewsong.AudioCache.action.DOWNLOAD"))
    {
      // The returned flag is ignored here; outcomes reach listeners through broadcasts.
      enqueueDownload(
          intent.getStringExtra("com.lormelin.momolandnewsong.extra.FROM_URI"),
          intent.getBooleanExtra("com.lormelin.momolandnewsong.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.lormelin.momolandnewsong.extra.AUTOPLAY", false),
          (PendingIntent) intent.getParcelableExtra("com.lormelin.momolandnewsong.extra.AUTOPLAY_INTENT")
      );
    }
    else if (action.equals("com.lormelin.momolandnewsong.AudioCache.action.DELETE"))
    {
      // The result is ignored here; the outcome is reported through DELETED or ERROR broadcasts.
      deleteCachedFile(intent.getStringExtra("com.lormelin.momolandnewsong.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }


}
