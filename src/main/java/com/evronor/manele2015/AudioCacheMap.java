package com.evronor.manele2015;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by audio URL, in the order they were first tracked. Past maxItems the eldest
 * item is dropped and its downloaded file deleted, which the DeleteListener is told. Every file
 * lives in the one cache directory under the item's fileName. The map is saved as a JSON array.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean deleted);
	}

	/**
	 * Holds nothing; AudioCacheService replaces it with a fresh map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public CacheBinding.StatusListener statusListener;
	private final int maxItems;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= maxItems) {
				return false;
			}
			CacheItem item = eldest.getValue();
			File file = new File(getDirectory(), item.fileName);
			if (item.pinned && item.fileName.length() > 0 && file.exists()) {
				boolean deleted = file.delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
				}
			}
			return true;
		}
	};

	public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	/**
	 * The Music directory of the shared external storage, folder AudioCache.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"AudioCache").getPath();
	}

	public synchronized boolean isTracked(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * The item's file is downloaded.
	 */
	public synchronized boolean isAvailable(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned && item.fileName.length() > 0;
	}

	/**
	 * The tracked item itself, or an empty one.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	/**
	 * The file's full path, "" when the item has no file name.
	 */
	public synchronized String getFilePath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	/**
	 * Tracks the key if it is new. Only a real change is told to the status listener.
	 */
	public void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			if (key == null) {
				return;
			}
			CacheItem item = items.get(key);
			if (item == null) {
				item = new CacheItem();
				items.put(key, item);
			}
			if (item.state == state) {
				return;
			}
			item.state = state;
		}
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	/**
	 * Sets the state together with the position it was reached at.
	 */
	public void setStatusAt(String key, int progress, CacheItem.CacheState state) {
		setStatus(key, state);
		setProgress(key, progress);
	}

	public synchronized void setProgress(String key, int progress) {
		if (isTracked(key)) {
			items.get(key).progress = progress;
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		if (isTracked(key)) {
			items.get(key).pinned = downloaded;
		}
	}

	public synchronized void setFileName(String key, String fileName) {
		if (isTracked(key)) {
			items.get(key).fileName = fileName;
		}
	}

	/**
	 * The key's own file name if it has one. Otherwise the URL's last path segment with every
	 * character but letters, digits, '.', '_' and '-' made '_', numbered before its extension
	 * ("a_1.mp3") while another item has that name or a file of that name exists.
	 */
	public synchronized String createFileName(String key) {
		String fileName = getFileName(key);
		if (fileName.length() > 0) {
			return fileName;
		}
		String segment = Uri.parse(key).getLastPathSegment();
		String name = segment == null || segment.length() == 0
				? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		fileName = name;
		for (int n = 1; isFileNameTaken(fileName); n++) {
			fileName = base + "_" + n + extension;
		}
		return fileName;
	}

	private boolean isFileNameTaken(String fileName) {
		for (CacheItem item : items.values()) {
			if (item.fileName.equals(fileName)) {
				return true;
			}
		}
		return new File(getDirectory(), fileName).exists();
	}

	/**
	 * Takes every item of the other map, except that a downloaded item here is not replaced by
	 * one that is not downloaded.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			otherItems = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				CacheItem item = items.get(entry.getKey());
				if (item == null || !item.pinned || entry.getValue().pinned) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	synchronized void save(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("url", entry.getKey())
						.put("state", item.state.name())
						.put("fileName", item.fileName)
						.put("pinned", item.pinned));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map that save wrote, with AudioCacheService's size and no listeners.
	 */
	static AudioCacheMap load(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		try {
			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(object.getString("state"));
				item.fileName = object.getString("fileName");
				item.pinned = object.getBoolean("pinned");
				map.items.put(object.getString("url"), item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return map;
	}

}
