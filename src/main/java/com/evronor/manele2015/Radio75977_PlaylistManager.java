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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio75977_PlaylistManager extends IntentService
{
  /**
   * Action strings are matched exactly in onHandleIntent and onStartCommand, so senders must use
   * these constants.
   */
  private static final String ACTION_LOAD = "com.evronor.manele2015.Radio75977.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.evronor.manele2015.Radio75977.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.evronor.manele2015.Radio75977.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.evronor.manele2015.Radio75977.PlaylistManager.action.CANCEL";

  /**
   * Extra keys use a different prefix from the action and broadcast names, so receivers must read
   * them through these constants.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = "com.evronor.manele2015.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.evronor.manele2015.PlaylistManager.extra.STATUS";

  static final String BROADCAST_PLAYLIST_LOADED = "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.ERROR";

  private static final String PREFERENCES_KEY = "com.evronor.manele2015.Radio75977.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * The volatile fields are written on the worker thread and read on the main thread in
   * onStartCommand and onDestroy, so both threads see the latest value.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the current playlist outlives one service instance and is shared with the static
   * accessors. It is set only after a successful load or expand broadcast.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Radio75977_PlaylistManager()
  {
    super("Radio75977_PlaylistManager");
  }

  /**
   * Used to create an Intent that can be used to start this service to load a particular playlist.
   *
   * @param context Context to be used for resources.
   * @param filename Name of the file of the playlist to load.
   * @return Intent that can be used to start this service to load the specified playlist.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // A max age of 0 means no age limit, so a playlist built by this intent is loaded however old
    // its file is.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio75977_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader left over from a save is not cancelled, so a write in progress can finish. Only a
    // load that is still loading or pending is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles a request on the worker thread.
   * @param intent Specifies the mode of operation:
   *               ACTION_LOAD load the playlist from a file while also specifying:
   *               EXTRA_FILENAME the file to load the playlist from.
   *               EXTRA_MAX_AGE_MILLISECS maximum age in milliseconds of a playlist to be loaded; 0 means no limit.
   *               ACTION_EXPAND fill the current playlist from string array resources while also specifying:
   *               EXTRA_FILES_RES_ID ID of the resource containing the files of the tracks in a playlist to be generated.
   *               EXTRA_TITLES_RES_ID ID of the resource containing the titles of the tracks in a playlist to be generated.
   *               EXTRA_DESCRIPTIONS_RES_ID ID of the resource containing the descriptions of the tracks in a playlist to be generated.
   *               EXTRA_TRACK_TYPES_RES_ID ID of the resource containing the types of the files of the tracks in a playlist to be generated.
   *               EXTRA_FILENAME the filename the generated playlist should be saved as.
   *               EXTRA_SAVE_AFTER_EXPANDING flag specifying whether the generated playlist should be saved.
   *               ACTION_SAVE save the current playlist to a file using the provided file name while also specifying:
   *               EXTRA_FILENAME the filename to save the current playlist.
   *               ACTION_CANCEL cancel the current action. No other parameters are needed.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra defaults to 86400000 ms, which is 24 hours.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        Playlist playlist = null;
        // A null or empty filename never reaches the loader and is reported as ERROR_LOADING.
        if (filename != null && !"".equals(filename))
        {
          playlist = loadPlaylist(filename, maxAge);
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            broadcastPlaylistLoaded(playlist, filename);
          }
          else
          {
            broadcastPlaylistNotLoaded(filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read the static field once, so a concurrent setCurrentPlaylist cannot swap the playlist
        // halfway through expanding.
        final Playlist current = currentPlaylist;
        if (current != null)
        {
          // Kept for the error broadcasts below, which identify the playlist by this id.
          final String playlistId = current.id;
          // All four resource IDs must be supplied, because 0 is never a valid resource ID for
          // getStringArray.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist = null;
          // The cancelled flag is never reset within this service instance, so after a CANCEL
          // every later queued expand in the same instance is reported as cancelled.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (expander != null)
              {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.source = current.source;
                expander.tracks = current.tracks;
                expander.destination = current.destination;
                expander.extra = current.extra;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(playlist);
            // The expanded broadcast goes out before saving, so listeners learn of the new
            // playlist even if the save then fails.
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Uses the static current playlist. A null playlist or a missing filename ends in
        // ERROR_SAVING plus an error broadcast.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        /* Cancelling is handled in onStartCommand. */
      }
    }
  }

  /**
   * Loads the playlist from the given file unless it is older than maxAge (0 or less means no limit).
   */
  private Playlist loadPlaylist(String cachedFilename, long maxAge)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      PlaylistStatus statusToSet;
      try
      {
        long start = System.currentTimeMillis();
        loader.load(this, cachedFilename);
        if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else if (!(loader.isRunning() || loader.isCancelled()))
        {
          // The age is measured from before load, so time spent reading the header does not
          // count. A timestamp 3 hours old gives 10800000, which is within the 24-hour default.
          long age = start - loader.timestamp;
          // A negative age, meaning the timestamp is after start, counts as stale unless there is
          // no limit (maxAge of 0 or less).
          if (maxAge <= 0 || age >= 0 && age <= maxAge)
          {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        // Returning here skips the status update below. That update runs only on the exception
        // paths.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        statusToSet = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        statusToSet = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(statusToSet);
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field that onStartCommand and onDestroy inspect, so a cancel during the write
      // reaches this loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * This runs on the main thread as soon as an intent arrives, before it is queued. That lets
   * CANCEL flag the loader and expander while onHandleIntent is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status current at this moment, such as STALE, NOT_FOUND or ERROR_LOADING, so
    // receivers can tell why nothing was loaded.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every error broadcast carries the status. The filename and playlist id are added only when
    // known.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status is written to shared preferences so the static getStatus helpers can read it from
   * any component. commit writes synchronously before returning.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  /**
   * Reads the last status stored in the shared preferences.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
    {
      // The stored string must be the name of a PlaylistStatus constant, since valueOf throws for
      // any other name.
      status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper activity)
  {
    final PlaylistStatus status = getStatus(activity);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The preferences key followed by a dot.
   */
  public static String getPrefix()
  {
    return PREFERENCES_KEY + ".";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
}
