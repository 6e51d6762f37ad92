/*
 * Holds one URL's cache record as public fields: whether its file is complete, its path, its track
 * state, its download percent and its playback position, plus a shared empty record.
 */
package com.lormelin.momolandnewsong;

/**
 * What the audio cache knows of one URL: whether its file is kept, where, and what the track is
 * doing. The items an {@link AudioCacheMap} hands out are copies; changes go through the map, so
 * its listener hears of them.
 */
public class CacheItem {

	public enum ItemState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	/**
	 * One instance answers every call to empty(), so a change to its fields would be seen by every
	 * caller that holds it.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * True once the file at path holds the whole download.
	 */
	public boolean saved;
	public String path = "";
	public ItemState state = ItemState.NONE;
	/**
	 * The download's progress in percent.
	 */
	public int progress;
	/**
	 * The saved playback position in milliseconds.
	 */
	public int position;

	/**
	 * The shared item for a URL the cache does not track.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
