/*
 * handle prefers the live registered map and otherwise loads the file into a throwaway map. It
 * then sets the key's path, saved flag and DOWNLOADED state, and writes the whole map back,
 * answering SAVED or ERROR.
 */
package com.lormelin.momolandnewsong;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED), so the
 * download is known when that cache is used again. A map registered under the file's name is
 * updated too, as it would otherwise write the old entry back.
 */
public class AudioCacheUpdater extends CacheFileService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", 3);
	}

	@Override
	protected String handle(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result;
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
			if (cacheMap == null) {
				// Starts empty and adds the file's entries only when the file exists, so the first
				// recorded download creates the file.
				cacheMap = new AudioCacheMap(null);
				if (file.exists()) {
					cacheMap.readFrom(file);
				}
			}
			// On a registered map, a new path deletes the item's previous file and tells that
			// map's delete listener.
			cacheMap.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			cacheMap.setSaved(key, true);
			cacheMap.setState(key, CacheItem.ItemState.DOWNLOADED);
			// Written even for a registered map, so the file matches the update at once.
			cacheMap.writeTo(file);
			result = "SAVED";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		return result;
	}
}
