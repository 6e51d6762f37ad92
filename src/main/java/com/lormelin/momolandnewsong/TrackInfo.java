/*
 * Holds the artist, album and year tags read from one track file. from reads all three through
 * MediaMetadataRetriever.extractMetadata, which gives null for a tag the file lacks; the retriever
 * must already have a data source and not yet be released.
 */
package com.lormelin.momolandnewsong;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file that the track-info dialog shows; a field is null when the file has no
 * such tag.
 */
public class TrackInfo {

	public final String artist;
	public final String album;
	/**
	 * The year is the tag's text as stored, not parsed into a number.
	 */
	public final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		// RemoteMetadataTask calls this between setDataSource and release, the only window in
		// which the retriever can answer.
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
