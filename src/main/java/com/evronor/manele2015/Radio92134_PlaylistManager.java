/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age. SAVE writes the static last playlist to a file. EXPAND builds
 * a larger playlist from four string-array resources and can save it afterwards. Each step records
 * a PlaylistStatus both in a volatile field and in SharedPreferences, so the static helpers can
 * report progress to other components. Results go out as local broadcasts, and the loaded or
 * expanded playlist is kept in a static field that SAVE and EXPAND read, so those actions need an
 * earlier LOAD or setLastPlaylist.
 */
package com.evronor.manele2015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio92134_PlaylistManager extends IntentService {
    public static String getActionPrefix() { return "com.evronor.manele2015.Radio92134.PlaylistManager."; }

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Preference file shared by storeStatus and readStatus; both open it with mode 0, which is
	 * MODE_PRIVATE.
	 */
	private static final String PREFS_NAME = "com.evronor.manele2015.Radio92134.PlaylistManager";
	
	/**
	 * Key that setStatus writes under. It must stay equal to SHARED_PREFS_ATTR_STATUS, which
	 * readStatus reads, or the static status queries would always see UNKNOWN.
	 */
	private static final String STATUS = "STATUS";
	
	private static final String SHARED_PREFS_ATTR_STATUS = "STATUS";

	
	private static final String EXTRA_PREFIX = "com.evronor.manele2015.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
	 * SAVE and EXPAND read it.
	 */
	private static Playlist lastPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand sets them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	private LocalBroadcastManager localBroadcastManager = null;

	public Radio92134_PlaylistManager() {
		super("Radio92134_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, so loads started this way skip the staleness check
	 * in loadPlaylist. A LOAD intent without that extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio92134_PlaylistManager.ACTION_LOAD, null, context,
				Radio92134_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);  // if 0, it doesn't matter how stale the file is
		return intent;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from any component. It reports
	 * the last status stored, even when no service instance is running, and UNKNOWN when nothing
	 * was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_ATTR_STATUS)) {
				String s = prefs.getString(SHARED_PREFS_ATTR_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio92134_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio92134_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio92134_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLastPlaylist() { return lastPlaylist; }
	static void setLastPlaylist(Playlist p) { lastPlaylist = p; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create a local broadcast manager so we can send local intents:
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is checked here rather than in onHandleIntent because queued intents reach
			// onHandleIntent one at a time. This method runs at once on the main thread, so it can
			// flag a load or expansion that is still in progress.
			if (ACTION_CANCEL.equals(action)) {
				// Set cancelled "soft" flag:
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Load playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means one day, while an explicit 0 turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (60 * 60 * 24 * 1000)); // 1 day in ms
				if (filename != null && !"".equals(filename)) {
					// Load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked after loadPlaylist returns, so a cancel that arrived
					// during the load wins even if a playlist was built; that playlist is then
					// dropped.
					if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
						// Status is set before every broadcastError call because that method
						// copies the current status field into the broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							// Notify listeners that the playlist was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio92134_PlaylistManager.BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast is sent, so
							// receivers can fetch it with getLastPlaylist.
							Radio92134_PlaylistManager.setLastPlaylist(playlist);
							broadcastIntent.putExtra(Radio92134_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Radio92134_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Notify listeners that the playlist wasn't loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio92134_PlaylistManager.BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Radio92134_PlaylistManager.EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}					
					
					return;
				} else {
					// Missing filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = getLastPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getLastPlaylist();
				String currentPlaylistId = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				} else {
					currentPlaylistId = currentPlaylist.id;
				}

				// Expand playlist
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs both the extra and a filename other than the empty
				// string; savePlaylist also rejects a null filename.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

						if (this.expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Metadata is copied so the expanded playlist keeps the current one's
							// description, cover art, category and sort order.
							this.expander.description = currentPlaylist.description;
							this.expander.coverArt = currentPlaylist.coverArt;
							this.expander.category = currentPlaylist.category;
							this.expander.sortOrder = currentPlaylist.sortOrder;
							
							expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// An expander cancelled during addTracks takes precedence over a built result,
				// which is then discarded.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						// Notify listeners that the playlist was expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio92134_PlaylistManager.BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio92134_PlaylistManager.setLastPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(Radio92134_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Save the playlist if that's what we've been told to do
					if (saveAfterExpanding) {
						// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
						// each with its own broadcast.
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
				}
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Cancels work still running when the service is stopped, for example by the stopSelf in
	 * onStartCommand. savePlaylist reuses the loader field, which is why the status is checked
	 * before cancelling the loader.
	 */
	@Override
	public void onDestroy() {
		// Stop loading things as soon as possible
		if (this.status != PlaylistStatus.SAVING) {
			// Don't cancel the loader while a playlist is being saved
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh enough.
	 * Otherwise it returns null and leaves the reason in status for the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		PlaylistStatus newStatus = null;
		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so time spent reading the file does not count
				// toward its age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = now - loader.timestamp;
					
					// Example: with the one-day limit of 86400000 ms and a timestamp two days old,
					// playlistAge is 172800000, so STALE is set and nothing is built. A timestamp
					// in the future gives a negative age and is also treated as STALE.
					if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
						newStatus = PlaylistStatus.STALE;
					} else {
						// Build the playlist
						playlist = loader.createPlaylist(this);
						// FRESH is set directly here, so newStatus stays null and is not written a
						// second time below.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException ex) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				newStatus = PlaylistStatus.ERROR_LOADING;
				ex.printStackTrace();
			}
		}
		// The status stays as it is when loading was cancelled
		if (newStatus != null) {
			setStatus(newStatus);
		}

		return playlist;
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist and writes it out. Success sets
	 * SAVED and broadcasts. Every other path (null playlist, null or empty filename, or an
	 * IOException) falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);	
		this.broadcastError(filename, null);
	}
	
	/**
	 * Writes both the volatile field, which broadcasts and onDestroy in this instance read, and
	 * the preference, which the static queries read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.storeStatus(STATUS, status);
	}
	
	/*
	 * Broadcast methods
	 */
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio92134_PlaylistManager.BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio92134_PlaylistManager.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers get the reason from the
	 * status extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio92134_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio92134_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio92134_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/*
	 * Preferences-related methods
	 */
	
	private void storeStatus(String prefKey, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, newStatus.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}
}
