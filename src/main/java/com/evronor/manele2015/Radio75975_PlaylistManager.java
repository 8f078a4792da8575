/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND adds tracks from string-array resources to the loaded playlist, and SAVE writes the
 * loaded playlist to a file. Results go out as local broadcasts. The loaded or expanded playlist
 * is kept in a static field that other components read through getLoadedPlaylist, and that EXPAND
 * and SAVE act on. Each status change goes through setStatus, which also stores it in shared
 * preferences so the static status helpers work without a service instance. CANCEL is caught in
 * onStartCommand on the main thread; it flags the current loader or expander, which the worker
 * checks once loading or expanding returns.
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

public class Radio75975_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names only; the extra keys and the preferences file name
     * spell out their own prefixes.
     */
    public static String getPackagePrefix() {
        return "com.evronor.manele2015.Radio75975.PlaylistManager.";
    }

    static final String INTENT_ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    static final String INTENT_ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    static final String INTENT_ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    static final String INTENT_ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    static final String INTENT_BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String INTENT_BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    static final String INTENT_BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    /**
     * FILENAME and PLAYLIST_ID are read from request intents and also put on outgoing broadcasts.
     */
    static final String INTENT_EXTRA_FILENAME = "com.evronor.manele2015.PlaylistManager.extra.FILENAME";
    static final String INTENT_EXTRA_PLAYLIST_ID = "com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID";
    static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String INTENT_EXTRA_FILES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID";
    static final String INTENT_EXTRA_TITLES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID";
    static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcasts carry the PlaylistStatus constant's name() under this key, not the enum itself.
     */
    static final String INTENT_EXTRA_STATUS = "com.evronor.manele2015.PlaylistManager.extra.STATUS";

    private static final String SHARED_PREFS_NAME = "com.evronor.manele2015.Radio75975.PlaylistManager";
    /**
     * Key for the single status entry in the SHARED_PREFS_NAME preferences file.
     */
    private static final String SHARED_PREFS_NAME_STATUS = "STATUS";

    // One day
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load or save and each expand; onStartCommand and onDestroy cancel them from
     * the main thread while the worker may be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Global playlist, accessible by other components
    private static Playlist loadedPlaylist;

    // Cancellation flag
    private volatile boolean cancelled;

    public Radio75975_PlaylistManager() {
        super("Radio75975_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age loads; a
     * LOAD intent without this extra falls back to the one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Radio75975_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field, so while the status is SAVING the loader is left
        // alone and the write is not cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (INTENT_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // With no extra the limit is one day (86400000 ms); 0 or a negative value skips the
            // age check.
            final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
            // An empty or missing filename is reported as ERROR_LOADING through the generic error
            // broadcast, not PLAYLIST_NOT_LOADED.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A CANCEL that arrives during loading wins over the result, so the outcome is
                // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is published before the broadcast so a receiver
                        // calling getLoadedPlaylist sees the new one.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING. A failed open with no exception also gives ERROR_LOADING.
                    broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (INTENT_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only on a playlist that an earlier LOAD or setLoadedPlaylist put in
            // place.
            final Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            final String loadedPlaylistId = playlist.id;
            // All four resource ids must be supplied: a missing extra leaves 0, which
            // getStringArray cannot resolve, and it throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // A null filename passes the empty-string test, so saving may still be requested;
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
            // Set by a CANCEL handled earlier in onStartCommand; expanding is skipped and the id
            // of the playlist left in place is reported.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.title);
                    if (expander != null) {
                        final String [] filesArray = resources.getStringArray(filesResId);
                        final String [] titlesArray = resources.getStringArray(titlesResId);
                        final String [] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String [] trackTypesArray = resources.getStringArray(trackTypesResId);

                        // The PlaylistExpander constructor takes only id and name, so the rest of the
                        // metadata is copied here.
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expandedPlaylist = expander.addTracks(filesArray,
                                titlesArray,
                                descriptionsArray,
                                trackTypesArray)
                                .build();
                    }
                }
            }
            // The expander may have been cancelled from the main thread while addTracks or build
            // ran, so this is checked before the result is used.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // The audio service gets the expanded playlist first; then the static playlist is
                // replaced and receivers are told its id.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving here moves the status on from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        }else if (INTENT_ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // Saves whatever playlist is published at this moment, loaded or expanded; with none,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if (INTENT_ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker handles intents one at a time, so a queued CANCEL would run only after the
        // work it is meant to stop; it is handled here on the main thread instead.
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the in-memory status and the stored copy together, so the static helpers and
     * broadcastError report the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREFS_NAME_STATUS, newStatus);
    }

    /**
     * Returns null on cancel, failure, staleness or an IOException, with the reason left in
     * status; a cancelled load leaves the status unchanged at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader == null) return loadedPlaylist;
        try {
            // The time is taken before the load, so a file's age is measured from when loading
            // started.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }
            // Example: maxAge 86400000 and a file stamped 90000000 ms before now gives fileAge
            // 90000000 > maxAge, so STALE; a timestamp in the future gives a negative age and is
            // also STALE.
            final long fileAge = now - loader.timestamp;
            if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }

            loadedPlaylist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told only about a fresh playlist; stale, missing or failed
            // loads never reach it.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Overwrites the shared loader field; onDestroy relies on the SAVING status to leave this
        // loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is read when the broadcast is built, so callers set the status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio75975_PlaylistManager.INTENT_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes to storage before returning, so the new status is visible to readStatus
     * before any broadcast that follows.
     */
    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(preferenceName, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN until a status has been stored; valueOf throws IllegalArgumentException on a
     * stored name that is no longer a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if ((sharedPreferences != null) && sharedPreferences.contains(SHARED_PREFS_NAME_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers report the last status written, which may come from a service run that has
     * since ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on.
     */
    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }
}
