/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * intent action, and reports each outcome as a local broadcast. Each status change is stored in
 * the volatile status field and also committed to SharedPreferences, so static helpers such as
 * getStatus and isLoadingOrExpanding can read the last status from any component. A loaded or
 * expanded playlist is kept in the static currentPlaylist; an expand needs that playlist to be set
 * first, for example by a load. Cancel intents are acted on in onStartCommand on the main thread,
 * which flags the active loader and expander; the worker checks those flags after each step.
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

public class Radio86386_PlaylistManager extends IntentService
{

	/**
	 * Shared by every instance and by callers; it is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	public Radio86386_PlaylistManager() {
		super("Radio86386_PlaylistManager");
	}


	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A max age of 0 turns off the stale check, because loadPlaylist checks age only when
	 * maxAgeMillis > 0; without this extra, onHandleIntent uses one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(getLoadAction(), null, context, Radio86386_PlaylistManager.class);
	
		intent.putExtra(getFilenameExtra(), filename);
		intent.putExtra(getMaxAgeExtra(), 0L);
		return intent;
	}


	/**
	 * These fields are written on the worker thread and read on the main thread by onStartCommand
	 * and onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast method
	 * can use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Returns null when load reports cancelled or failed, when the file is stale or missing,
	 * or on an IO error. Every case except a cancel sets a matching status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before load, so the time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns without setting a status, which leaves LOADING until
				// onHandleIntent sets CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					return pl;
				// Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms in the
				// past, age exceeds the limit and the result is STALE. A timestamp in the future
				// gives a negative age, which is also STALE.
				final long age = now - playlistFile.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				pl = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(pl);
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// first to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}


	/**
	 * Reads the persisted status and returns UNKNOWN if none has been stored. valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(getPreferences(), Context.MODE_PRIVATE);
		if (sp != null && sp.contains(getStatusKey()))
			status = PlaylistStatus.valueOf(sp.getString(getStatusKey(), PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * Actions and broadcasts share this prefix. Extra keys use getExtraPrefix, which is a
	 * different string.
	 */
	public static String getActionPrefix()
	{
		return "com.evronor.manele2015.Radio86386.PlaylistManager.";
	}


	private static String getBroadcastPrefix()
	{
		return getActionPrefix() + "broadcast.";
	}


	private static String getExtraPrefix()
	{
		return "com.evronor.manele2015.PlaylistManager.extra.";
	}


	private static String getDescriptionsResId()
	{
		return getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	}


	static String getFilenameExtra()
	{
		return getExtraPrefix() + "FILENAME";
	}


	private static String getFilesResId()
	{
		return getExtraPrefix() + "FILES_RES_ID";
	}


	static String getMaxAgeExtra()
	{
		return getExtraPrefix() + "MAX_AGE_MILLISECS";
	}


	private static String getPlaylistIdExtra()
	{
		return getExtraPrefix() + "PLAYLIST_ID";
	}


	private static String getSaveAfterExpandingExtra()
	{
		return getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	}


	/**
	 * Name of the SharedPreferences file that holds the single STATUS entry.
	 */
	private static String getPreferences()
	{
		return "com.evronor.manele2015.Radio86386.PlaylistManager";
	}


	private static String getStatusExtra()
	{
		return getExtraPrefix() + "STATUS";
	}


	private static String getStatusKey()
	{
		return "STATUS";
	}


	private static String getTitlesResId()
	{
		return getExtraPrefix() + "TITLES_RES_ID";
	}

	private static String getTrackTypesResId() {
		return getExtraPrefix() + "TRACK_TYPES_RES_ID";
	}


	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getBroadcastPrefix() + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getBroadcastPrefix() + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getBroadcastPrefix() + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getBroadcastPrefix() + "ERROR";

