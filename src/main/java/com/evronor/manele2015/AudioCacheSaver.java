package com.evronor.manele2015;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files dir and
 * broadcasts SAVED, CANCELLED (no map is registered under the name) or ERROR with FILENAME.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends AudioCacheWriter {

	public AudioCacheSaver() {
		super("AudioCacheSaver", 1);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "SAVED";
		if (cache == null) {
			result = "CANCELLED";
		} else {
			try {
				cache.save(getFileStreamPath(filename));
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.evronor.manele2015.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evronor.manele2015.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
