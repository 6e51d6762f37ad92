package com.lormelin.momolandnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads a cache file from the app's files directory off the main thread and registers its map
 * under the file name, where the cache service picks it up. The answer echoes the request's
 * extras, so a merge load comes back marked as one.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "com.example.momolandnewsong.";

	/**
	 * Requests not yet handled. Those still waiting when the service is destroyed are answered
	 * CANCELLED, so the cache service does not wait for them for ever.
	 */
	private final Set<Intent> waiting = Collections.synchronizedSet(new HashSet<Intent>());

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		waiting.add(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!waiting.remove(intent)) {
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try {
			AudioCacheMap cacheMap = new AudioCacheMap(null);
			cacheMap.readFrom(getFileStreamPath(filename));
			AudioCacheService.registerCacheMap(filename, cacheMap);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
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

	private void broadcast(String result, Intent request) {
		Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
