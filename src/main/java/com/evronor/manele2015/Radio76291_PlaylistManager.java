/*
 * Runs playlist work on the service's worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, saving it, and cancelling. Results go
 * out as local broadcasts, and each step's status is kept both in a volatile field and in shared
 * preferences, so the static helpers can answer from any component. The static currentPlaylist
 * links the actions: a successful load sets it, and expand reads and replaces it, while save
 * writes it. Expand and save therefore need a load (or setCurrentPlaylist) first, and cancel is
 * handled in onStartCommand so it can interrupt work already running.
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

public class Radio76291_PlaylistManager extends IntentService {
    /**
     * Preference key for the persisted status, stored as the PlaylistStatus constant's name.
     */
    private static final String STATUS = "STATUS";
    static final String ACTION_LOAD = "com.evronor.manele2015.Radio76291.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.evronor.manele2015.Radio76291.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.evronor.manele2015.Radio76291.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.evronor.manele2015.Radio76291.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.ERROR";
    
    static final String EXTRA_FILENAME = "com.evronor.manele2015.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.evronor.manele2015.PlaylistManager.extra.STATUS";
    
    /**
     * Used only when a load intent has no max-age extra; 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours
    
    private static final String PLAYLIST_MANAGER = "com.evronor.manele2015.Radio76291.PlaylistManager";
    
    /**
     * Static so the playlist stays in the process after this service instance stops, letting later
     * expand and save intents use it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a cancel intent and checked by the load and expand paths after (or
     * before) their work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Radio76291_PlaylistManager() {
        super("Radio76291_PlaylistManager");
    }
    
    /**
     * Max age 0 turns off the age check in loadPlaylist, since it only runs when the limit is
     * above zero, so any saved file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio76291_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    /**
     * Returns the playlist, or null with the status saying why (STALE, NOT_FOUND, ERROR_LOADING),
     * or null with the status untouched when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before reading, so the time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without touching the status, which leaves
                // whatever the caller set (LOADING from onHandleIntent). A failed one sets
                // ERROR_LOADING.
                if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMilliseconds > 0) {
                        // Example: timestamp 1,000, now 5,000, limit 3,000 gives age 4,000 >
                        // 3,000, so STALE and null; a timestamp later than now (negative age) is
                        // also treated as stale.
                        if (age < 0 || age > maxAgeMilliseconds) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else if (! playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
   
    /**
     * Reads the status that setStatus last committed, so it may come from an earlier run; UNKNOWN
     * when the key is absent, and valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, 0);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * The trailing dot makes this differ from the preferences name that readStatus and putStatus
     * use.
     */
    public static String getPreferencesName() {
        return PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Needs a playlist and a non-empty filename; if either is missing, or save throws, control
     * falls through to ERROR_SAVING and an error broadcast, while success returns early after the
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so in-process senders and other components
     * see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PLAYLIST_MANAGER, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast goes out; this runs off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure or cancellation happened;
     * filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, not the field, so they work without a reference to
     * the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before onHandleIntent sends any broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving so a save in progress is not cut off; a running or
        // pending load is marked cancelled directly through its state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents are handled one at a time in arrival order on the worker thread, so a cancel
     * reaching here arrives only after earlier work is done.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before reading so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The expander field may remain from an earlier expand in this instance, so
                    // its cancelled state also turns this load into CANCELLED_LOADING even when a
                    // playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored as current before broadcasting so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                            return;
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intent2);
                        return;
                    }
                } else {
                    // A null or empty filename ends the load with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on a snapshot of the current playlist taken at this point.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // The four extras must name string-array resources; each defaults to 0 when
                    // absent.
                    int nFilesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int nTitlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int nDescArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int nTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {   // the expander takes over the current playlist's settings
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the source's id and title, and lines
                                // below copy its author, url, description and image url.
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(nFilesArrayResourceId);
                                    String[] titles = resources.getStringArray(nTitlesArrayResourceId);
                                    String[] descriptions = resources.getStringArray(nDescArrayResourceId);
                                    String[] types = resources.getStringArray(nTypesArrayResourceId);
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.url = sourcePlaylist.url;
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrived during addTracks or build discards the result, leaving
                    // currentPlaylist unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                        // Saving comes after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then a saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is reached; savePlaylist
                // sets SAVING again.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // The real cancel work was done in onStartCommand; nothing is left to do here.
                return;
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The superclass queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
