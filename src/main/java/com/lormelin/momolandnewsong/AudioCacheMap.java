/*
 * Every setter goes through item(), which creates a record on first use, and through changed(),
 * which reports the key's current state to statusListener. setPath also has the replaced file
 * deleted by a FileDeleteTask and reports the outcome to deleteListener. mergeFrom, writeTo and
 * readFrom move records between maps and a JSON file, which the loader, saver and updater services
 * build on.
 */
package com.lormelin.momolandnewsong;

import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items keyed by URL, and where their files go. The main thread, receivers and
 * background tasks all use one map, so items are changed under the map's lock, read from a
 * concurrent map and handed out as copies.
 */
public class AudioCacheMap {

	/**
	 * Receives the key, the path that was removed and whether the deletion succeeded.
	 */
	public interface CacheDeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * A map that holds nothing, for readers that have no cache.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/**
	 * Told of every change to an item.
	 */
	public ItemStatusListener statusListener;
	/**
	 * Told when the file of an item that got a new path has been deleted, or could not be.
	 */
	public CacheDeleteListener deleteListener;

	/**
	 * Nothing in this class removes an entry, so a key stays once any setter has touched it.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * An entry exists once any setter has touched the key, even if nothing was saved; contains is
	 * the stricter test.
	 */
	public boolean hasEntry(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the key's file was downloaded whole and not deleted since.
	 */
	public boolean contains(String key) {
		// ConcurrentHashMap throws on a null key, so null is answered here instead.
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.saved;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// The copy keeps callers from changing the live record without the lock or the listener;
		// an unknown key gets CacheItem.empty().
		return item != null ? copyOf(item) : CacheItem.empty();
	}

	public CacheItem.ItemState getState(String key) {
		return getItem(key).state;
	}

	/**
	 * A tracked key gives its file's path. Any other value is taken as a path, relative to the
	 * cache directory unless absolute, so an item's path can be passed back in.
	 */
	public String getPath(String key) {
		// Example: an untracked "song.mp3" gives <tmpdir>/audio/song.mp3, while an untracked
		// "/sdcard/x.mp3" comes back as it is.
		CacheItem item = items.get(key);
		if (item != null) {
			return item.path;
		}
		return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath();
	}

	public synchronized void setState(String key, CacheItem.ItemState state) {
		CacheItem item = item(key);
		// Each setter notifies only when the value actually differs. For example, calling
		// setProgress(k, 40) twice notifies once.
		if (item.state != state) {
			item.state = state;
			// The listener gets only the key and the state, whichever field changed.
			changed(key, item);
		}
	}

	public synchronized void setSaved(String key, boolean saved) {
		CacheItem item = item(key);
		if (item.saved != saved) {
			item.saved = saved;
			changed(key, item);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		CacheItem item = item(key);
		if (item.progress != progress) {
			item.progress = progress;
			changed(key, item);
		}
	}

	public synchronized void setPosition(String key, int position) {
		CacheItem item = item(key);
		if (item.position != position) {
			item.position = position;
			changed(key, item);
		}
	}

	/**
	 * A new path means a new download replaces the item's file, so the old file is deleted and the
	 * delete listener told; otherwise nothing would ever remove it.
	 */
	public synchronized void setPath(final String key, String path) {
		CacheItem item = item(key);
		final String oldPath = item.path;
		// The same path again does nothing and keeps the file.
		if (!oldPath.equals(path)) {
			item.path = path;
			changed(key, item);
			// An empty old path means the item never had a file to delete.
			if (oldPath.length() > 0 && new File(oldPath).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteResult(boolean success) {
						// The listener is read when the result arrives, so one set after setPath
						// still gets told.
						CacheDeleteListener listener = deleteListener;
						if (listener != null) {
							listener.onDelete(key, oldPath, success);
						}
					}
				}).execute(oldPath);
			}
		}
	}

	/**
	 * The app's cache directory holds the files, under "audio". The map has no Context; on Android
	 * java.io.tmpdir is the app's cache directory, set when the app starts.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * A new file for each download, so a download never writes over a file in use. The URL's
	 * extension is kept for players that go by it.
	 */
	public String createPath(String key) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		String name = UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * Takes in the other map's items, which are the newer. An item that holds a downloaded file is
	 * not replaced by one that holds none, so a mere playing state does not lose the file.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			// Example: mine saved and theirs unsaved keeps mine; mine saved and theirs saved takes
			// theirs, path included. Keys found only in this map stay as they are.
			if (mine == null || !mine.saved || theirs.saved) {
				items.put(entry.getKey(), copyOf(theirs));
			}
		}
	}

	/**
	 * Writes the items as one JSON object keyed by URL. A download's progress is not kept.
	 */
	public void writeTo(File file) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		// The lock is held only while building the JSON, so the file write does not block setters.
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("saved", item.saved).put("path", item.path)
						.put("state", item.state.name()).put("position", item.position));
			}
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			writer.write(json.toString());
		}
	}

	/**
	 * Adds the items of a file that writeTo wrote; FileNotFoundException when there is none.
	 */
	public void readFrom(File file) throws IOException, JSONException {
		StringBuilder text = new StringBuilder();
		// The whole text is read first, because JSONObject parses from a complete string.
		try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				text.append(buffer, 0, count);
			}
		}
		JSONObject json = new JSONObject(text.toString());
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.saved = entry.getBoolean("saved");
			item.path = entry.getString("path");
			// A state name that is not in ItemState makes valueOf throw IllegalArgumentException.
			item.state = CacheItem.ItemState.valueOf(entry.getString("state"));
			item.position = entry.getInt("position");
			// Entries are added or replaced key by key, without clearing first, taking the lock or
			// calling the listener. Entries read before a parse error stay in the map.
			items.put(key, item);
		}
	}

	/**
	 * Called only from synchronized setters, so its check-then-put cannot race with another
	 * setter.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		// Read once into a local, so a listener cleared in the meantime is not called after the
		// check.
		ItemStatusListener listener = statusListener;
		if (listener != null) {
			listener.onItemStatusChanged(key, item.state);
		}
	}

	private static CacheItem copyOf(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.saved = item.saved;
		copy.path = item.path;
		copy.state = item.state;
		copy.progress = item.progress;
		copy.position = item.position;
		return copy;
	}
}
