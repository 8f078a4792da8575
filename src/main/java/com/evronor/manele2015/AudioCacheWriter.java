package com.evronor.manele2015;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Base of the IntentServices that AudioCacheService starts as foreground services to write a cache
 * file (AudioCacheSaver, AudioCacheUpdater): each runs under the "saving audio cache" notification,
 * with its own notification id.
 */
public abstract class AudioCacheWriter extends IntentService {

	private final int notificationId;

	protected AudioCacheWriter(String name, int notificationId) {
		super(name);
		this.notificationId = notificationId;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// on the channel AudioCacheService creates
		startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

}
