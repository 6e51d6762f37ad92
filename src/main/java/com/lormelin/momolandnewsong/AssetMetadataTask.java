/*
 * The read step turns an asset descriptor into a TrackInfo through MediaMetadataRetriever. It
 * returns a Runnable that hands that result, or null, to the callback; running the Runnable is
 * left to the MetadataTask base.
 */
package com.lormelin.momolandnewsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets, off the main thread.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	/**
	 * The task owns the descriptor and closes it; a track it cannot read gives null.
	 */
	@Override
	protected Runnable read(AssetFileDescriptor descriptor) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo info = null;
		try {
			// Offset and length are needed because an asset descriptor can point into the packaged
			// APK rather than at a file of its own.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			info = TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// Release and close each have their own try, so a failure in one still lets the other
			// run.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				descriptor.close();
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
