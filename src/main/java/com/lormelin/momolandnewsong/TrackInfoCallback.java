package com.lormelin.momolandnewsong;

/**
 * Hears, on the main thread, what a track file's tags say.
 */
public interface TrackInfoCallback {

	/**
	 * The track info is null when the file could not be read at all.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
