/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in memory and in shared preferences, which is where the
 * static isLoading, isSaving and isExpanding queries read it, and each outcome is sent as a local
 * broadcast. LOAD reads a file through PlaylistLoader and rejects it if it is too old. EXPAND
 * builds a new playlist from the static currentPlaylist plus four string-array resources, and can
 * then save it. CANCEL is handled in onStartCommand on the main thread: it sets the cancelled flag
 * and cancels the live loader and expander while the worker may still be busy.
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

public class Radio86385_PlaylistManager extends IntentService
{
  /**
   * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
   * volatile; broadcastError and the not-loaded broadcast copy its name into their STATUS extra.
   */
  private volatile PlaylistStatus		status				= PlaylistStatus.UNKNOWN;
  
  /**
   * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, EXPAND
   * reads it as its base and SAVE writes it out.
   */
  private static Playlist				currentPlaylist		= null;
  
  /**
   * Volatile because CANCEL and onDestroy touch these from the main thread while the worker uses
   * them; savePlaylist also reuses the loader field.
   */
  private volatile Playlist.PlaylistLoader loader			= null;
  private volatile Playlist.PlaylistExpander expander		= null;
  
  /**
   * Set in onCreate; every broadcast path depends on it being non-null.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager	= null;

  /**
   * Set only by a CANCEL intent and never reset, so after a cancel every later LOAD in this
   * instance reports CANCELLED_LOADING and every EXPAND stops at its early check.
   */
  private volatile boolean				cancelled			= false;

  public Radio86385_PlaylistManager()
  {
    super("Radio86385_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent that lacks
   * this extra gets one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent result = new Intent("com.evronor.manele2015.Radio86385.PlaylistManager.action.LOAD", null, context, Radio86385_PlaylistManager.class);
    result.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
    result.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return result;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A quiet failure
   * sets ERROR_LOADING; a quiet cancel leaves the status as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) 
  {
    Playlist result							= null;
    
    loader									= new Playlist.PlaylistLoader();
    if (loader != null)
      try 
      {
        // Taken before the read, so age is measured from the moment the load began.
        long now							= System.currentTimeMillis();
        loader.load(this, filename);
        
        // A cancelled load that did not fail changes no status here; onHandleIntent then reports
        // CANCELLED_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds the
          // limit and the result is STALE with null returned; a timestamp in the future gives a
          // negative age and is also stale.
          long age							= now - loader.timestamp;
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result							= loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } 
      catch (FileNotFoundException fne) 
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      } 
      catch (IOException ioe) 
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return result;
  }

  /**
   * Yields UNKNOWN when no status was ever stored; a stored string must be an exact constant name
   * for valueOf to accept it.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result			= PlaylistStatus.UNKNOWN;

    SharedPreferences prefs			= context.getSharedPreferences("com.evronor.manele2015.Radio86385.PlaylistManager", 0x00);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
        result						= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return result;
  }

  /**
   * Shared by the action and broadcast strings; the extras use a different prefix that lacks the
   * class segment.
   */
  public static String getActionPrefix()
  {
    return "com.evronor.manele2015.Radio86385.PlaylistManager.";
   }

