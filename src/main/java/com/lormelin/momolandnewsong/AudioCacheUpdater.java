package com.lormelin.momolandnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED), so the
 * download is known when that cache is used again. A map registered under the file's name is
 * updated too, as it would otherwise write the old entry back.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.example.momolandnewsong.";
	private static final int NOTIFICATION_ID = 3;

	/**
	 * Requests not yet handled. Those still waiting when the service is destroyed are answered
	 * CANCELLED, so the cache service does not wait for them for ever.
	 */
	private final Set<Intent> waiting = Collections.synchronizedSet(new HashSet<Intent>());

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so each start must put it in the foreground.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
		waiting.add(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!waiting.remove(intent)) {
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result;
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(null);
				if (file.exists()) {
					cacheMap.readFrom(file);
				}
			}
			cacheMap.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			cacheMap.setSaved(key, true);
			cacheMap.setState(key, CacheItem.ItemState.DOWNLOADED);
			cacheMap.writeTo(file);
			result = "SAVED";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		broadcast(result, intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (waiting) {
			for (Intent intent : waiting) {
				broadcast("CANCELLED", intent);
			}
			waiting.clear();
		}
	}

	/**
	 * The answer carries the request's extras back: key, path and the autoplay intent.
	 */
	private void broadcast(String result, Intent request) {
		Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