	static String getLoadAction()
	{
		return ACTION_LOAD;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * These checks read the stored status, so they reflect the last committed value even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper caller)
	{
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper caller)
	{
		final PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper caller)
	{
		final PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// The loader is not cancelled during SAVING, so a save in progress can finish. The
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isRunning() || playlistFile.isPending())
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (getLoadAction().equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getFilenameExtra());
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
				final long maxAgeMillis = intent.getLongExtra(getMaxAgeExtra(), 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than a not-loaded broadcast.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl == null)
					{
						// Failures inside loadPlaylist get this broadcast, separate from the error
						// broadcast used for a missing filename or a cancel.
						final Intent newIntent = new Intent();
						newIntent.setAction(getBroadcastPlaylistNotLoaded());
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						newIntent.putExtra(getStatusExtra(), status.name());
						newIntent.putExtra(getFilenameExtra(), filename);
						broadcaster.sendBroadcast(newIntent);
					}
					else
					{
						if (pl != null)
						{
							final Intent newIntent = new Intent();
							newIntent.setAction(getBroadcastPlaylistLoaded());
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							newIntent.putExtra(getFilenameExtra(), filename);
							newIntent.putExtra(getPlaylistIdExtra(), pl.id);
							broadcaster.sendBroadcast(newIntent);
						}
					}
				}
			}
			else if (getExpandAction().equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;

				// Expansion works on the playlist that is already current, taking its id and
				// metadata from it.
				final Playlist oldPl = getCurrentPlaylist();
				if (oldPl != null)
				{
					final String playlistId = oldPl.id;
					// Resource ids default to 0 when the extras are absent.
					final int filesId = intent.getIntExtra(getFilesResId(), 0);
					final int titlesId = intent.getIntExtra(getTitlesResId(), 0);
					final int descriptionsId = intent.getIntExtra(getDescriptionsResId(), 0);
					final int trackTypesId = intent.getIntExtra(getTrackTypesResId(), 0);
					final String filename = intent.getStringExtra(getFilenameExtra());
					// A null filename passes this check because "".equals(null) is false. The
					// later savePlaylist call then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getSaveAfterExpandingExtra(), false);

					// Once set, cancelled stays true for this instance, so later expand intents in
					// the same queue also stop here.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPl.id);
						return;
					}
					else
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander copies the old playlist's metadata and takes its tracks
							// from four string-array resources read in the same order.
							playlistExpander = new Playlist.PlaylistExpander(oldPl.id, oldPl.title);
							if (playlistExpander != null)
							{
								playlistExpander.description = oldPl.description;
								playlistExpander.image = oldPl.image;
								playlistExpander.location = oldPl.location;
								playlistExpander.category = oldPl.category;
								pl = playlistExpander.addTracks(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionsId), res.getStringArray(trackTypesId)).build();
							}

						}
					}

					// A cancellation during expansion takes precedence over the result
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (pl == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// Steps run in this order: status EXPANDED, notify AudioService, store and
						// broadcast, then save if asked. The save then moves the status on to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);

						if (pl != null)
						{
							final Intent newIntent = new Intent();
							newIntent.setAction(getBroadcastPlaylistExpanded());
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							newIntent.putExtra(getPlaylistIdExtra(), pl.id);
							broadcaster.sendBroadcast(newIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(pl, filename);
					}
				}
				else
				{
					// There is no current playlist, so the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (getSaveAction().equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// The status is set to SAVING before savePlaylist runs its own checks.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(getFilenameExtra()));
			}
			else if (getCancelAction().equals(action))
				;
		}
	}


	private void savePlaylist(final Playlist pl, final String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
		// filename extra is added only if it is not null.
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is stored in playlistFile so that a cancel can reach it. onDestroy
			// leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(pl);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * The current status name goes with every error, so receivers can tell its cause, such as
	 * ERROR_LOADING or CANCELLED_EXPANDING.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getBroadcastError());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getStatusExtra(), status.name());
		if (filename != null)
			intent.putExtra(getFilenameExtra(), filename);
		if (playlistId != null)
			intent.putExtra(getPlaylistIdExtra(), playlistId);
		broadcaster.sendBroadcast(intent);
	}


	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(getBroadcastPlaylistSaved());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getFilenameExtra(), filename);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * The field is updated first for readers in this instance, then the value is persisted for
	 * static getStatus callers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(getStatusKey(), status);
	}


	private void putStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sp = getSharedPreferences(getPreferences(), Context.MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor edit = sp.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}


	/**
	 * This runs on the main thread before the intent is queued, so a cancel can reach a job
	 * already running on the worker. The cancel intent is still passed to super, which queues it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	static String getExpandAction()
	{
		return ACTION_EXPAND;
	}


	static String getBroadcastError()
	{
		return BROADCAST_ERROR;
	}


	static String getBroadcastPlaylistExpanded()
	{
		return BROADCAST_PLAYLIST_EXPANDED;
	}


	static String getCancelAction()
	{
		return ACTION_CANCEL;
	}


	private static String getBroadcastPlaylistSaved()
	{
		return BROADCAST_PLAYLIST_SAVED;
	}


	static String getSaveAction()
	{
		return ACTION_SAVE;
	}


	static String getBroadcastPlaylistNotLoaded()
	{
		return BROADCAST_PLAYLIST_NOT_LOADED;
	}


	static String getBroadcastPlaylistLoaded()
	{
		return BROADCAST_PLAYLIST_LOADED;
	}
}
