/*
 * Runs playlist LOAD, EXPAND and SAVE requests one intent at a time on the IntentService worker
 * thread. Each step's PlaylistStatus goes into private shared preferences, so readStatus and the
 * isLoading, isSaving and isExpanding helpers can query it from any ContextWrapper, and each
 * result goes out as a local broadcast. LOAD reads a file through a PlaylistLoader and checks its
 * age; EXPAND builds a larger playlist from four string-array resources with a PlaylistExpander
 * and may then save it; SAVE writes the current playlist. A CANCEL intent is acted on in
 * onStartCommand, before super.onStartCommand queues it, and marks the active loader or expander
 * cancelled.
 */
package com.evronor.manele2015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75972_PlaylistManager extends IntentService {
	
	/**
	 * Returns the prefix used by Intent actions for
	 * this service.
	 * 
	 */
	public static String getActionPrefix() {
		// Every action and broadcast string in this class starts with this prefix, but the extra
		// keys use the shorter "com.evronor.manele2015.PlaylistManager.extra." form, so extra
		// names cannot be built from this value.
		return "com.evronor.manele2015.Radio75972.PlaylistManager.";
	}
	
	/**
	 * Creates an Intent to load the specified Playlist from
	 * a file.
	 * 
	 * @param context the Context sending the Intent.
	 * @param fileName name of the file to load the playlist from.
	 * @return the reference to the Intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The explicit component class sends this intent only to this service, and onHandleIntent
		// matches the LOAD action string exactly.
		Intent intent = new Intent("com.evronor.manele2015.Radio75972.PlaylistManager.action.LOAD",
			 null, context, Radio75972_PlaylistManager.class);
		 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", fileName);
		 
		 // maximum allowed age of the playlist file, 0 means no limit
		 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		 return intent;
	 }
	
	/**
	 * 
	 * @return the current playlist in use by the app.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared across service instances and callers in the process;
		// broadcastLoaded, broadcastExpanded and setCurrentPlaylist write it, and the EXPAND and
		// SAVE actions read it.
		return currentPlaylist;
	}
	
	/**
	 * 
	 * @param playlist set the current playlist in use by the app.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * 
	 * @param context the context to read the preferences from.
	 * @return the last recorded status of the Manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when the preferences are null or no STATUS has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.evronor.manele2015.Radio75972.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		
		String strStatus = null;
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a string that is not a
				// PlaylistStatus name; writeStatus stores only name() values.
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so a stored EXPANDING makes
		// all three helpers return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Radio75972_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Radio75972_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; onCreate runs before onHandleIntent, so it is
		// set before any broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader belongs to savePlaylist, so only a load still in
		// progress gets the CANCELLED state that onStartCommand also sets.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// stop an expansion that is still in progress
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, while onStartCommand and onDestroy run on the main thread;
		// the volatile fields carry loader, expander, status and cancelled between those threads.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evronor.manele2015.Radio75972.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before any check, so isLoading reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is 86400000 ms; createLoadIntent always supplies 0,
				// which turns the age check off.
				final long maxAge = intent.getLongExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty name fails at once with ERROR_LOADING; broadcastError leaves out
				// FILENAME when it is null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					  // Cancellation takes precedence: even a playlist already loaded and passed
					  // to AudioService in loadPlaylist is reported as CANCELLED_LOADING and does
					  // not become current.
					  if (cancelled || ((loader != null) && loader.isCancelled()) ||
							  ((expander != null) && expander.isCancelled())) {
						  setStatus(PlaylistStatus.CANCELLED_LOADING);
						  broadcastError(fileName, null);
					  } else {
						  if (playlist != null) {
							  if (playlist != null) {
								  broadcastLoaded(fileName, playlist);
							  }
						  } else {
							  // With no cancellation, a null result means loadPlaylist has already
							  // set NOT_FOUND, STALE or ERROR_LOADING, and broadcastNotLoaded
							  // sends that status.
							  broadcastNotLoaded(fileName);
						  }
					  }
				} 
				  
              } else if ("com.evronor.manele2015.Radio75972.PlaylistManager.action.EXPAND".equals(action)) {
            	  setStatus(PlaylistStatus.EXPANDING);
				  // Expansion always starts from the static current playlist; if there is none it
				  // ends in ERROR_EXPANDING with neither file name nor id.
				  Playlist playlist = currentPlaylist;
				  Playlist expandedPlaylist = null;
				  String playlistId = null;
				  
				  if (playlist != null) {
					  playlistId = playlist.id;
					  
					  // Each resource ID is 0 when its extra is missing, and getStringArray throws
					  // Resources.NotFoundException for an ID it cannot find; this method does not
					  // catch it.
					  int filesResId = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", 0);
					  int titlesResId = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", 0);
					  int descriptionsResId = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					  int trackTypesResId = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					  String fileName = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
					  // A save needs SAVE_AFTER_EXPANDING set and a name other than ""; a null
					  // name passes this test, and savePlaylist then reports ERROR_SAVING.
					  boolean savePlaylistAfterExpand = !"".equals(fileName) && intent.getBooleanExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					  
					  // A CANCEL that arrived earlier stops the work here, before any resource is
					  // read.
					  if (cancelled) {
						  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						  broadcastError(null, playlist.id);
						  return;
					  } else if (playlist != null) {
						  Resources resources = getResources();
						  if (resources != null) {
							  expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							  if (expander != null) {
								  final String[] files = resources.getStringArray(filesResId);
								  final String[] titles = resources.getStringArray(titlesResId);
								  final String[] descriptions = resources.getStringArray(descriptionsResId);
								  final String[] trackTypes = resources.getStringArray(trackTypesResId);
								  // Title, image, description and type come from the current
								  // playlist, so the built playlist keeps its metadata along with
								  // the added tracks.
								  expander.title = playlist.title;
								  expander.imageUrl = playlist.imageUrl;
								  expander.description = playlist.description;
								  expander.type = playlist.type;
								  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							  }
						  }
				          
					  }
					  
					  // Checked after build, so a cancel that arrives during addTracks is reported
					  // as CANCELLED_EXPANDING even when a playlist was built.
					  if ((expander != null) && expander.isCancelled()) {
						  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						  broadcastError(null, playlistId);
					  } else if (expandedPlaylist == null) {
						  setStatus(PlaylistStatus.ERROR_EXPANDING);
						  broadcastError(null, playlistId);
					  }
					  else {
						  // The success order is: store EXPANDED, hand the playlist to
						  // AudioService, broadcast it (which also makes it current), and only
						  // then save, so a failed save leaves the expansion in place.
						  setStatus(PlaylistStatus.EXPANDED);
						  // pass the expanded playlist to the service
						  AudioService.onPlaylistExpanded(expandedPlaylist);
						  broadcastExpanded(expandedPlaylist);
						  
						  if (savePlaylistAfterExpand) {
							  savePlaylist(expandedPlaylist, fileName);
						  }
					  }
				  } else {
					  setStatus(PlaylistStatus.ERROR_EXPANDING);
					  broadcastError(null, null);
				  }
			  } else if ("com.evronor.manele2015.Radio75972.PlaylistManager.action.SAVE".equals(action)) {
				  // Writes the static current playlist; if none is set, or FILENAME is missing or
				  // empty, savePlaylist reports ERROR_SAVING.
				  setStatus(PlaylistStatus.SAVING);
				  final String fileName = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
				  savePlaylist(currentPlaylist, fileName);
			  } else if ("com.evronor.manele2015.Radio75972.PlaylistManager.action.CANCEL".equals(action)) {
				  // cancellation is handled in onStartCommand
			  }
		} 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent runs queued intents in order, so a CANCEL queued
		// behind a LOAD would only be seen after the load ended; stopSelf then leads to onDestroy,
		// which cancels again.
		if ((intent != null) && "com.evronor.manele2015.Radio75972.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// stop a running load or expansion
			if (loader != null) {
				 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			 }
			 
			 if (expander != null) {
				 expander.cancel();
			 }
			 stopSelf();
		}

		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		// The in-memory value feeds the STATUS extra of broadcasts, and the stored copy is what
		// readStatus returns to other components.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(final String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.evronor.manele2015.Radio75972.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
        	 if (edit != null) { 
        		edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                edit.commit();
        	 }
        }
	}
	
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		// Each request gets a new loader that replaces the field, so onDestroy and CANCEL act on
		// the latest load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so time spent reading the file does not count
				// toward the playlist's age.
				long currentTime = java.lang.System.currentTimeMillis();
				// load
				loader.load(this, fileName);
				// A cancelled load that has not failed leaves the status as LOADING and returns
				// null; onHandleIntent then reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) { 
					// cancelled or failed, no playlist
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before
					// currentTime, the age exceeds the limit and the status is STALE; a timestamp
					// in the future gives a negative age, which is STALE too.
					long updateAge = currentTime - loader.timestamp;
					if (maxAge > 0L && (updateAge < 0L || updateAge > maxAge)) {
						// playlist is older than allowed
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
		            }
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				// just return null playlist
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				// just return null playlist
			}
		}
	
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean broadcastError = false;
		// A null playlist or a missing or empty name skips the write and ends in ERROR_SAVING.
		if (playlist != null && fileName != null && !("".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save; onDestroy sees SAVING and leaves it alone,
			// but a CANCEL intent still marks it CANCELLED.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					final Context context = this;
					loader.save(context, fileName);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is stored before the broadcast, so a receiver that reads the status
					// finds SAVED.
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError = true;
				}
			} else {
				return;
			}
		} else {
			broadcastError = true;
		}
		
		// Both bad input and an IOException end here; fileName may be null and is then left out of
		// the broadcast.
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		 intent.setAction("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_SAVED");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", fileName);
		 broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String fileName) {
		// inform client that playlist could not be loaded
		Intent intent = new Intent();
		 intent.setAction("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 // STATUS carries the reason that loadPlaylist set, such as NOT_FOUND or STALE.
		 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS", status.name());
		 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", fileName);
		 broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(String fileName, Playlist playlist) {
		Intent intent = new Intent();
		 intent.setAction("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_LOADED");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 // The playlist becomes current before the broadcast is sent, so receivers can read it
		 // through getCurrentPlaylist.
		 currentPlaylist = playlist;
		 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", fileName);
		 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		 broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		 intent.setAction("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 // As in broadcastLoaded, the expanded playlist replaces the current one before receivers
		 // hear of it.
		 currentPlaylist = playlist;
		 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		 broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		// inform clients of the error
		Intent intent = new Intent();
		 intent.setAction("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.ERROR");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 // Uses the status set most recently, so callers must set the error status before calling
		 // this method.
		 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS", status.name());
		 if (fileName != null) {
			 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", fileName);
		 }
		 if (playlistId != null) {
			 intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		 }
		 broadcastManager.sendBroadcast(intent);
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on each load or save and read from the main thread by onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL arrives this stays true for the rest of this service instance, and a later
	 * EXPAND on the same instance stops at the cancelled check.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
}
