/*
 * handle takes the map AudioCacheService holds for the file name and serialises it with writeTo,
 * answering SAVED or ERROR.
 */
package com.lormelin.momolandnewsong;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file in the app's files directory,
 * off the main thread. The cache service hands over the map by registering it, and matches the
 * answer by the file name.
 */
public class AudioCacheSaver extends CacheFileService {

	public AudioCacheSaver() {
		super("AudioCacheSaver", 2);
	}

	@Override
	protected String handle(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// The map must already be registered under this exact name; nothing is read from disk
		// here.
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
		return result;
	}
}
