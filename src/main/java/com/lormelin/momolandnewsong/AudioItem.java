/*
 * An immutable track record that crosses process boundaries as a Parcel. Its TrackType decides how
 * the player opens it; combined with the URL's scheme, the type also decides whether the audio
 * cache may keep a copy.
 */
package com.lormelin.momolandnewsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, as named in the track-types arrays: "asset", "file" or "stream".
	 */
	public enum TrackType {
		ASSET,
		FILE,
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * An unknown or missing name counts as an asset.
		 */
		public static TrackType fromName(String name) {
			// Matching ignores case, so "Stream" and "STREAM" both match; null matches nothing and
			// falls through to ASSET.
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	/**
	 * The empty URL makes isSameTrack false against any item, this one included.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	/**
	 * The asset's file name within the playlist folder, or the remote file's or stream's URL.
	 */
	public final String url;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType source;

	public AudioItem(String url, String title, String description, TrackType source) {
		// Artist, album and year become empty strings, not null.
		this(url, title, description, "", "", "", source);
	}

	public AudioItem(String url, String title, String description, String artist, String album, String year,
			TrackType source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.source = source;
	}

	/**
	 * The shared item that stands for no track; it is the same track as no other item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True when the URL is a web link, so it can be shared.
	 */
	public boolean hasLink() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * True for an asset, which is played from the playlist's folder.
	 */
	public boolean isLocal() {
		return source == TrackType.ASSET;
	}

	/**
	 * True for a track fetched over the web, which the audio cache can keep a copy of.
	 */
	public boolean isCacheable() {
		return !isLocal() && hasLink();
	}

	/**
	 * Two items are the same track when they have the same non-empty URL.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other != null && url != null && url.length() > 0 && url.equals(other.url);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Safe against null on both sides: a null first argument gives false.
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the constructor's argument order used in
		// createFromParcel.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// Written by name; on reading, valueOf throws if the name is not a TrackType.
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the write order above.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
