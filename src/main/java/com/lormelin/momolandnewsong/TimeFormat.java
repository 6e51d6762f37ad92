/*
 * Turns a millisecond count into text for a player's time labels.
 */
package com.lormelin.momolandnewsong;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormat {

	/**
	 * Milliseconds as minutes and seconds: 65000 gives "1:05". A negative time gives "0:00".
	 */
	public static String format(int millis) {
		// Seconds are truncated and minutes never roll over into hours: 1999 gives "0:01" and
		// 3600000 gives "60:00".
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
