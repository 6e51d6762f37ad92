package com.lormelin.momolandnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes the cache map registered under a file name to that file in the app's files directory,
 * off the main thread. The cache service hands over the map by registering it, and matches the
 * answer by the file name.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "com.example.momolandnewsong.";
	private static final int NOTIFICATION_ID = 2;

	/**
	 * Requests not yet handled. Those still waiting when the service is destroyed are answered
	 * CANCELLED, so the cache service does not wait for them for ever.
	 */
	private final Set<Intent> waiting = Collections.synchronizedSet(new HashSet<Intent>());

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
		String result = "ERROR";
		if (cacheMap != null) {
			try {
				cacheMap.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException | JSONException e) {
				// Answered ERROR, as is a name with no map to write.
			}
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

	private void broadcast(String result, Intent request) {
		Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
