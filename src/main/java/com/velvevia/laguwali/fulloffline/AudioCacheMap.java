package com.velvevia.laguwali.fulloffline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Source URI to CacheItem, least recently used first. Past its size the least recently used item
 * is dropped, its file deleted and the delete reported to deleteCallback. Synchronized, because the
 * loader, saver and updater services use maps on their worker threads.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The app's own folder on external storage, which takes no permission and no Context.
	 */
	private static final String FOLDER = "Android/data/com.velvevia.laguwali.fulloffline/files/audio_cache";

	StatusListener statusListener;
	DeleteCallback deleteCallback;

	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int size, DeleteCallback deleteCallback) {
		this.size = size;
		this.deleteCallback = deleteCallback;
	}

	public String getFolder() {
		return new File(Environment.getExternalStorageDirectory(), FOLDER).getAbsolutePath();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Counts as a use of the item. A key the map does not hold gives an empty item.
	 */
	public synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.CacheItemState getState(String key) {
		return getItem(key).state;
	}

	public boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public String getFileName(String key) {
		return new File(getPath(key)).getName();
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		itemFor(key).downloaded = downloaded;
	}

	public synchronized void setPath(String key, String path) {
		itemFor(key).path = path;
	}

	public synchronized void setState(String key, CacheItem.CacheItemState state) {
		itemFor(key).state = state;
		reportStatus(key, state);
	}

	public synchronized void setType(String key, int type) {
		final CacheItem item = itemFor(key);
		item.type = type;
		reportStatus(key, item.state);
	}

	public synchronized void setType(String key, int type, CacheItem.CacheItemState state) {
		final CacheItem item = itemFor(key);
		item.type = type;
		item.state = state;
		reportStatus(key, state);
	}

	/**
	 * A path in getFolder() for the URI, named after its last segment: the URI's own path where it
	 * already has that one, else a name no file and no other item takes, numbered if need be.
	 */
	public synchronized String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		final String own = getItem(uri).path;
		File file = new File(getFolder(), name);
		for (int i = 1; !file.getAbsolutePath().equals(own) && (file.exists() || isTaken(file.getAbsolutePath())); i++) {
			file = new File(getFolder(), i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Takes in the other map's items. Where both hold a key, the other map's item wins.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		final List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				items.put(entry.getKey(), entry.getValue());
			}
			trim();
		}
	}

	/**
	 * One line an item, least recently used first: key, path, downloaded, type and state, separated
	 * by tabs.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			writer.write(entry.getKey() + '\t' + item.path + '\t' + item.downloaded + '\t' + item.type + '\t' + item.state.name() + '\n');
		}
		writer.flush();
	}

	/**
	 * Reads what write wrote into a new map with no callbacks.
	 */
	public static AudioCacheMap read(InputStream in, int size) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(size, null);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			final String[] fields = line.split("\t", -1);
			if (fields.length != 5) {
				throw new IOException("Not a cache line: " + line);
			}
			final CacheItem item = new CacheItem();
			item.path = fields[1];
			item.downloaded = Boolean.parseBoolean(fields[2]);
			try {
				item.type = Integer.parseInt(fields[3]);
				item.state = CacheItem.CacheItemState.valueOf(fields[4]);
			}
			catch (IllegalArgumentException e) {
				throw new IOException("Not a cache line: " + line, e);
			}
			map.items.put(fields[0], item);
		}
		return map;
	}

	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	private boolean isTaken(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	private void trim() {
		final Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() > size && eldest.hasNext()) {
			final Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			final String path = entry.getValue().path;
			final File file = new File(path);
			file.delete();
			if (deleteCallback != null) {
				deleteCallback.onDeleted(entry.getKey(), path, !file.exists());
			}
		}
	}

	private void reportStatus(String key, CacheItem.CacheItemState state) {
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}
}
