package com.evronor.manele2015;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService. Every key is an audio URL.
 */
public interface CacheBinding {

	/**
	 * Told each time the state of a URL changes.
	 */
	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.CacheState state);
	}

	void setItemStatusAt(String filename, int progress, CacheItem.CacheState status);

	void setStatus(String filename, CacheItem.CacheState status);

	void setProgress(String filename, int progress);

	void setItemFlag(String filename, boolean flag);

	String getCacheDirectory();

	void selectCache(String filename);

	void preload(String filename);

	boolean isTracked(String filePath);

	boolean isAvailable(String filePath);

	CacheItem getItem(String filePath);

	String getFilePath(String fileName);

	String getFileName(String filePath);

	boolean downloadFile(String fileName);

	void cancelDownload(String fileName);

	boolean deleteCachedFile(String fileName);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

}
