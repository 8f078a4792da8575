package com.evronor.manele2015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one intent at a time on a worker thread. The status is kept in shared preferences so other
 * components can read it with readStatus without binding to the service.
 */
public class Radio76284_PlaylistManager extends IntentService {

	private static final String BROADCAST_PREFIX = "com.evronor.manele2015.Radio76284.";

	// common prefix of the actions and broadcasts of this service
	private static final String MANAGER_PREFIX = BROADCAST_PREFIX + "PlaylistManager.";

	// name of the shared preferences file holding the status
	private static final String PREFS_NAME = BROADCAST_PREFIX + "PlaylistManager";

	// shared preferences key of the status
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only from onStartCommand on a cancel intent; nothing in this class resets it.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// prefix for intent actions handled by this service
	static final String ACTION_PREFIX = MANAGER_PREFIX + "action.";

	// action for loading a playlist
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	
	// action for saving a playlist 
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	// action for expanding a playlist
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	
	// action for cancelling the current work
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// prefix for intent broadcasting actions
	static final String BROADCAST_ACTION_PREFIX = MANAGER_PREFIX + "broadcast.";
		
	// broadcast action: when playlist is loaded successfully
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	// broadcast action: when a playlist is being loaded but it fails
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	// broadcast action: when playlist is saved successfully
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	// broadcast action: when playlist gets expanded successfully
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	// broadcast action: error occurred while trying to process a playlist
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	// prefix for playlist manager extra values in intents
	static final String EXTRA_PREFIX = "com.evronor.manele2015.PlaylistManager.extra.";

	// maximum age in milliseconds that a playlist file can have for it to be loaded
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// filesystem playlist file name
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// id of the playlist
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// extra string value containing the name of the status
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// resource id identifying a string array listing audio files
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	// resource id identifying a string array listing audio files titles
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	// resource id identifying a string array listing audio item descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	// resource id identifying a string array listing audio item track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// whether to save playlist after expanding it
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// playlist that was loaded or expanded last
	private static Playlist currentPlaylist;

	public Radio76284_PlaylistManager() {
		super("Radio76284_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
    	// Local broadcasts stay inside the app process.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write is not interrupted; loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		} 
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
    }
	
	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context the context the intent is created for
	 * @param filename the name of the playlist file
	 * @return the intent starting this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76284_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 loads the file regardless of its age
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return MANAGER_PREFIX;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant, for example after a constant is renamed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// default value
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String statusString = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	/**
	 * Loads a playlist from file.
	 * 
	 * @param filename the name of the xml file specifying playlist info
	 * @param maxAge maximum age of the file (in milliseconds)
	 * 
	 * @return the playlist loaded from file or null on errors
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before reading, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				// if maxAge value is not positive, always load ignoring the file's timestamp 
				loader.load(this, filename);
				// If the loader was cancelled, the status stays LOADING and null is returned; the
				// caller then checks for cancellation. A failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future (age < 0) also counts as stale. Example: maxAge
					// 86400000 with a file written 25 h ago gives age 90000000, so the result is
					// STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename only reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be set before the write so that onDestroy does not cancel this loader
		// mid-write.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void saveStatusPref(String name, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				// commit is synchronous, so readStatus in other components sees the new status
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, so setStatus must be called before this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra defaults to 86400000 ms (24 h); createLoadIntent passes 0 to skip
				// the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L); // default to one day 
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even when a playlist was read: it is reported as
					// CANCELLED_LOADING and currentPlaylist is left unchanged.
					if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// get this playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last loaded or set playlist; without one it ends in
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist result = null;
					boolean saveAfterExpanding = false;
					// resource ids of the string arrays describing the tracks
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving is attempted and then reported
					// as ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (!cancelled && playlist != null) {
						// we need resources to read the string arrays above  
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.basePath = playlist.basePath;
								expander.artist = playlist.artist;
								expander.description = playlist.description;
								expander.album = playlist.album;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (playlist != null) ? playlist.id : null);
						return;
					}
					// A cancel during expansion discards any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								// notify the listeners that the new playlist is available
								Intent i = new Intent();
								i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast and the save, so a later ACTION_SAVE writes the
								// expanded version.
								currentPlaylist = result;
								i.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist may overwrite this with ERROR_SAVING if there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs right away on the main thread, while
		// onHandleIntent would queue the cancel behind the work it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The super call is still needed so IntentService queues the intent; a queued cancel does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
