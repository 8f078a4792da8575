/*
 * Runs playlist work on the IntentService's single background worker: a load intent reads a
 * playlist file, an expand intent builds a larger playlist from the current one plus string-array
 * resources, and a save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus in the volatile status field and in shared preferences through setStatus, so the
 * static isLoading, isExpanding and isSavingOrExpanding helpers can query progress from any
 * ContextWrapper without a service instance. Results go out as local broadcasts carrying filename,
 * playlist id or status extras. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag the running loader or expander while the
 * worker is still busy.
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

public class Radio76290_PlaylistManager
  extends IntentService
{
  /**
   * Action and broadcast names are built from getPrefix() during class initialization, while the
   * extras use their own literal prefix, so senders and receivers must use these exact strings.
   */
  private static final String ACTION_CANCEL = com.evronor.manele2015.Radio76290_PlaylistManager.getPrefix() + "action.CANCEL";
  private static final String ACTION_EXPAND = com.evronor.manele2015.Radio76290_PlaylistManager.getPrefix() + "action.EXPAND";
  private static final String ACTION_LOAD = com.evronor.manele2015.Radio76290_PlaylistManager.getPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = com.evronor.manele2015.Radio76290_PlaylistManager.getPrefix() + "action.SAVE";
  private static final String BROADCAST_ERROR = com.evronor.manele2015.Radio76290_PlaylistManager.getPrefix() + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = com.evronor.manele2015.Radio76290_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = com.evronor.manele2015.Radio76290_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = com.evronor.manele2015.Radio76290_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = com.evronor.manele2015.Radio76290_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.evronor.manele2015.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.evronor.manele2015.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Name of the private preferences file that holds the persisted status under the STATUS_PREF
   * key.
   */
  private static final String PLAYLIST_MANAGER_PREFS = "com.evronor.manele2015.Radio76290.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";
  /**
   * Static, so it outlives any one service instance in the process and is shared with callers
   * through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
   * so these fields are volatile to keep the writes visible across threads.
   */
  private volatile boolean cancelled;
  private volatile com.evronor.manele2015.Playlist.PlaylistExpander expander;
  private volatile com.evronor.manele2015.Playlist.PlaylistLoader loader;
  private volatile com.evronor.manele2015.PlaylistStatus status = com.evronor.manele2015.PlaylistStatus.UNKNOWN;
  
  public Radio76290_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Radio76290_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    // Explicit intent aimed at this service, so only this class receives the load action.
    Intent intent = new Intent(ACTION_LOAD, null, context, com.evronor.manele2015.Radio76290_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of zero disables the staleness check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, each with its own status. It also
   * returns null, leaving the status unchanged, when the loader ends up cancelled after load, and
   * with ERROR_LOADING when it ends up failed.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // The new loader is stored in the field before loading, so onStartCommand and onDestroy can
    // mark it cancelled while load runs.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        // The time is taken before loading, so the file's age is measured from when this request
        // started.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
          // exceeds the limit and the result is STALE; a timestamp in the future gives a negative
          // age and is also STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // The playlist object is only built after the age check passes, and AudioService is told
          // about it before onHandleIntent broadcasts it.
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (!this.loader.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Mode 0 is Context.MODE_PRIVATE.
    SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
    if ((preferences != null) && (preferences.contains(STATUS_PREF))) {
      // Without the key the result stays UNKNOWN; a stored string that names no PlaylistStatus
      // constant makes valueOf throw IllegalArgumentException.
      playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, com.evronor.manele2015.PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  public static String getPrefix()
  {
    return "com.evronor.manele2015.Radio76290.PlaylistManager.";
  }
  
  /**
   * Lets other code seed the playlist that later expand and save requests read.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      // setStatus must run before sendErrorBroadcast, because the broadcast copies this.status
      // into its status extra.
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader is stored in the field while the status is SAVING, which tells onDestroy not to
    // mark it cancelled mid-write.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      sendPlaylistSavedBroadcast(fileName);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
    }
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the status is already stored when the broadcast that
        // follows goes out and a receiver calls readStatus.
        editor.commit();
      }
    }
  }
  
  /**
   * Sent through LocalBroadcastManager, so only receivers in this app's process get it; filename
   * and playlist id extras are added only when non-null.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void sendPlaylistSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Every status change goes through here, keeping the in-memory field and the persisted
   * preference equal.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    saveStatus(STATUS_PREF, playlistStatus);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    // LOADING and EXPANDING both count as loading here.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every send method dereferences broadcastManager, and IntentService calls onCreate before any
    // onHandleIntent, so it is ready in time.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is pending or running is marked cancelled unless a save is in progress, so a
    // save is never flagged as cancelled here.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Intents are handled one at a time on the worker thread, dispatched by action; a null intent
    // does nothing.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is stored before the filename is checked, so isLoading reports true for the whole
      // request.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An absent extra means an age limit of 86,400,000 ms (24 hours).
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after loading and takes precedence over the result, so even a
      // loaded playlist is reported as CANCELLED_LOADING; an expander left cancelled by an earlier
      // expand request also triggers this branch.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is replaced before the broadcast, so a receiver calling
        // getCurrentPlaylist sees the new playlist.
        currentPlaylist = loadedPlaylist;
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      // The status extra tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
      notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    // Actions other than expand are handled in this block; the expand action skips it and runs the
    // code after it.
    if (!ACTION_EXPAND.equals(action))
    {
      if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING, and it reports a null
        // currentPlaylist as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // Cancellation is handled in onStartCommand
      if (ACTION_CANCEL.equals(action)) {}
      return;
    }
    setStatus(PlaylistStatus.EXPANDING);
    Playlist sourcePlaylist = currentPlaylist;
    if (sourcePlaylist == null)
    {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendErrorBroadcast(null, null);
      return;
    }
    String playlistId = sourcePlaylist.id;
    boolean saveAfterExpanding = false;
    // A missing id defaults to 0, which is not a valid resource id, so getStringArray below would
    // throw Resources.NotFoundException.
    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    // A null filename passes this test when the flag is set; savePlaylist then reports
    // ERROR_SAVING after the expansion succeeds.
    if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
      saveAfterExpanding = true;
    }
    Playlist expandedPlaylist;
    // A cancel that arrived before expansion started ends the request before any resources are
    // read.
    if (this.cancelled)
    {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      sendErrorBroadcast(null, sourcePlaylist.id);
      expandedPlaylist = null;
      return;
    }
    else if (sourcePlaylist != null)
    {
      Resources resources = getResources();
      if (resources != null)
      {
        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
        if (this.expander != null)
        {
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          // The source's baseUrl, track titles, folder path and description are copied onto the
          // expander, so build() gives the expanded playlist the same metadata plus the added
          // tracks.
          this.expander.baseUrl = sourcePlaylist.baseUrl;
          this.expander.trackTitles = sourcePlaylist.trackTitles;
          this.expander.folderPath = sourcePlaylist.folderPath;
          this.expander.description = sourcePlaylist.description;
          expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
    }
    else
    {
      expandedPlaylist = null;
    }
    // A cancel that arrives while the expander is building wins over any result it produced.
    if ((this.expander != null) && (this.expander.isCancelled()))
    {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      sendErrorBroadcast(null, playlistId);
      return;
    }
    if (expandedPlaylist != null)
    {
      setStatus(PlaylistStatus.EXPANDED);
      // Status and AudioService are updated before the broadcast; replacing currentPlaylist means
      // a later save request writes the expanded playlist.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      if (expandedPlaylist != null)
      {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
      }
      if (saveAfterExpanding)
      {
        // Saving runs on the same worker call, so the status goes from EXPANDED to SAVING to SAVED
        // or ERROR_SAVING.
        savePlaylist(expandedPlaylist, fileName);
        return;
      }
      return;
    }
    // Reached when the expander produced no playlist.
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    sendErrorBroadcast(null, playlistId);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so it can flag the loader and
    // expander the worker is using; the cancel intent is still passed to super, and onHandleIntent
    // ignores it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Asks the system to stop the service, which leads to onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
