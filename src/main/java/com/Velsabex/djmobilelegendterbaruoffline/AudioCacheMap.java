/*
 * Per-URL cache entries (path, downloaded flag, state, progress) held in a concurrent map and
 * saved to and loaded from a private index file. Setters create an entry on first use and report
 * each change to statusListener. Paths are resolved under an audio_cache directory in the app's
 * files directory, which needs init to have been called first. read and write use the same binary
 * layout, so a written map reads back with equal entries.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached files of one cache index file, keyed by URL. The helper services read and write it
 * on their worker threads while the service changes it on the main thread.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(@NonNull String url, @NonNull String path, boolean succeeded);
	}

	/**
	 * A shared instance with no delete listener; anything set on it is seen by every user of
	 * EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// Base of getDirectory
	private static Context appContext;

	public CacheListener statusListener;
	public DeleteListener deleteListener;

	/**
	 * Concurrent, so worker threads can read while the main thread sets entries; note that it
	 * rejects null keys and values.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Creates and stores an empty entry the first time a key is set, so every setter also works on
	 * unknown keys.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	// Every change is reported, so the owner knows the map needs saving
	private void changed(String key, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(key, item.state);
		}
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		CacheItem item = obtain(key);
		item.state = state;
		changed(key, item);
	}

	public CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		// Unknown keys report NONE rather than null.
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	public void setDownloaded(String key, boolean downloaded) {
		CacheItem item = obtain(key);
		item.downloaded = downloaded;
		changed(key, item);
	}

	public void setProgress(String key, int progress) {
		CacheItem item = obtain(key);
		item.progress = progress;
		changed(key, item);
	}

	public void setPath(String url, String path) {
		CacheItem item = obtain(url);
		item.fileName = path;
		changed(url, item);
	}

	public boolean contains(String url) {
		return items.containsKey(url);
	}

	public boolean isInCache(String url) {
		CacheItem item = items.get(url);
		// An entry with a null or empty path counts as not cached even though contains returns
		// true for it.
		return (item != null) && (item.fileName != null) && (item.fileName.length() > 0);
	}

	public CacheItem getItem(String url) {
		return items.get(url);
	}

	// A URL key gives its file's path; any other key is taken as a file name or path
	public String getPath(String key) {
		CacheItem item = items.get(key);
		if (item != null) {
			return item.fileName;
		}
		// Example: key a.mp3 gives <filesDir>/audio_cache/a.mp3, while an absolute key such as
		// /x/a.mp3 is returned as it is.
		return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath();
	}

	public String getDirectory() {
		return new File(appContext.getFilesDir(), "audio_cache").getPath();
	}

	// A path in the directory that no file and no entry uses yet, named after the URL's last segment
	public String createPath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// Every character outside letters, digits, dot, underscore and hyphen becomes an
		// underscore, so a last segment My Song.mp3 gives My_Song.mp3; a URL with no path gives
		// audio.
		name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
		File file = new File(getDirectory(), name);
		// The base name stays the same and only the prefix grows: if My_Song.mp3 is taken,
		// 1_My_Song.mp3, then 2_My_Song.mp3 and so on are tried; each try scans all entries
		// through isUsed.
		for (int n = 1; file.exists() || isUsed(file.getPath()); n++) {
			file = new File(getDirectory(), n + "_" + name);
		}
		return file.getPath();
	}

	private boolean isUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	// The other map's entries win
	public void merge(AudioCacheMap other) {
		// The same CacheItem objects are put into this map, so a later change through either map
		// shows in both.
		items.putAll(other.items);
	}

	// Index file: entry count, then per entry URL, path ("" for none), downloaded, state, progress
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			// A count of zero or less gives an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				String url = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				// An empty string is how write stores a missing path, so it is turned back into
				// null.
				if (item.fileName.length() == 0) {
					item.fileName = null;
				}
				item.downloaded = in.readBoolean();
				// valueOf throws IllegalArgumentException for a name not in CacheState, which is
				// rethrown below as an IOException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(url, item);
			}
			// Any byte left after the counted entries makes the whole file fail instead of being
			// ignored.
			if (in.read() != -1) {
				throw new IOException(fileName + ": data after the last entry");
			}
			return map;
		} catch (IllegalArgumentException e) {
			throw new IOException(fileName + ": unknown state", e);
		} finally {
			in.close();
		}
	}

	void write(Context context, String fileName) throws IOException {
		// A snapshot, so the count written first always matches the number of entries written even
		// if other threads change the map meanwhile.
		Map<String, CacheItem> entries = new HashMap<>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF((item.fileName != null) ? item.fileName : "");
				out.writeBoolean(item.downloaded);
				// Stored by name, which read turns back with valueOf; renaming a CacheState
				// constant makes older files fail to load.
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}
}
