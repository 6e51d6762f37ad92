/*
 * Holds a screen's tracks, a cursor index, and the play order used to move it. That order is
 * either sequential or a cached shuffle that starts with the current track. advance and
 * playPrevious step through the order under the repeat mode. PlaylistExpander builds a list from
 * parallel resource arrays, reading .m3u and .pls entries in place of their track. PlaylistLoader
 * writes a list to JSON in the app's files directory and reads it back. Both nested classes record
 * the last application context, which asset reads for .m3u and .pls files need.
 */
package com.lormelin.momolandnewsong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen, with a cursor on the current one and the order they play in. Assets
 * are found in the playlist's folder.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * Why the cursor moves on: the user asked for the next track, or the current one ended.
	 */
	public enum AdvanceSource {
		MANUAL,
		END_OF_TRACK
	}

	/**
	 * Shared by every playlist, so one seed sequence drives all shuffles until resetCursor
	 * replaces it.
	 */
	private static Random random = new Random();

	/**
	 * The application context from the last call that passed one, for reading asset playlists
	 * in expanders built without a context.
	 */
	private static Context appContext;

	public String id;
	public String name;
	/**
	 * The asset folder the tracks' file names are relative to.
	 */
	public String folder;
	public String description;
	public String imageUrl;
	public String author;
	public String homepage;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Either -1 or a valid index. setCurrentIndex refuses out-of-range values, and the builders
	 * set 0 only when the list is not empty.
	 */
	private int currentIndex = -1;
	/**
	 * Track indices in shuffled play order; null until shuffle() runs.
	 */
	private List<Integer> shuffleOrder;

	/**
	 * Holding the application context rather than the given context avoids keeping an activity
	 * alive through this static field.
	 */
	private static void remember(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}

	/**
	 * Later shuffles draw a new random sequence.
	 */
	public static void resetCursor() {
		random = new Random();
	}

	/**
	 * A list is expandable when one of its tracks is itself a playlist file (.m3u or .pls),
	 * whose entries are read in when the list is expanded. Tracks without a type do not count.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
		remember(context);
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesRes);
		String[] files = resources.getStringArray(filesRes);
		// The loop stops at the shorter of the two arrays, so a file with no matching type entry
		// is never checked.
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (isPlaylistFile(files[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean isPlaylistFile(String url) {
		// The check ignores case and any query. For example, "Mix.PLS?x=1" becomes "mix.pls" and
		// counts.
		String path = url.toLowerCase(Locale.US);
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.endsWith(".m3u") || path.endsWith(".pls");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/**
	 * -1 when the list is empty.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index outside the list leaves the cursor where it is.
	 */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The index of this very item, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// This compares references, so an equal copy of a track is not found.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the first track with this URL, or -1.
	 */
	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			// The URL argument may be null, since the stored URL's equals is what gets called.
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Two lists match when they hold the same tracks in the same order.
	 */
	public boolean matches(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Only URLs are compared, so differing titles or cursors still match.
			if (!items.get(i).url.equals(other.items.get(i).url)) {
				return false;
			}
		}
		return true;
	}

	public boolean isSameAs(Object other) {
		// This is reference identity, unlike matches, which compares track URLs.
		return this == other;
	}

	public boolean isSameInstance(Playlist other) {
		return isSameAs(other);
	}

	/**
	 * Draws a new play order that starts with the current track, so shuffling never interrupts it.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			// For example, with four tracks and the cursor on 2, tracks 0, 1 and 3 are shuffled
			// and 2 is put first, giving [2, 3, 0, 1] or similar. With the cursor at -1, all
			// tracks are shuffled.
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	private List<Integer> playOrder() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			// The cached order is drawn again when missing or when the track count has changed, so
			// it always covers every index exactly once.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// A fresh 0..n-1 list each call, so sequential order needs no upkeep.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves the cursor to the next track in play order. At the end of a track ONE_TRACK keeps
	 * it; after the last track only ALL_TRACKS wraps to the first. Returns false when the cursor
	 * stays because there is no next track.
	 */
	public boolean advance(AdvanceSource source) {
		if (items.isEmpty()) {
			return false;
		}
		// The cursor stays only for END_OF_TRACK, so a manual skip still moves on under ONE_TRACK.
		if (source == AdvanceSource.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// With the cursor at -1, position is -1 and the next step picks the first track in play
		// order.
		int position = order.indexOf(currentIndex);
		// For example, in a sequential three-track list with the cursor on 2, position + 1 is 3,
		// which is not below 3. The call then wraps to 0 under ALL_TRACKS, and otherwise returns
		// false.
		if (position + 1 < order.size()) {
			currentIndex = order.get(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor to the previous track in play order; before the first only ALL_TRACKS
	 * wraps to the last. Returns false when the cursor stays.
	 */
	public boolean playPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		// Position 0 has no previous track. A cursor of -1, which gives position -1, is treated
		// the same way.
		if (position > 0) {
			currentIndex = order.get(position - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(order.size() - 1);
			return true;
		}
		return false;
	}

	/**
	 * Ends every line, the last included, with '\n', whatever line breaks the source used. The
	 * stream is always closed.
	 */
	private static String read(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		return text.toString();
	}

	/**
	 * Builds a playlist from the resource arrays, reading the entries of each track that is itself
	 * a playlist file in its place.
	 */
	public static class PlaylistExpander {

		private enum ExpanderState {
			INITIALIZING,
			EXPANDING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public String id;
		/**
		 * The playlist's name and asset folder.
		 */
		public String storageKey;
		public String description;
		public String imageUrl;
		public String author;
		public String homepage;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Marked volatile so a cancel from another thread is seen by build's loop on its next
		 * track.
		 */
		private volatile ExpanderState state = ExpanderState.INITIALIZING;
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] trackTypes = new String[0];

		public PlaylistExpander(Context context) {
			remember(context);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.storageKey = name;
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int trackTypesRes) {
			remember(context);
			Resources resources = context.getResources();
			return setSources(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
		}

		/**
		 * The four arrays run in parallel; a missing title, description or type is left empty.
		 */
		public PlaylistExpander setSources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public boolean isExpanding() {
			return state == ExpanderState.EXPANDING;
		}

		/**
		 * True until the expansion has finished, failed or been cancelled.
		 */
		public boolean isRunning() {
			return state == ExpanderState.INITIALIZING || state == ExpanderState.EXPANDING;
		}

		private void setState(ExpanderState newState) {
			// CANCELLED is final: later steps of build cannot overwrite it.
			if (state != ExpanderState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Null when cancelled or when a playlist file cannot be read.
		 */
		public Playlist build() {
			setState(ExpanderState.EXPANDING);
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = storageKey;
			playlist.folder = storageKey;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.homepage = homepage;
			playlist.loadMode = loadMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			try {
				// Cancelling is checked between tracks only. A playlist file that is being fetched
				// is read to the end first.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem item = new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
							AudioItem.TrackType.fromName(entry(trackTypes, i)));
					if (isPlaylistFile(item.url)) {
						playlist.items.addAll(readEntries(item));
					} else {
						playlist.items.add(item);
					}
				}
			} catch (IOException e) {
				// Any unreadable playlist file fails the whole build rather than being skipped.
				e.printStackTrace();
				setState(ExpanderState.FAILED);
				return null;
			}
			if (isCancelled()) {
				return null;
			}
			// The cursor starts on the first track, or at -1 when the list came out empty.
			playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			setState(ExpanderState.FINISHED);
			return playlist;
		}

		private static String entry(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		private String readPlaylistFile(AudioItem item) throws IOException {
			if (item.hasLink()) {
				HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
				try {
					// Only exactly 200 is accepted; any other code, even another 2xx, throws.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
					}
					return read(connection.getInputStream());
				} finally {
					connection.disconnect();
				}
			}
			if (appContext == null) {
				throw new FileNotFoundException(item.url);
			}
			// Asset entries are looked up in the storageKey folder. For example, storageKey "rock"
			// and url "a.m3u" open "rock/a.m3u". An empty or null key opens the url as it stands.
			String path = storageKey != null && !"".equals(storageKey) ? storageKey + "/" + item.url : item.url;
			return read(appContext.getAssets().open(path));
		}

		/**
		 * The tracks a .m3u or .pls file lists. An entry takes its title from #EXTINF or TitleN,
		 * else the playlist track's; a relative entry lies beside the playlist file.
		 */
		private List<AudioItem> readEntries(AudioItem playlistItem) throws IOException {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			boolean pls = playlistItem.url.toLowerCase(Locale.US).contains(".pls");
			List<String> urls = new ArrayList<String>();
			List<String> entryTitles = new ArrayList<String>();
			String pendingTitle = null;
			for (String rawLine : readPlaylistFile(playlistItem).split("\n")) {
				String line = rawLine.trim();
				// The .pls choice rests on ".pls" appearing anywhere in the lower-cased URL.
				if (pls) {
					int equals = line.indexOf('=');
					if (equals < 0) {
						continue;
					}
					String key = line.substring(0, equals).toLowerCase(Locale.US);
					String value = line.substring(equals + 1).trim();
					if (key.startsWith("file")) {
						urls.add(value);
						entryTitles.add(null);
					} else if (key.startsWith("title") && !urls.isEmpty()) {
						// A title attaches to the most recent File line, not to the one with the
						// same number. A title before any File line is dropped.
						entryTitles.set(urls.size() - 1, value);
					}
				} else if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// For example, "#EXTINF:123,Singer - Song" makes "Singer - Song" the title of
					// the next URL line. Without a comma, no title is kept.
					pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					urls.add(line);
					entryTitles.add(pendingTitle);
					// Each #EXTINF title is used once, so later URL lines without their own
					// #EXTINF fall back to the playlist track's title.
					pendingTitle = null;
				}
			}
			for (int i = 0; i < urls.size(); i++) {
				String url = urls.get(i);
				AudioItem.TrackType type = playlistItem.source;
				boolean absolute = url.startsWith("http://") || url.startsWith("https://");
				if (!absolute && playlistItem.hasLink()) {
					url = new URL(new URL(playlistItem.url), url).toString();
					absolute = true;
				}
				if (absolute && type == AudioItem.TrackType.ASSET) {
					// A web address listed in an asset playlist cannot be an asset, so its type
					// moves to FILE.
					type = AudioItem.TrackType.FILE;
				}
				String title = entryTitles.get(i);
				entries.add(new AudioItem(url, title != null && title.length() > 0 ? title : playlistItem.title,
						playlistItem.description, type));
			}
			return entries;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files directory and reads it back; the file's time is
	 * the playlist's timestamp.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			INITIALIZING,
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			FAILED,
			CANCELLED
		}

		/**
		 * Public and volatile so other threads can read or set it. Once CANCELLED, setState leaves
		 * it alone.
		 */
		public volatile LoaderState state = LoaderState.INITIALIZING;
		/**
		 * The opened file's last-modified time, in milliseconds.
		 */
		public long timestamp;

		private final Playlist playlist;
		private String json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none.
		 */
		public void open(Context context, String filename) throws IOException {
			remember(context);
			setState(LoaderState.LOADING);
			File file = context.getFileStreamPath(filename);
			if (!file.exists()) {
				setState(LoaderState.FAILED);
				throw new FileNotFoundException(file.getPath());
			}
			timestamp = file.lastModified();
			// Only the text is read here. readPlaylist parses it later, so open must have
			// succeeded first.
			json = read(context.openFileInput(filename));
		}

		public Playlist readPlaylist(Context context) throws IOException {
			try {
				JSONObject object = new JSONObject(json);
				Playlist loaded = new Playlist();
				// optString with a null fallback gives null for a missing key. This matches save,
				// where a null field is simply not written.
				loaded.id = object.optString("id", null);
				loaded.name = object.optString("name", null);
				loaded.folder = object.optString("folder", null);
				loaded.description = object.optString("description", null);
				loaded.imageUrl = object.optString("imageUrl", null);
				loaded.author = object.optString("author", null);
				loaded.homepage = object.optString("homepage", null);
				// A missing mode throws JSONException, and an unknown name makes valueOf throw
				// IllegalArgumentException. Both end up as FAILED and an IOException below.
				loaded.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
				loaded.playlistMode = PlaylistMode.valueOf(object.getString("playlistMode"));
				JSONArray tracks = object.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					loaded.items.add(new AudioItem(track.getString("url"), track.optString("title"),
							track.optString("description"), track.optString("artist"), track.optString("album"),
							track.optString("year"), AudioItem.TrackType.valueOf(track.getString("source"))));
				}
				// setCurrentIndex ignores out-of-range values, so the cursor starts at 0. For
				// example, a saved index 7 in a three-track list leaves the cursor on 0.
				loaded.currentIndex = loaded.items.isEmpty() ? -1 : 0;
				loaded.setCurrentIndex(object.optInt("currentIndex", 0));
				setState(LoaderState.LOADED);
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Not a playlist file", e);
			}
		}

		/**
		 * Writes to a temporary file first, so a failed save leaves the old file whole.
		 */
		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.SAVING);
			try {
				JSONObject object = new JSONObject();
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file.
				object.put("id", playlist.id);
				object.put("name", playlist.name);
				object.put("folder", playlist.folder);
				object.put("description", playlist.description);
				object.put("imageUrl", playlist.imageUrl);
				object.put("author", playlist.author);
				object.put("homepage", playlist.homepage);
				object.put("repeatMode", playlist.repeatMode.name());
				object.put("playlistMode", playlist.playlistMode.name());
				object.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("source", item.source.name()));
				}
				object.put("items", tracks);
				File file = context.getFileStreamPath(filename);
				// The temporary file sits beside the target as filename + ".tmp", and renameTo
				// replaces the target only after the write has finished.
				File temp = new File(file.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(object.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				if (!temp.renameTo(file)) {
					throw new IOException("Could not replace " + file);
				}
				setState(LoaderState.SAVED);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
		}
	}
}
