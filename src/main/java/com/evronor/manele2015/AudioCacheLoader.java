package com.evronor.manele2015;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir and registers the map under that name
 * (AudioCacheService.getCache), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE. With MERGE_AND_DELETE the service merges the map into its current one and
 * deletes the file.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "LOADED";
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.evronor.manele2015.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evronor.manele2015.extra.FILENAME", filename);
		broadcast.putExtra("com.evronor.manele2015.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.evronor.manele2015.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
