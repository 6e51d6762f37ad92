package com.lormelin.momolandnewsong;

/**
 * What a stream server's status page says about the stream, for the track-info dialog.
 */
public class ResultData {

	private static final ResultData EMPTY = new ResultData(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/**
	 * Nonzero while the stream is on the air.
	 */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ResultData(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for no status page; the screens compare it by identity.
	 */
	public static ResultData empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