  /**
   * Lets other code seed the playlist that later EXPAND and SAVE intents work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist				= playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean success				= false;
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
    // broadcast.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Reusing the loader field means a CANCEL arriving now marks this save loader as cancelled.
      loader						= new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try 
        {
          loader.save(this, filename);
          success					= true;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } 
        catch (IOException e) 
        {
          // The exception is only printed; success stays false, so the block below reports
          // ERROR_SAVING.
          e.printStackTrace();
        }
      }
      else
        return;
    }
    if (!success)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Persisting through commit means a static isLoading or isSaving call elsewhere sees the new
   * value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status					= status;
    persistStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intentForBroadcast	= new Intent();
    intentForBroadcast.setAction("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    intentForBroadcast.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intentForBroadcast);
  }

  private void persistStatus(String key, PlaylistStatus status)
  {
    // Mode 0 is private; this file name must match the one readStatus opens.
    SharedPreferences prefs		= getSharedPreferences("com.evronor.manele2015.Radio86385.PlaylistManager", 0x00);
    if (prefs != null)
    {
      SharedPreferences.Editor ed	= prefs.edit();
      if (ed != null)
      {
        ed.putString(key, status.name());
        // commit writes synchronously, blocking the calling worker thread until the status is on
        // disk.
        ed.commit();
      }
    }
  }

  /**
   * The STATUS extra is read from the in-memory field, so callers set the status first, as each
   * call site does.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intentForBroadcast	= new Intent();
    intentForBroadcast.setAction("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.ERROR");
    intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    intentForBroadcast.putExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intentForBroadcast.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intentForBroadcast.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intentForBroadcast);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status		= readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status		= readStatus(context);
    // EXPANDING counts as loading here and, below, also as saving.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status		= readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // IntentService calls onCreate before any intent reaches onHandleIntent, so the broadcasts
    // always find this set.
    broadcastManager			= android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

  @Override
  public void onDestroy()
  {
    // Cancel a loader or expander that is still at work, unless a save is in progress
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
        if (loader.isPending() || loader.isRunning())
          loader.state			= Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    // The expander is cancelled whatever the status, unlike the loader above.
    if (expander != null)
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null) 
    {
      final String action = intent.getAction();
      
      if ("com.evronor.manele2015.Radio86385.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the filename is checked, so static queries report loading for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);
        String filename				= intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
        // Example: createLoadIntent passes 0, meaning no age limit; an intent built without the
        // extra gets a one-day limit.
        long maxAgeMillis			= intent.getLongExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename != null && !"".equals(filename))
        {
          Playlist loadedPlaylist	= loadPlaylist(filename, maxAgeMillis);
          // The cancel checks come before the result check, and a leftover cancelled expander from
          // an earlier EXPAND also makes this load report as cancelled.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (loadedPlaylist != null)
          {
            if (loadedPlaylist != null)
            {
              Intent intentForBroadcast	= new Intent();
              intentForBroadcast.setAction("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_LOADED");
              intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaced before sending, so receivers calling getCurrentPlaylist already get the
              // new playlist.
              currentPlaylist			= loadedPlaylist;
              intentForBroadcast.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
              intentForBroadcast.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              broadcastManager.sendBroadcast(intentForBroadcast);
            }
          }
          else
          {
            // Reached for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra tells receivers
            // which one.
            Intent intentForBroadcast	= new Intent();
            intentForBroadcast.setAction("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

            intentForBroadcast.putExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS", status.name());
            intentForBroadcast.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(intentForBroadcast);
          }
        }
        else
        {
          // An absent or empty filename is reported as a load error without touching the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.evronor.manele2015.Radio86385.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot is taken, so a concurrent setCurrentPlaylist does not change the base
        // mid-expand.
        Playlist basePlaylist		= currentPlaylist;
        Playlist newPlaylist		= null;
        if (basePlaylist != null)
        {
          String basePlaylistId		= basePlaylist.id;
          // All four array ids must be supplied; each defaults to 0 when absent, which names no
          // resource.
          int filesResId 			= intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId			= intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descResId				= intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId		= intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String filename			= intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
          // Only an empty name disables saving; a null name still enables it, and savePlaylist
          // then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding	= !"".equals(filename) && intent.getBooleanExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
     
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources res			= getResources();
            if (res != null)
            {
              // The expander is built from the base id and title, then given the base metadata
              // before the four arrays are added as tracks.
              expander				= new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
              if (expander != null)
              {
                String[] filesRes	= res.getStringArray(filesResId);
                String[] titlesRes	= res.getStringArray(titlesResId);
                String[] descRes	= res.getStringArray(descResId);
                String[] trackTypesRes	= res.getStringArray(trackTypesResId);
                expander.creator		= basePlaylist.creator;
                expander.info			= basePlaylist.info;
                expander.annotation		= basePlaylist.annotation;
                expander.image			= basePlaylist.image;
                newPlaylist				= expander.addTracks(filesRes, titlesRes, descRes, trackTypesRes)
                .build();
              }
            }
          }
                  
          // A cancel that landed while tracks were being built wins over any playlist that was
          // produced.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Order: AudioService first, then the new playlist is stored and broadcast, then the
            // optional save, whose SAVED or ERROR_SAVING status replaces EXPANDED.
            AudioService.onPlaylistExpanded(newPlaylist);
            // Broadcast the expanded playlist version
            if (newPlaylist != null)
            {
              Intent intentForBroadcast	= new Intent();
              intentForBroadcast.setAction("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist			= newPlaylist;
              intentForBroadcast.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              broadcastManager.sendBroadcast(intentForBroadcast);
            }
            // If required, save the expanded playlist version
            if (saveAfterExpanding)
            {
              savePlaylist(newPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
        else
        {
          // With no base playlist, loaded or set, there is no id to report, so the error carries
          // neither id nor filename.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.evronor.manele2015.Radio86385.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again when its inputs are valid; otherwise this value is
        // replaced by ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.evronor.manele2015.Radio86385.PlaylistManager.action.CANCEL".equals(action))
      {
       // Cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request.
    if (intent != null) 
    {
      final String action = intent.getAction();
      if ("com.evronor.manele2015.Radio86385.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled				= true;
        
        if (loader != null)
          loader.state			= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();

        // Requests shutdown; onDestroy then cancels any loader or expander still pending or
        // running.
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still queued; onHandleIntent does nothing for CANCEL.
    return super.onStartCommand(intent, flags, startId);

  }

}
