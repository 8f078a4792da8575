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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * status change is also written to shared preferences, so the static readStatus and is* helpers
 * can query it without a service instance.
 */
public class Radio75979_PlaylistManager
	extends IntentService
{
	private static final String tag = "Radio75979_PlaylistManager";
	
	/**
	 * Name of the preferences file that holds the last status under the key "STATUS".
	 */
	private static final String prefs_key =
		"com.evronor.manele2015.Radio75979.PlaylistManager";
	
	/** Action to load a playlist file. */
	private static final String ACTION_LOAD =
		"com.evronor.manele2015.Radio75979.PlaylistManager.action.LOAD";
	/** Action to expand the current playlist. */
	private static final String ACTION_EXPAND =
		"com.evronor.manele2015.Radio75979.PlaylistManager.action.EXPAND";
	/** Action to cancel operation in progress. */
	private static final String ACTION_CANCEL =
		"com.evronor.manele2015.Radio75979.PlaylistManager.action.CANCEL";
	/** Action to save the current playlist. */
	private static final String ACTION_SAVE =
		"com.evronor.manele2015.Radio75979.PlaylistManager.action.SAVE";
	/** Maximum age of the playlist file to load. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Resource id of file names to load. */
	private static final String EXTRA_FILES_RES_ID =
		"com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID";
	/** Resource id of audio track titles. */
	private static final String EXTRA_TITLES_RES_ID =
		"com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource id of descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource id of track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Whether to save after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** The playlist file name. */
	private static final String EXTRA_FILENAME =
		"com.evronor.manele2015.PlaylistManager.extra.FILENAME";
	/** A status describing what the playlist manager
	 * did or is doing. */
	private static final String EXTRA_STATUS =
		"com.evronor.manele2015.PlaylistManager.extra.STATUS";
	/** Id of a playlist. */
	private static final String EXTRA_PLAYLIST_ID =
		"com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Broadcast status of playlist saved successfully. */
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Error loading or saving. */
	private static final String BROADCAST_ERROR =
		"com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.ERROR";
	/** Broadcast status of playlist loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast status of playlist not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast status of playlist expanded successfully. */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Current status of loading or expanding a playlist. */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
	
	/** Current playlist. */
	private static Playlist g_Playlist;
	
	/** Loading a playlist. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Expanding a playlist. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** Used to send local broadcasts. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** Set when cancelled. */
	private volatile boolean cancelled;
	
	/** Constructor. */
	public Radio75979_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(tag);
	}
	
	/** Create an intent to load a file asynchronously.
	 * @param context Source context.
	 * @param filename The playlist file name.
	 * @return The intent. */
	static Intent createLoadIntent(Context context,
			String filename)
	{
		Intent ret = new Intent(ACTION_LOAD, null, context,
				Radio75979_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. The 24-hour default in
		// onHandleIntent applies only when this extra is absent.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return ret;
	}
	
	/** Load a playlist file.
	 * @param filename Name of the file to load from. Must not be null.
	 * @param maxAge Maximum permitted age of the file to load from. 
	 * @return The playlist, or null on failure to load or expire. */
	private Playlist loadPlaylist(String filename,
			long maxAge)
	{
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null == playlistLoader)
		{
			return null;
		}
		try
		{
			long ts = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() ||
					playlistLoader.hasFailed())
			{
				setStatus(playlistLoader.isCancelled() ?
						PlaylistStatus.CANCELLED_LOADING :
						PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// t is the file's age at the start of the load. A negative t means the file's
			// timestamp is in the future, which is also treated as stale. With the default maxAge
			// of 86,400,000 ms, a file saved 25 hours earlier gives t = 90,000,000, so it is
			// STALE.
			long t = ts - playlistLoader.timestamp;
			if (0 < maxAge &&
					(0 > t ||
					 maxAge < t))
			{
				setStatus(
						PlaylistStatus.STALE);
				return null;
			}
			ret = playlistLoader.createPlaylist(this);
			setStatus(
					PlaylistStatus.FRESH);
			// AudioService is told about the playlist here, before onHandleIntent stores it in
			// g_Playlist.
			AudioService.onPlaylistLoaded(ret);
			return ret;
		}
		catch (FileNotFoundException ex)
		{
			setStatus(
					PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(
					PlaylistStatus.ERROR_LOADING);
		}
		// Reached only after an exception, so ret is still null.
		return ret;
	}
	
	/** Read most recent status.
	 * @param wrapper Context to use for reading preferences.
	 * @return Current status or UNKNOWN. */
	static PlaylistStatus readStatus(
			ContextWrapper wrapper)
	{
		PlaylistStatus eret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				prefs_key,
				Context.MODE_PRIVATE);
		if (null != prefs)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				eret = PlaylistStatus.valueOf(
						prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return eret;
	}
	
	/** Get prefix used for actions and broadcasts.
	 * @return Prefix used for actions and broadcasts. */
	public static String getActionPrefix()
	{
		// Shared by the action and broadcast names only. The extra keys use a prefix without
		// "Radio75979".
		return "com.evronor.manele2015.Radio75979.PlaylistManager.";
	}
	
	/** Set current playlist.
	 * @param playlist The playlist. */
	static void setCurrentPlaylist(Playlist playlist)
	{
		g_Playlist = playlist;
	}
	
	/** Save a playlist.
	 * @param src Playlist to save.
	 * @param filename Name of the file to save to. */
	private void savePlaylist(Playlist src,
			String filename)
	{
		// A null filename can arrive straight from a SAVE intent or from an expand request. Both
		// null and empty names end as ERROR_SAVING with an error broadcast.
		if (null == src ||
				null == filename ||
				"".equals(filename))
		{
			setStatus(
					PlaylistStatus.ERROR_SAVING);
			broadcastError(
					filename,
					null);
			return;
		}
		// SAVING must be set before the save starts, because onDestroy checks for it to avoid
		// cancelling a save in progress.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(src);
		if (null == playlistLoader)
		{
			return;
		}
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(
					filename,
					null);
		}
	}
	
	/** Update current status.
	 * @param newStatus Current status code. */
	private void setStatus(
			PlaylistStatus newStatus)
	{
		// The volatile field serves this instance; the preference copy serves other components
		// through readStatus.
		status = newStatus;
		writeStatus(
				"STATUS",
				status);
	}
	
	/** Broadcast status of playlist saved. */
	private void broadcastPlaylistSaved(
			String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(
				EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/** Save status of a playlist operation.
	 * @param key Preferences key.
	 * @param status Current status. */
	private void writeStatus(String key,
			PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(
				prefs_key, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (null != prefsEd)
			{
				prefsEd.putString(key, status.name());
				// commit writes synchronously, so a readStatus after setStatus returns sees the
				// new value.
				prefsEd.commit();
			}
		}
	}
	
	/** Get current playlist.
	 * @return Playlist, or null if none available. */
	static Playlist getCurrentPlaylist()
	{
		return g_Playlist;
	}
	
	/** Broadcast an error.
	 * @param filename File name, if available.
	 * @param playlistId Id of the corresponding playlist. */
	private void broadcastError(
			String filename,
			String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must call setStatus before broadcastError.
		i.putExtra(
				EXTRA_STATUS,
				status.name());
		if (null != filename)
		{
			i.putExtra(
					EXTRA_FILENAME,
					filename);
		}
		if (null != playlistId)
		{
			i.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/** Check whether the manager is currently expanding
	 * a playlist.
	 * @param wrapper Context wrapper to use for preferences.
	 * @return True if there is an operation in progress,
	 * false otherwise. */
	static boolean isExpanding(
			ContextWrapper wrapper)
	{
		return (PlaylistStatus.EXPANDING ==
				readStatus(wrapper));
	}
	
	/** Check whether the manager is currently loading
	 * or expanding a playlist, or not.
	 * @param wrapper Context wrapper to use for preferences.
	 * @return True if there is an operation in progress,
	 * false otherwise. */
	static boolean isLoadingOrExpanding(
			ContextWrapper wrapper)
	{
		PlaylistStatus check = readStatus(wrapper);
		return (PlaylistStatus.LOADING == check ||
				PlaylistStatus.EXPANDING == check);
	}
	
	/** Check whether the manager is currently saving
	 * or expanding a playlist, or not.
	 * @param wrapper Context wrapper to use for preferences.
	 * @return True if there is an operation in progress,
	 * false otherwise. */
	static boolean isSavingOrExpanding(
			ContextWrapper wrapper)
	{
		PlaylistStatus check = readStatus(wrapper);
		return (PlaylistStatus.SAVING == check ||
				PlaylistStatus.EXPANDING == check);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.
				content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel a busy loader unless the playlist is being saved.
		if (PlaylistStatus.SAVING != status &&
				null != playlistLoader)
		{
			if (playlistLoader.isPending() ||
					playlistLoader.isRunning())
			{
				playlistLoader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != playlistExpander)
		{
			if (playlistExpander.isPending() ||
					playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The intent can be null, for example when the system restarts the service.
		if (null == intent)
		{
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(
				action))
		{
			setStatus(
					PlaylistStatus.LOADING);
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// Default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			long maxAge =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * // hours
						60 * // minutes
						60 * // seconds
						1000); // millis
			if (null == filename ||
					"".equals(filename))
			{
				setStatus(
						PlaylistStatus.ERROR_LOADING);
				broadcastError(
						filename,
						null);
				return;
			}
			Playlist result =
					loadPlaylist(filename, maxAge);
			// A cancel arrives through onStartCommand on the main thread while this runs.
			// Cancellation is reported in place of the loaded or not-loaded outcome.
			if (cancelled ||
					(null != playlistLoader &&
					 playlistLoader.isCancelled()) ||
					(null != playlistExpander &&
					 playlistExpander.isCancelled()))
			{
				setStatus(
						PlaylistStatus.CANCELLED_LOADING);
				broadcastError(
						filename,
						null);
				return;
			}
			if (null == result)
			{
				// The status sent is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
				// It is ERROR_LOADING when the loader reported an error without an exception.
				Intent i = new Intent();
				i.setAction(
						BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(
						EXTRA_STATUS,
						status.name());
				i.putExtra(
						EXTRA_FILENAME,
						filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			if (null != result)
			{
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The static current playlist is replaced only on a successful load.
				g_Playlist = result;
				i.putExtra(
						EXTRA_FILENAME,
						filename);
				i.putExtra(
						EXTRA_PLAYLIST_ID,
						result.id);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(
				action))
		{
			setStatus(
					PlaylistStatus.EXPANDING);
			Playlist playlist = g_Playlist;
			if (null == playlist)
			{
				setStatus(
						PlaylistStatus.ERROR_EXPANDING);
				broadcastError(
						null,
						null);
				return;
			}
			// The id is taken from the source playlist so that error broadcasts can name it even
			// when expansion yields nothing.
			String playlistId = playlist.id;
			// All four resource ids must be supplied. A missing extra reads as 0, which
			// getStringArray rejects with Resources.NotFoundException.
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID,
					0);
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID,
					0);
			int descRESId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID,
					0);
			String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			// A null filename passes this test, because "".equals(null) is false. In that case
			// savePlaylist then fails with ERROR_SAVING.
			boolean saveAfterExpanding =
				(!"".equals(filename) &&
				 intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING,
					false));
			Playlist result = null;
			if (cancelled)
			{
				setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(
						null,
						playlist.id);
				return;
			}
			else if (null != playlist)
			{
				Resources res = this.getResources();
				if (null != res)
				{
					playlistExpander =
						new Playlist.PlaylistExpander(
							playlist.id, playlist.title);
					if (null != playlistExpander)
					{
						String [] sFiles = null;
						String [] sTitles = null;
						String [] sDesc = null;
						String [] sTrackTypes = null;
						playlistExpander.description = playlist.description;
						playlistExpander.date = playlist.date;
						playlistExpander.author = playlist.author;
						playlistExpander.icon = playlist.icon;
						sFiles = res.getStringArray(
							filesResId);
						sTitles = res.getStringArray(
							titlesResId);
						sDesc = res.getStringArray(
							descRESId);
						sTrackTypes = res.getStringArray(
							trackTypesResId);
						result = playlistExpander.addTracks(
								sFiles, sTitles, sDesc,
								sTrackTypes).build();
					}
				}
			}
			// Cancellation takes priority over a null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING, not ERROR_EXPANDING.
			if (null != playlistExpander &&
					playlistExpander.isCancelled())
			{
				setStatus(
					PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(
						null,
						playlistId);
				return;
			}
			if (null == result)
			{
				setStatus(
						PlaylistStatus.ERROR_EXPANDING);
				broadcastError(
						null,
						playlistId);
				return;
			}
			if (null != result)
			{
				setStatus(
						PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(result);
				if (null != result)
				{
					Intent i = new Intent();
					i.setAction(
					    BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current before any save, so a later
					// ACTION_SAVE writes the expanded tracks.
					g_Playlist = result;
					i.putExtra(
							EXTRA_PLAYLIST_ID,
							result.id);
					broadcastManager.sendBroadcast(i);
				}
				if (saveAfterExpanding)
				{
					// The save runs in the same worker pass, so the status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(result, filename);
					return;
				}
			}
		}
		else if (ACTION_SAVE.equals(
				action))
		{
			setStatus(
					PlaylistStatus.SAVING);
			savePlaylist(g_Playlist,
				intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		else if (ACTION_CANCEL.equals(
				action))
		{
			// Cancelling is handled in onStartCommand.
			return;
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the operation
	 * running on the worker. The cancelled flag is only ever set, so later load and expand intents
	 * in this instance report cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(
					action))
			{
				cancelled = true;
				if (null != playlistLoader)
				{
					playlistLoader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service even with intents still queued.
				// onDestroy then cancels any busy loader or expander as well.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(
				intent, flags, startId);
	}
}
