package com.lormelin.momolandnewsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file on the web, off the main thread.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

	private final TrackInfoCallback callback;

	public RemoteMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	/**
	 * A URL the retriever cannot read gives null.
	 */
	@Override
	protected Runnable read(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo info = null;
		try {
			// The form with headers is the one that takes a network URL rather than a file path.
			retriever.setDataSource(url, new HashMap<String, String>());
			info = TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final TrackInfo trackInfo = info;
		return new Runnable() {
			@Override
			public void run() {
				callback.onTrackInfo(trackInfo);
			}
		};
	}
}
