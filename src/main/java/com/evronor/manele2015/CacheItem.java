package com.evronor.manele2015;

/**
 * The cache's record of one audio URL: its state, the name of its file in the cache directory and
 * whether that file is downloaded.
 */
public class CacheItem {

	/**
	 * The download states set by AudioCacheService and the player states set by the screens.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/**
	 * The file's name in the cache directory, "" when none was given.
	 */
	public String fileName = "";
	/**
	 * True while the file is downloaded and kept (AudioCacheMap.setDownloaded).
	 */
	public boolean pinned;
	/**
	 * The resume position kept for the URL; nothing reads it, so the saved map leaves it out.
	 */
	public int progress;

	/**
	 * A new item for an untracked URL: NONE, no file, not downloaded.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

}
