package com.evronor.manele2015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evronor.manele2015.Playlist.PlaylistExpander;
import com.evronor.manele2015.Playlist.PlaylistLoader;
import com.evronor.manele2015.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach a job that is already running.
 * Every status change is also written to shared preferences, so readStatus works without a running
 * instance.
 */
public class Radio76286_PlaylistManager extends IntentService {
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null, context, Radio76286_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any readable saved file is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE, (long)0);
		return intent;
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Senders and receivers elsewhere match these strings exactly. Extras use their own prefix,
	 * not ACTION_PREFIX.
	 */
	private static final String 
			ACTION_PREFIX = "com.evronor.manele2015.Radio76286." + "PlaylistManager.",
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
			BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
			EXTRA_PREFIX = "com.evronor.manele2015.PlaylistManager.extra.",
			EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
			EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String
			CACHED_STATUS = "STATUS";

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance. EXPAND and SAVE only work after a successful
	 * LOAD or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio76286_PlaylistManager() {
		super("Radio76286_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is never reset, so every later LOAD or EXPAND handled by this instance
			// reports a cancellation.
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent still goes to the queue, but onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist tempPlaylist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is one day (86,400,000 ms). A value of 0 or less skips
				// the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename)) {
					// error filename not set
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename gives an error broadcast with no filename extra.
					broadcastError(filename, null);
				}
				else {
					tempPlaylist = loadPlaylist(filename, maxAge);
					// The cancellation check wins even if loading succeeded, and the result is
					// then dropped. The expander check also covers an expander left over from an
					// earlier EXPAND.
					if (cancelled
							|| ((loader != null && loader.isCancelled()))
							|| ((expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null result carries the status set by loadPlaylist: STALE, NOT_FOUND
						// or ERROR_LOADING, also set if the loader failed without an exception.
						if (tempPlaylist != null) {
							currentPlaylist = tempPlaylist;
							// Send broadcast for successfully loading the playlist.
							if (tempPlaylist != null) {
								// Create an intent with the custom broadcast.
								Intent broadcastIntent = new Intent();
								// The action of the intent is a custom action.
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								// Necessary to receive implicit broadcasts.
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the filename and the playlist id as data fields in the intent.
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
								// Broadcast the intent locally.
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Send broadcast for an error loading the playlist.
							// Create an intent with the custom broadcast.
							Intent broadcastIntent = new Intent();
							// The action of the intent is a custom action.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							// Necessary to receive implicit broadcasts.
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the status as a data field in the intent.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							// Store the filename as a data field in the intent.
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Broadcast the intent locally.
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist tempPlaylist = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					// The id of the playlist being expanded is passed with error and cancellation broadcasts.
					playlistId = currentPlaylist.id;

					// All four ids are required. getStringArray throws Resources.NotFoundException
					// for id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else {
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.name = currentPlaylist.name;
									expander.genre = currentPlaylist.genre;
									expander.albumName = currentPlaylist.albumName;
									expander.artistName = currentPlaylist.artistName;
									tempPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancel that arrives while build() runs still overrides the built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (tempPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							// currentPlaylist is only replaced further down.
							AudioService.onPlaylistExpanded(tempPlaylist);
							// Send broadcast for successfully expanding the playlist.
							if (tempPlaylist != null) {
								// Create an intent with the custom broadcast.
								Intent broadcastIntent = new Intent();
								// The action of the intent is a custom action.
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								// Necessary to receive implicit broadcasts.
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = tempPlaylist;
								// Store the playlist id as a data field in the intent.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
								// Broadcast the intent locally.
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs on the same worker thread, so the status ends as SAVED
							// or ERROR_SAVING, not EXPANDED.
							if (saveAfterExpand) {
								savePlaylist(tempPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// filename = null, playlist id = null
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or filename only produces ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public void onDestroy() {
        // While saving, loader holds the writer from savePlaylist and is left alone so the write
        // can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// The preferences name is ACTION_PREFIX without its trailing dot, and it must match
		// saveStatus. valueOf throws IllegalArgumentException if the stored name is not a
		// PlaylistStatus constant.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(CACHED_STATUS)) {
			String statusName = prefs.getString(CACHED_STATUS, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(statusName);
		}
		return ret;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;

		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = timeNow - loader.timestamp;
					// For example, with maxAge 86,400,000 a file written 90,000,000 ms ago is
					// STALE and gives no playlist. A timestamp in the future is also STALE.
					if (maxAge > 0 && ((ageMillis < 0) || ageMillis > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy and CANCEL act on this writer.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					// Send broadcast for successfully saving the playlist.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only a writeFile call that returns normally counts as success.
				if (!success) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Send broadcast for an error saving the playlist.
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Send broadcast for an error saving the playlist.
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		// Create an intent with the custom broadcast.
		Intent broadcastIntent = new Intent();
		// The action of the intent is a custom action.
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Necessary to receive implicit broadcasts.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Store the filename as a data field in the intent.
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcast the intent locally.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(CACHED_STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	// Broadcast the error.
	private void broadcastError(String filename, String playlistId) {
		// Create an intent with the custom broadcast.
		Intent broadcastIntent = new Intent();
		// The action of the intent is a custom action.
		broadcastIntent.setAction(BROADCAST_ERROR);
		// Necessary to receive implicit broadcasts.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Store the status as a data field in the intent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are optional extras, and receivers must allow for either one
		// missing. The status is always included, so setStatus has to run first.
		if (filename != null) {
			// Store the filename as a data field in the intent.
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			// Store the playlist id as a data field in the intent.
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast the intent locally.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
