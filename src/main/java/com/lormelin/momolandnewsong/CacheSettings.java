/*
 * Keeps the audio cache's two switches as static flags, both true from the start and read through
 * static getters.
 */
package com.lormelin.momolandnewsong;

/**
 * The audio cache's switches, both on unless turned off. Caching keeps downloaded files and lets
 * them be downloaded; queueing lets the screens download tracks left QUEUED.
 */
public class CacheSettings {

	private static boolean cacheEnabled = true;
	private static boolean queueEnabled = true;

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isQueueEnabled() {
		return queueEnabled;
	}
}
