package com.evronor.manele2015;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one. The
 * item KEY of the map registered as (or else read from, or else new for) AUDIO_CACHE_FILENAME
 * becomes DOWNLOADED with the file PATH, and the map is written to that file. Broadcasts SAVED or
 * ERROR with every extra of the request. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheWriter {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", 2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.evronor.manele2015.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.evronor.manele2015.extra.KEY");
		String path = intent.getStringExtra("com.evronor.manele2015.extra.PATH");
		File file = getFileStreamPath(filename);
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = file.exists() ? AudioCacheMap.load(file)
						: new AudioCacheMap(AudioCacheService.getCacheSize(), null);
			}
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.setFileName(key, new File(path).getName());
			cache.setDownloaded(key, true);
			cache.save(file);
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.evronor.manele2015.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
