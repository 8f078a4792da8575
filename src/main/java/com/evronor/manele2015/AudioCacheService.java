/*
 * Keeps one active audio cache map for the current cache file, plus a process-wide registry of
 * maps by file name. It hands the real work to other services through intents: downloads, saves,
 * loads, preloads and updates of other cache files. Their outcomes come back as local broadcasts
 * to four inner receivers, which update the active map and re-broadcast AudioCache events to the
 * app. A counter of pending downloads keeps the service in the foreground; when it drops to zero
 * the cache is saved and the notification is removed. Saves and loads are tracked by file name so
 * that a duplicate request is not sent again while one is running.
 */
package com.evronor.manele2015;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evronor.manele2015.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
		extends Service
		implements CacheBinding {

	/**
	 * Static, so it is shared by every instance in the process. It is created lazily by
	 * registerCache and stays null until the first registration; getCache treats null as "no
	 * entry".
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Set in onCreate. Every broadcast this service receives or sends goes through this in-process
	 * manager.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file that `cache` belongs to; empty until a switch sets it. Downloads and
	 * cancels are tagged with it so that their broadcasts can be matched back as isCurrentFile.
	 */
	private String currentFilename = "";
	/**
	 * File being written by the saver, or empty. startSaver will not send a second save for the
	 * same name while this matches, and saver broadcasts for other names are ignored.
	 */
	private String savingFilename;
	/**
	 * File being loaded by the loader, or empty. loadCache will not repeat a load for this name,
	 * and loader CANCELLED, ERROR and FILE_NOT_FOUND broadcasts only count when they name it.
	 */
	private String loadingFilename;
	/**
	 * When non-empty, the saver receiver calls loadCache with this name after the running save
	 * ends (saved, cancelled or error) and then clears it.
	 */
	private String queuedLoadFilename = "";
	/**
	 * Compared with lastChangeTime to decide whether a save is needed. It takes the save's start
	 * time rather than its confirmation time, so a change made while the save runs still counts as
	 * unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Time at which the running save was started; becomes lastSaveTime once it is saved.
	 */
	private long savingStartTime;
	/**
	 * Stamped by statusBroadcaster and by the loader receiver on each status change or load.
	 */
	private long lastChangeTime;
	/**
	 * Optional callback that receives every status change after the broadcast is sent; when null,
	 * only the broadcast goes out.
	 */
	private StatusListener listener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs of downloads started or announced and not yet finished. It is reset to null whenever it
	 * becomes empty, so isPending has to handle null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts outstanding foreground requests. Each download call adds one, and each pending
	 * download that ends takes one away. The value is clamped at zero, and reaching zero saves the
	 * cache and stops foreground.
	 */
	private int foregroundCount;

	/**
	 * Handles downloader broadcasts. An event is relevant when it is tagged with currentFilename
	 * or its URI is tracked by the active map.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioFilename = intent.getStringExtra("com.evronor.manele2015.extra.AUDIO_CACHE_FILENAME");
			// If the cache is switched between starting a download and receiving its events, those
			// events are no longer counted as current.
			boolean isCurrentFile = audioFilename != null
					&& audioFilename.equals(currentFilename);
			// Marks the URI pending so that its later end event decrements foregroundCount. Adding
			// a URI that is already in the set has no effect.
			if ("com.evronor.manele2015.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI");
				if (fromUri != null
						&& fromUri.length() > 0
						&& (isCurrentFile || cache.isTracked(fromUri))) {
					String toPath = intent.getStringExtra("com.evronor.manele2015.extra.TO_PATH");
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.evronor.manele2015.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI");
				if (fromUri != null
						&& fromUri.length() > 0) {
					if (isCurrentFile || cache.isTracked(fromUri)) {
						String toPath = intent.getStringExtra("com.evronor.manele2015.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.evronor.manele2015.extra.AUTOPLAY",
								false);
						// A cancelled PendingIntent is swallowed, so playback is simply skipped.
						if (autoplay) {
							PendingIntent autoplayIntent = (PendingIntent)
									intent.getParcelableExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the URI is removed from pendingDownloads, because after
						// the removal isPending would return false.
						boolean removeFromForegroundCount = isCurrentFile
								|| isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Example: two downloads give a count of 2. The first DOWNLOADED brings it
						// to 1 and does nothing more; the second brings it to 0, saves the cache
						// and calls stopForeground(true), which also removes the notification.
						if (removeFromForegroundCount) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// This also runs when the URI was tracked and updated above. A download tagged
					// with another cache file is therefore recorded in the active map and also
					// handed to the updater for that file.
					if (!isCurrentFile) {
						// the download belongs to another cache file, let the updater record it there
						String toPath = intent.getStringExtra("com.evronor.manele2015.extra.TO_PATH");
						if (audioFilename != null && !audioFilename.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							// The downloader's extras are copied first, then the file, key and
							// path extras are set explicitly. The updater's outcome returns
							// through AudioCacheUpdaterReceiver.
							Intent updaterIntent = new Intent("com.evronor.manele2015.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.evronor.manele2015.extra.AUDIO_CACHE_FILENAME", audioFilename);
							updaterIntent.putExtra("com.evronor.manele2015.extra.KEY", fromUri);
							updaterIntent.putExtra("com.evronor.manele2015.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}
			if ("com.evronor.manele2015.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile
						|| cache.isTracked(fromUri))) {
					long progressBytes = intent.getLongExtra(
							"com.evronor.manele2015.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.evronor.manele2015.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.evronor.manele2015.extra.TO_PATH");
					// Keeps only the last path segment. "/data/c/song.mp3" becomes "song.mp3". A
					// backslash is tried only when there is no '/', a name with neither separator
					// is kept whole, and a null path gives empty text.
					String filename = "";
					if (toPath != null) {
						filename = toPath;
						int pos = filename.lastIndexOf('/');
						if (pos < 0) {
							pos = filename.lastIndexOf('\\');
						}
						if (pos >= 0) {
							filename = filename.substring(pos + 1);
						}
					}
					// Uses the same shared builder and the same id as the foreground notification,
					// so the notification is updated in place instead of adding a new one.
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification,
							notification);
				}
				return;
			}
			// Marks the URI CANCELLED. Only a download that was counted releases its foreground
			// share; no downloaded broadcast is sent.
			if ("com.evronor.manele2015.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile
						|| cache.isTracked(fromUri))) {
					cache.setStatus(fromUri, CacheState.CANCELLED);
					boolean removeFromForegroundCount = isCurrentFile
							|| isPending(fromUri);
					if (removeFromForegroundCount) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				return;
			}
			// A non-empty downloader message goes out in the FILE extra of the AudioCache ERROR
			// broadcast; otherwise broadcastError sends an empty FILE. The foreground count is
			// released as in the CANCELLED branch.
			if ("com.evronor.manele2015.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile
						|| cache.isTracked(fromUri))) {
					cache.setStatus(fromUri, CacheState.ERROR);
					boolean removeFromForegroundCount = isCurrentFile
							|| isPending(fromUri);
					String errorMessage = intent.getStringExtra(
							"com.evronor.manele2015.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.evronor.manele2015.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.evronor.manele2015.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (removeFromForegroundCount) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles saver results for savingFilename only. Every outcome clears savingFilename and then
	 * starts any queued load, so a queued load waits behind a running save.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evronor.manele2015.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Example: a save starts at t=1000, a status change happens at 1500, and SAVED
					// arrives at 2000. lastSaveTime becomes 1000 < 1500, so the next
					// saveCurrentCache saves again.
					lastSaveTime = savingStartTime;
					broadcastSaved(filename);
					savingFilename = "";
					if (queuedLoadFilename != null
							&& queuedLoadFilename.length() > 0) {
						loadCache(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
				return;
			}
			// A cancelled save leaves lastSaveTime unchanged, so hasChangedSinceSave still reports
			// the changes.
			if ("com.evronor.manele2015.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedLoadFilename != null
							&& queuedLoadFilename.length() > 0) {
						loadCache(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
				return;
			}
			// A failed save also leaves lastSaveTime unchanged, so the next saveCurrentCache tries
			// again.
			if ("com.evronor.manele2015.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedLoadFilename != null
							&& queuedLoadFilename.length() > 0) {
						loadCache(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
				return;
			}
		}

	}

	/**
	 * Handles loader results in two modes. With MERGE_AND_DELETE set, the result belongs to a
	 * preload. Without it, the result belongs to a normal load of the current file.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evronor.manele2015.AudioCacheLoader.broadcast.LOADED"
					.equals(action)) {
				String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndClear = intent.getBooleanExtra(
							"com.evronor.manele2015.extra.MERGE_AND_DELETE", false);
					// A preload only takes effect when a map is already registered under its name
					// and that name is not the current file. Otherwise nothing changes and no
					// LOADED broadcast is sent.
					if (mergeAndClear) {
						// merge the preloaded cache into the current one, then drop its file
						boolean registeredCache = false;
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap fromCache = getCache(filename);
							if (fromCache != null) {
								registeredCache = true;
								if (fromCache != null) {
									// The preloaded map becomes the active one. It gets this
									// service's listeners, has merge called on it with the
									// previous active map, and is registered under
									// currentFilename.
									fromCache.deleteListener = deleteListener;
									fromCache.statusListener = statusBroadcaster;
									if (fromCache != cache && cache != null) {
										fromCache.merge(cache);
									}
									cache = fromCache;
									registerCache(currentFilename, cache);
								}
								// The preload file is deleted in the background, and the result is
								// ignored.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteComplete(boolean deleted) {
										}
									})).execute(path);
								}
								// preload checks this flag and skips the name, so the merged file
								// is not requested again. The registry entry under its own name is
								// also dropped.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && caches != null) {
									caches.remove(filename);
								}
							}
						}
						if (registeredCache) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// Applies only if the file is still current. loadingFilename is cleared
						// only after switchCache, so if switchCache finds no map and calls
						// loadCache, the guard there sees the same name and sends no second load.
						if (filename.equals(currentFilename)) {
							switchCache(filename, true);
							if (filename.equals(queuedLoadFilename)) {
								queuedLoadFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
				return;
			}
			if ("com.evronor.manele2015.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			// For a preload the name is flagged so that preload skips it later. For a normal load
			// this is reported as an error.
			if ("com.evronor.manele2015.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals(action)) {
				String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
				boolean mergeAndClear = intent.getBooleanExtra(
						"com.evronor.manele2015.extra.MERGE_AND_DELETE", false);
				if (mergeAndClear) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
			// Preload errors are ignored; only a failed load of loadingFilename is reported.
			if ("com.evronor.manele2015.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
				boolean mergeAndClear = intent.getBooleanExtra(
						"com.evronor.manele2015.extra.MERGE_AND_DELETE", false);
				if (!mergeAndClear && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
		}

	}

	/**
	 * Handles updater results for downloads that were tagged with another cache file. KEY carries
	 * the download URI.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evronor.manele2015.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.evronor.manele2015.extra.KEY");
				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("com.evronor.manele2015.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.evronor.manele2015.extra.AUTOPLAY",
							false);
					if (autoplay) {
						PendingIntent autoplayIntent = (PendingIntent)
								intent.getParcelableExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// On success the downloaded broadcast is always sent. Only a URI this service
					// counted as pending also releases its share of foregroundCount.
					boolean removeFromForegroundCount = isPending(key);
					if (removeFromForegroundCount) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, toPath);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, toPath);
					}
				}
				return;
			}
			// Only pending keys are handled: the key is removed and its foreground share released,
			// with no broadcast to the app.
			if ("com.evronor.manele2015.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.evronor.manele2015.extra.KEY");
				if (key != null && key.length() > 0 && (isPending(key))) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.evronor.manele2015.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.evronor.manele2015.extra.KEY");
				if (key != null && key.length() > 0 && (isPending(key))) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
				return;
			}
		}

	}

	/**
	 * Returns the same constant that this class passes as the first AudioCacheMap constructor
	 * argument.
	 */
	static int getCacheSize() {
		return 1024;
	}

	/**
	 * Each call replaces the foreground notification under the same id. The counter makes sure
	 * that nested downloads stop foreground only when the last one ends.
	 */
	private void showForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Balances showForegroundNotification on download paths that end at once. Unlike the receiver
	 * paths, it does not save.
	 */
	private void releaseForegroundNotification() {
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			stopForeground(true);
		}
	}

	/**
	 * A null map removes the entry, and an empty or null name is ignored. These guards also keep
	 * nulls away from ConcurrentHashMap, which rejects null keys and values.
	 */
	public static void registerCache(String filename, AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (audioCache != null) {
					caches.put(filename, audioCache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	/**
	 * Writes "notfound_" plus the name into the private "AudioCacheService" preferences, where
	 * preload reads it. apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Like the other helpers below, it adds CATEGORY_DEFAULT, so a receiver's filter must list
	 * that category to match.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.FROM_URI", fromUri);
		intent.putExtra("com.evronor.manele2015.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.FROM_URI", fromUri);
		intent.putExtra("com.evronor.manele2015.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when download() finds the file already present and starts no download.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.FROM_URI", fromUri);
		intent.putExtra("com.evronor.manele2015.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the formatted message in ERROR_MESSAGE and the item in FILE.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.evronor.manele2015.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The state is sent by its enum name, so receivers compare it with CacheState names.
	 */
	private void broadcastStatusChange(String filename, CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.STATUS", state.name());
		intent.putExtra("com.evronor.manele2015.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evronor.manele2015.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.manele2015.extra.FROM_URI", fromUri);
		intent.putExtra("com.evronor.manele2015.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attached to each map this service makes active. It turns the map's deletion results into a
	 * DELETED broadcast or an error whose message includes the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
			new AudioCacheMap.DeleteListener() {
				@Override
				public void onDeleted(String fromUri, String toPath, boolean deleted) {
					if (deleted) {
						broadcastDeleted(fromUri, toPath);
					} else {
						broadcastErrorMessage(fromUri, getString(
								R.string.unable_to_delete_file, toPath));
					}
				}
			};

	/**
	 * Field initializers run in source order, so deleteListener is already set here.
	 * statusBroadcaster is declared later and is still null here, which is why onCreate attaches
	 * it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);

	/**
	 * The map is registered before the saver starts, so it can be found by name through getCache
	 * while the save runs.
	 */
	private void startSaver(String filename, AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0 && audioCache != null
				&& !filename.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, audioCache);
			saverIntent.putExtra("com.evronor.manele2015.extra.FILENAME", filename);
			savingFilename = filename;
			// Becomes lastSaveTime only if the saver confirms with SAVED.
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Uses the registered map for the name if there is one. Otherwise it registers a new empty map
	 * and asks the loader to fill it. Listeners are attached again so that the newly active map
	 * reports to this service.
	 */
	private void switchCache(String filename, boolean mergeCaches) {
		AudioCacheMap fromCache = getCache(filename);
		if (fromCache == null) {
			cache = new AudioCacheMap(1024, deleteListener);
			cache.statusListener = statusBroadcaster;
			registerCache(filename, cache);
			loadCache(filename);
		} else {
			fromCache.deleteListener = deleteListener;
			fromCache.statusListener = statusBroadcaster;
			// Merging only happens when requested and the maps differ, so a map is never merged
			// into itself.
			if (mergeCaches && cache != null && fromCache != cache) {
				fromCache.merge(cache);
			}
			cache = fromCache;
		}
		currentFilename = filename;
	}

	/**
	 * Each status change stamps lastChangeTime, which makes hasChangedSinceSave true until the
	 * next confirmed save.
	 */
	private CacheBinding.StatusListener statusBroadcaster =
			new CacheBinding.StatusListener() {
				@Override
				public void onStatusChanged(String filename, CacheState state) {
					lastChangeTime = System.currentTimeMillis();
					broadcastStatusChange(filename, state);
					if (listener != null) {
						listener.onStatusChanged(filename, state);
					}
				}
			};

	/**
	 * Does nothing when nothing has changed since the last confirmed save.
	 */
	private void saveCurrentCache() {
		if (hasChangedSinceSave()) {
			long changeTime = System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Both times start at 0, so a service that never changed anything gives 0 > 0, which is false,
	 * and no save is made.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once on the "audio_cache" channel created in onCreate and shared by the foreground and
	 * progress notifications. Because setContentText changes the shared builder, download() resets
	 * the text to "".
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Creates the set only on demand, since it is dropped whenever it empties; adding a duplicate
	 * key has no effect.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Ignores empty names and a name that is already loading. Sending this load also satisfies a
	 * queued load of the same name.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.evronor.manele2015.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loaderIntent);
			if (filename.equals(queuedLoadFilename)) {
				queuedLoadFilename = "";
			}
		}
	}

	/**
	 * Each bind hands out a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.setContext(this);
		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O on, notifications need a channel. This one has low importance, no lights,
		// no vibration and no badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map from the field initializer is kept unless it is null or the EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(1024, deleteListener);
		}
		cache.statusListener = statusBroadcaster;
		// Each receiver is registered only once. Setting savingFilename and loadingFilename to ""
		// replaces their initial null.
		if (downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter(
					"com.evronor.manele2015.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.evronor.manele2015.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.evronor.manele2015.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.evronor.manele2015.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.evronor.manele2015.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.evronor.manele2015.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.evronor.manele2015.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.evronor.manele2015.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.evronor.manele2015.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.evronor.manele2015.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.evronor.manele2015.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.evronor.manele2015.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(
					"com.evronor.manele2015.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.evronor.manele2015.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.evronor.manele2015.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so no broadcast is handled during
	 * teardown. savingFilename is already "" when saveCurrentCache runs, so startSaver is not
	 * blocked. Every CacheBinding method checks for the null cache left behind.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// call the superclass
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM only keep the service started. SAVE_CACHE and LOAD_CACHE use
	 * currentFilename when no name is given. START_NOT_STICKY means the system does not recreate
	 * the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.evronor.manele2015.AudioCache.action.START")) {
		} else if (action.equals("com.evronor.manele2015.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.evronor.manele2015.extra.ONLY_IF_CHANGED", false);
			// Example: with ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 800, no save
			// is made; without the flag the save always goes out.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.evronor.manele2015.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.evronor.manele2015.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if (action.equals("com.evronor.manele2015.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.evronor.manele2015.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.evronor.manele2015.extra.OVERWRITE",
					false);
			boolean autoplay = intent.getBooleanExtra("com.evronor.manele2015.extra.AUTOPLAY",
					false);
			PendingIntent autoplayIntent = (PendingIntent)
					intent.getParcelableExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.evronor.manele2015.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// call the superclass
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// return true if you would like to have the service's onReBind(Intent) method later called when new clients bind to it.
		return true;
	}

	/**
	 * True only for a non-null key that is in the current pending set.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null
				&& pendingDownloads.contains(key);
	}

	/**
	 * Each CacheBinding method below forwards to the active map and does nothing, or returns an
	 * empty value, once onDestroy has cleared it.
	 */
	@Override
	public final void setItemStatusAt(String filename, int fieldId, CacheState status) {
		if (cache != null) {
			cache.setStatusAt(filename, fieldId, status);
		}
	}

	@Override
	public final void setStatus(String filename, CacheState status) {
		if (cache != null) {
			cache.setStatus(filename, status);
		}
	}

	@Override
	public final void setProgress(String filename, int progress) {
		if (cache != null) {
			cache.setProgress(filename, progress);
		}
	}

	@Override
	public final void setItemFlag(String filename, boolean flag) {
		if (cache != null) {
			cache.setDownloaded(filename, flag);
		}
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	/**
	 * If the name is already current, nothing happens. If no file is current yet, the switch
	 * merges the entries gathered so far. Otherwise the current map is registered and saved under
	 * its name before switching without a merge.
	 */
	@Override
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				registerCache(currentFilename, cache);
				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Skips names flagged by markNotFound and the current file. The loader request carries
	 * MERGE_AND_DELETE, so its result goes to the merge branch of the loader receiver.
	 */
	@Override
	public final void preload(String filename) {
		boolean notFound = false;
		if (filename.length() > 0) {
			int len = filename.length();
			if (len > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.evronor.manele2015.extra.FILENAME", filename);
				loaderIntent.putExtra("com.evronor.manele2015.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}

	@Override
	public final boolean isTracked(String filePath) {
		if (cache != null) {
			return cache.isTracked(filePath);
		}
		return false;
	}

	@Override
	public final boolean isAvailable(String filePath) {
		if (cache != null) {
			return cache.isAvailable(filePath);
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String filePath) {
		if (cache != null) {
			return cache.getItem(filePath);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getFilePath(String fileName) {
		if (cache != null) {
			return cache.getFilePath(fileName);
		}
		return "";
	}

	@Override
	public final String getFileName(String filePath) {
		if (cache != null) {
			return cache.getFileName(filePath);
		}
		return "";
	}

	@Override
	public final boolean downloadFile(String fileName) {
		return download(fileName, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The request is tagged with currentFilename,
	 * as in download(), so the CANCELLED broadcast can match isCurrentFile.
	 */
	@Override
	public final void cancelDownload(String fileName) {
		if (cache != null && fileName != null && fileName.length() > 0) {
			CacheState state = cache.getStatus(fileName);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				Intent cancelDownloadIntent = new Intent(
						"com.evronor.manele2015.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelDownloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", fileName);
				cancelDownloadIntent.putExtra("com.evronor.manele2015.extra.TIMESTAMP", System.currentTimeMillis());
				cancelDownloadIntent.putExtra("com.evronor.manele2015.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelDownloadIntent);
			}
		}
	}

	/**
	 * Requires a network connection and an available item. It returns true once deletion is under
	 * way, not when it finishes. If the file is already missing, the item is reset to READY
	 * straight away; with an empty path it returns true and changes nothing.
	 */
	@Override
	public final boolean deleteCachedFile(final String fileName) {
		if (cache != null && fileName != null && fileName.length() > 0
				&& NetworkState.isConnected() && cache.isAvailable(fileName)) {
			final String path = cache.getFilePath(fileName);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteComplete(boolean deleted) {
							if (deleted) {
								cache.setDownloaded(fileName, false);
								cache.setStatus(fileName, CacheState.READY);
								broadcastDeleted(fileName, path);
							} else {
								broadcastErrorMessage(fileName, getString(
										R.string.unable_to_delete_file, path));
							}
						}
					})).execute(path);
				} else {
					cache.setDownloaded(fileName, false);
					cache.setStatus(fileName, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A URI that is already pending returns true without counting again. Otherwise foreground
	 * starts first and the counter goes up by one. An item already cached or a failed start
	 * releases that share at once; a started download keeps it until its end event.
	 */
	@Override
	public final boolean download(String fromUri, boolean overwrite,
			boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		showForegroundNotification(notification);
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			String fileName = "";
			// With overwrite false, an available item whose file exists is reported as already
			// cached and no download is started.
			if (!overwrite && cache.isAvailable(fromUri)) {
				String filePath = cache.getFilePath(fromUri);
				File file = new File(filePath);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheState.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					releaseForegroundNotification();
					return true;
				}
			}
			if (NetworkState.isConnected()) {
				cache.setStatus(fromUri, CacheState.QUEUED);
				File dir = new File(cache.getDirectory());
				dir.mkdirs();
				// The file name is stored before TO_PATH is read, so getFilePath returns the new
				// location.
				fileName = cache.createFileName(fromUri);
				cache.setFileName(fromUri, fileName);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.evronor.manele2015.extra.TO_PATH", cache.getFilePath(fromUri));
				downloaderIntent.putExtra("com.evronor.manele2015.extra.ACCEPT_HEADER",
						"audio/*");
				downloaderIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", autoplay);
				downloaderIntent.putExtra("com.evronor.manele2015.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloaderIntent.putExtra("com.evronor.manele2015.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloaderIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always receives OVERWRITE false. The caller's overwrite flag only
				// decides whether the existing-file shortcut above is skipped.
				downloaderIntent.putExtra("com.evronor.manele2015.extra.OVERWRITE", false);
				ArrayList<String> exclude = new ArrayList<String>();
				exclude.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.evronor.manele2015.extra.UNACCEPTABLE_MIME_TYPES",
						exclude);
				startService(downloaderIntent);
				// Marked pending so that repeat calls return early and the end event releases this
				// download's foreground share.
				addPendingDownload(fromUri);
				return true;
			}
		}
		// Reached with no cache, an empty URI or no connection: the foreground share is released
		// and false is returned.
		releaseForegroundNotification();
		return false;
	}

}
