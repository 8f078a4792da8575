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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread so it can reach work already running. Status is also
 * written to SharedPreferences so the static queries below can read it without an instance.
 */
public class Radio76285_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PREFS_NAME = "com.evronor.manele2015.Radio76285.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.evronor.manele2015.Radio76285.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evronor.manele2015.Radio76285.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evronor.manele2015.Radio76285.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evronor.manele2015.Radio76285.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.evronor.manele2015.Radio76285.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evronor.manele2015.Radio76285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evronor.manele2015.Radio76285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.evronor.manele2015.Radio76285.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.evronor.manele2015.Radio76285.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evronor.manele2015.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.evronor.manele2015.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These three are set or read on both the main thread (cancel, destroy) and the worker thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio76285_PlaylistManager() {
		super("Radio76285_PlaylistManager");
	}

	/**
	 * Appends a trailing dot to PREFS_NAME; readStatus and putStatus use PREFS_NAME without it.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		String statusKey = KEY_STATUS;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(statusKey)) {
			ret = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		
		Intent loadIntent = new Intent(Radio76285_PlaylistManager.ACTION_LOAD, null, ctx, Radio76285_PlaylistManager.class);
			loadIntent.putExtra(Radio76285_PlaylistManager.EXTRA_FILENAME, filename);
			// A max age of 0 turns off the staleness check, so a local copy of any age is
			// accepted.
			loadIntent.putExtra(Radio76285_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
			
		return loadIntent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast below depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is saving is left alone, so stopping the service does not abandon a save in
	 * progress.
	 */
	@Override
	public void onDestroy() {
		
		// If we're still loading and have a loader active...
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Cancel it.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// If we're still expanding and have an expander active...
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel it.
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Check for a null intent...
		if (intent != null) {
			// Get Action as an immutable string object.
			final String action = intent.getAction();
			// Is it the LOAD action?
			if (ACTION_LOAD.equals(action)) {
				// Set our status (LOADING).
				setStatus(PlaylistStatus.LOADING);

				// Get intent's parameters in usable (final) variables.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 h, used when the extra is absent.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Do we have a valid filename parameter?
				if (filename != null && !"".equals(filename)) {
					// Try loading the playlist on this thread.
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// If we, the loader or the expander were cancelled...
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Set our status (CANCELLED_LOADING).
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast an error intent.
						broadcastError(filename, null);
					// Otherwise, if we have a playlist object...
					} else if (playlist != null) {
						if (playlist != null) {
							// Create semi-emtpy PlaylistLoaded intent.
							Intent intentPlaylistLoaded = new Intent();
								intentPlaylistLoaded.setAction(Radio76285_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Remember it as the current playlist.
								Radio76285_PlaylistManager.currentPlaylist = playlist;
								// Complete the intent.
								intentPlaylistLoaded.putExtra(Radio76285_PlaylistManager.EXTRA_FILENAME, filename);
								// Only the id is sent; receivers get the playlist itself from
								// getCurrentPlaylist, which is set just above.
								intentPlaylistLoaded.putExtra(Radio76285_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcast the intent.
							broadcastManager.sendBroadcast(intentPlaylistLoaded);
						}
					// Otherwise, if we don't have a playlist object...
					} else {
						// Create semi-empty PlaylistNotLoaded intent.
						final Intent intentPlaylistNotLoaded = new Intent();
							// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intentPlaylistNotLoaded.setAction(Radio76285_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Complete the intent.
							intentPlaylistNotLoaded.putExtra(Radio76285_PlaylistManager.EXTRA_STATUS, status.name());
							intentPlaylistNotLoaded.putExtra(Radio76285_PlaylistManager.EXTRA_FILENAME, filename);
						// Broadcast the intent.
						broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
					}
				} else {
					// Set our status (ERROR_LOADING).
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast an error intent.
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Indicate we're expanding the playlist now.
				setStatus(PlaylistStatus.EXPANDING);

				// Read input values into immutable variables.
				final Playlist playlist = currentPlaylist;
				// EXPAND works on the playlist kept by an earlier LOAD or setCurrentPlaylist; with
				// none it ends as ERROR_EXPANDING with no id.
				if (playlist != null) {
					// Read the current playlist ID.
					final String playlistID = playlist.id;

					// Declare some comfort variables for reading resources.
					int filesID = 0, titlesID = 0, descriptionsID = 0, trackTypesID = 0;
					// Final flag - whether to save (locally) after expanding.
					final boolean save;
					// Final filename parameter (for saving only).
					final String filename;

					// Get resource IDs for files, titles, descriptions, types, saving and filename parameters.
					filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each id, filesID included, is 0 when its extra is absent, and getStringArray
					// rejects 0 with Resources.NotFoundException.
					titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one still lets save through, and
					// savePlaylist then reports ERROR_SAVING.
					save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Try to expand the playlist.
					Playlist newPlaylist = null;
					// cancelled is only ever set to true within an instance, so after a CANCEL
					// every later EXPAND in the same instance ends as CANCELLED_EXPANDING.
					if (cancelled) {
						// Set our status (CANCELLED_EXPANDING).
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast an error intent.
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources rsc = getResources();
							if (rsc != null) {
		
								// Get an expander instance set up.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									// Get resources' data.
									final String[] files = rsc.getStringArray(filesID);
									final String[] titles = rsc.getStringArray(titlesID);
									final String[] descriptions = rsc.getStringArray(descriptionsID);
									final String[] trackTypes = rsc.getStringArray(trackTypesID);
			
									// Save some data from old playlist to new...
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expander.annotation = playlist.annotation;
									expander.image = playlist.image;
									
									// Expand the playlist, and remember the result.
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Checked before the result because CANCEL can stop the expander from the main
					// thread during expand(); a result produced then is discarded.
					if (expander != null && expander.isCancelled()) {
						// Set our status (CANCELLED_EXPANDING).
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast an error intent.
						broadcastError(null, playlistID);
					} else if (newPlaylist != null) {
						// Set our status (EXPANDED).
						setStatus(PlaylistStatus.EXPANDED);
						// Let the audio service know the playlist was expanded.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Create semi-emtpy PlaylistExpanded intent.
							final Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction(Radio76285_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replace currently active playlist.
							Radio76285_PlaylistManager.currentPlaylist = newPlaylist;
							// Finish the intent.
							intentPlaylistExpanded.putExtra(Radio76285_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							// Broadcast it away.
							broadcastManager.sendBroadcast(intentPlaylistExpanded);
						}
						// Save after expanding if necessary.
						if (save) {
							// Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// Set our status (ERROR_EXPANDING).
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast an error intent.
						broadcastError(null, playlistID);
					}
				} else {
					// Set our status (ERROR_EXPANDING).
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast an error intent.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Update status.
				setStatus(PlaylistStatus.SAVING);
				// Actually perform the save.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns null unless the local file loads without cancel or failure and is not stale.
	 * Example: max age 86,400,000 ms and a file 25 h old give age 90,000,000, which is over the
	 * limit, so the status is STALE and the result is null. A modification time in the future
	 * gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so that time spent reading does not count toward the file's
				// age.
				final long startTime = System.currentTimeMillis();

				// First try to load the playlist from a LOCAL file...
				loader.load(this, filename);

				// If it's loaded successfully.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					final long lastModified = loader.timestamp;
					final long age = startTime - lastModified;
					// Is it STALE?
					if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
						// Set our status (STALE).
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create the new playlist object.
						pl = loader.createPlaylist(this);

						// Set our status (FRESH).
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (!loader.isCancelled()) {
					// Set our status (ERROR_LOADING).
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// We haven't found the playlist (NOT_FOUND).
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Set our status (ERROR_LOADING).
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Set our status (ERROR_SAVING).
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast an error intent.
			broadcastError(filename, null);
		} else {
			// Update status.
			setStatus(PlaylistStatus.SAVING);

			final Context context = this;

			// Create a loader instance with an existing playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Try to write the playlist to a LOCAL file...
					loader.save(context, filename);
					// Set our status (SAVED).
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that we've saved the playlist.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					// Set our status (ERROR_SAVING).
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Broadcast an error intent.
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The CANCEL intent still reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio76285_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Set the cancelled flag.
				cancelled = true;
				// If we've got a PlaylistLoader object...
				if (loader != null) {
					// Force it into the cancelled state.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If we've got a PlaylistExpander object...
				if (expander != null) {
					// Don't just force it into a cancelled state - actually stop it.
					expander.cancel();
				}
				
				// Stops the service without waiting for queued intents; onDestroy then cancels any
				// running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * broadcastError reads this field, so the status must be set before an error is broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(Radio76285_PlaylistManager.KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intentPlaylistSaved = new Intent();
			intentPlaylistSaved.setAction(Radio76285_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			intentPlaylistSaved.putExtra(Radio76285_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentPlaylistSaved);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() is synchronous, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
			// else, couldn't start editing the preferences database (?)
		}
		// else, couldn't get preferences database
	}
	
	/**
	 * The status extra comes from the field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intentError = new Intent();
			intentError.setAction(Radio76285_PlaylistManager.BROADCAST_ERROR);
			intentError.addCategory(Intent.CATEGORY_DEFAULT);
			intentError.putExtra(Radio76285_PlaylistManager.EXTRA_STATUS, status.name());
			if (filename != null) {
				intentError.putExtra(Radio76285_PlaylistManager.EXTRA_FILENAME, filename);
			}
			if (playlistID != null) {
				intentError.putExtra(Radio76285_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
			}
		broadcastManager.sendBroadcast(intentError);
	}
	
}
