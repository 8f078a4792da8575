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

/**
 * {@link Radio75841_PlaylistManager} is a service that load, save and expand playlists.
 */
public class Radio75841_PlaylistManager extends IntentService {
	
	// playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// currently loaded playlist
	private static Playlist currentPlaylist;
	
	// broadcaster
	private LocalBroadcastManager broadcaster;
	
	// playlist loader
	private volatile Playlist.PlaylistLoader loader;
	
	// playlist expander
	private volatile Playlist.PlaylistExpander expander;

	// status variable set to true if the user has stopped the manager
	private volatile boolean cancelled;
	
	/**
	 * IntentService hands intents one at a time to a single worker thread named by this string, so
	 * load, expand and save never overlap.
	 */
	public Radio75841_PlaylistManager() {
		super("Radio75841_PlaylistManager");
	}
	
	/**
	 * Get a playlist manager load intent
	 * @param context The current application context
	 * @param filename The playlist filename
	 * @return The intent to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist. Without the extra,
		// onHandleIntent would apply its one-day default.
		Intent intent = new Intent(ACTION_LOAD,
			    null, context, Radio75841_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Load the playlist from a file.
	 * @param filename The filename
	 * @param maxAgeMillisecs The max age of supported files, if greater than 0 the files
	 * older than maxAgeMillisecs won't be loaded.
	 * @return A playlist object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the file is stale, missing, unreadable, failed or cancelled. Only a
		// fresh file sets FRESH and yields a playlist.
		Playlist playlist = null;
		// loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// time in millisecs when the playlist was loaded from file
				long loadedMillisecs = System.currentTimeMillis();
				// load the playlist data 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// file age in millisecs
					long ageMillisecs = loadedMillisecs - loader.timestamp;
					// if age is greater than what we support
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// build the playlist from the loaded data
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// notify the audio service of the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and would be caught there instead.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Get playlist manager status
	 * @param context The current application context
	 * @return Status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// This reads the status saved by setStatus, so any context can query it while the service
		// is not running. A stored string that is not a PlaylistStatus name makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, 0);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get common prefix for action and broadcast names (plus the separator)
	 * @return The prefix string
	 */
	public static String getPrefix() {
		// Actions, broadcasts and the prefs name use this prefix. The EXTRA_ names use a different
		// one.
		return PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.";
	}
	
	/**
	 * Set a new playlist
	 * @param playlist The new playlist
	 */
	static void setPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives this service instance between intents and
		// is shared across the process.
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to a file.
	 * @param playlist The playlist to save
	 * @param filename The filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
		// broadcast that has no playlist id.
		boolean isValidFilename = true;
		// check for validity of input values
		if (playlist == null || filename == null || "".equals(filename)) {
			isValidFilename = false;
		}
		if (!(isValidFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is recorded before writing, because onDestroy leaves the loader alone while the
		// status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		// create a new loader, with just the playlist data
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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
	
	/**
	 * Update status
	 * @param status New status
	 */
	private void setStatus(PlaylistStatus status) {
		// Every change is persisted at once, so the static isXxx checks see the same state as the
		// worker thread.
		this.status = status;
		// save status in the preferences file
		putStatus("STATUS", status);
	}

	/**
	 * Broadcast that the playlist has been saved
	 * @param path The filename
	 */
	private void broadcastPlaylistSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Store a status in the prefs file
	 * @param key The string identifier of the status
	 * @param status The status
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so statuses reach storage in the order they were
				// set.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast that an error has occurred
	 * @param filename The filename
	 * @param playlistId Playlist id of the currently loaded playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Get current playlist
	 * @return Playlist
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Check if expanding the playlist
	 * @param context The current application context
	 * @return True if expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if loading or expanding the playlist
	 * @param context The current application context
	 * @return True if loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Check if saving or expanding the playlist
	 * @param context The current application context
	 * @return True if saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING );
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// initialize broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// if some task underway, abort
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Load work is marked cancelled, but not while the status is SAVING, so a save already
			// under way is not flagged through this state.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Playlist playlist = null;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// load playlist
			setStatus(PlaylistStatus.LOADING);
			// get input filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			// ERROR_LOADING is set first so the error broadcast reports it. When the extra is
			// missing, the default max age is 24*60*60*1000 = 86,400,000 ms.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// did the user cancelled the operation?
			if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				// Cancellation is checked after loading returns, so a cancelled run reports
				// CANCELLED_LOADING even if a playlist was built.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}	
			if (playlist != null) {
				if (playlist != null) {
					// broadcast that the playlist has been loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only after a successful load that was not cancelled.
					currentPlaylist = playlist;
					// include in the broadcast the filename
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// include in the broadcast the playlist ID
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			} else {
				// broadcast that the playlist has not been loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here gives the reason for the failure: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// expand playlist
			setStatus(PlaylistStatus.EXPANDING);
			// expand the playlist
			Playlist expandedPlaylist = null;
			// resource IDs of the string arrays
			int fileNamesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0;
			String filename = null;
			boolean saveAfter = false;
			// set when the operation was cancelled before expanding
			boolean cancelledBeforeExpanding = false;
			// Expansion acts on whatever playlist a previous load or setPlaylist left. With none,
			// the result is ERROR_EXPANDING.
			playlist = currentPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// get resource IDs
				fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// get input filename
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs the flag and a non-empty filename. A null filename gets through
				// this test, and savePlaylist then ends with ERROR_SAVING.
				saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// did the user cancel the operation?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					// Cancelling before work starts skips the expander entirely.
					cancelledBeforeExpanding = true;
					return;
				}
			} else {
				// no playlist 
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (!cancelledBeforeExpanding && playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// create expander
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						// get string arrays
						String[] fileNames = resources.getStringArray(fileNamesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						// These fields are not passed to the constructor, so they must be copied
						// before expand.
						expander.baseUrl = playlist.baseUrl;
						expander.shortName = playlist.shortName;
						expander.moreInfoUrl = playlist.moreInfoUrl;
						expander.infoUrl = playlist.infoUrl;
						// expand the playlist
						expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();				
					}
				}
			}
			// did the user has cancelled the operation?
			if ((expander != null && expander.isCancelled())) {
				// This check runs after expand returns, so a cancelled expansion is reported even
				// if it produced a playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// expanded OK
				setStatus(PlaylistStatus.EXPANDED);
				// notify the audio service that the playlist has been expanded
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					// broadcast that the playlist has been expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					// include in the broadcast the playlist ID
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// should we then save it?
				if (saveAfter) {
					// The save starts only after the expanded broadcast, so its SAVING, SAVED or
					// error state follows EXPANDED.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// save playlist
			setStatus(PlaylistStatus.SAVING);
			// get input filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// save playlist
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel playlist loading or saving
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread. That is why these fields are volatile.
				cancelled = true;
				// stop the loader or the playlist expander
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super and queued, and onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String PACKAGE_NAME_RADIO_75841 = "com.evronor.manele2015.Radio75841";
	
	// action constants
	public final static String ACTION_LOAD = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.action.CANCEL";
	
	// broadcast constants
	public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager.broadcast.ERROR";
				
	// extra constants
	public final static String EXTRA_FILENAME = "com.evronor.manele2015.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = "com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.evronor.manele2015.PlaylistManager.extra.STATUS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// preferences
	public final static String PLAYLISTMANAGER_PREFS_NAME = PACKAGE_NAME_RADIO_75841 + ".PlaylistManager";
	

}
