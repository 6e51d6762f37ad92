/*
 * handle answers LOADED, FILE_NOT_FOUND or ERROR. Parsing goes into a fresh map, so a file that
 * fails partway registers nothing.
 */
package com.lormelin.momolandnewsong;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory off the main thread and registers its map
 * under the file name, where the cache service picks it up. The answer echoes the request's
 * extras, so a merge load comes back marked as one.
 */
public class AudioCacheLoader extends CacheFileService {

	public AudioCacheLoader() {
		super("AudioCacheLoader", 0);
	}

	@Override
	protected String handle(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try {
			AudioCacheMap cacheMap = new AudioCacheMap(null);
			cacheMap.readFrom(getFileStreamPath(filename));
			// Reached only after readFrom returns, so a partly read file never replaces a
			// registered map.
			AudioCacheService.registerCacheMap(filename, cacheMap);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		return result;
	}
}
