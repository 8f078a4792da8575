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

/** Loads, expands and saves the playlist on a worker thread. */
public class Radio75976_PlaylistManager extends IntentService {
    /** Initial (default) status, for when the command has not run/is not running yet. */
    private volatile PlaylistStatus                   status    = PlaylistStatus.UNKNOWN;
    /** Cancellation flag for the loaders thread. */
    private volatile boolean                          cancelled;
    /** Reference to the loader. */
    private volatile Playlist.PlaylistLoader          loader;
    /** Reference to the expander. */
    private volatile Playlist.PlaylistExpander        expander;
    /** Sends local broadcasts about the playlist status. */
    private          LocalBroadcastManager            broadcaster;
    /** The current playlist. */
    private static   Playlist                         currentPlaylist;

    public Radio75976_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio75976_PlaylistManager");
    }

    /** Use this to create a playlist-loading intent. */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The action must match the LOAD string tested in onHandleIntent. Extra keys use a prefix
        // without "Radio75976.", so getActionPrefix does not cover them.
        final Intent loadIntent = new Intent(
            "com.evronor.manele2015.Radio75976.PlaylistManager.action.LOAD",
            null, context, Radio75976_PlaylistManager.class);

        loadIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the expiry check in loadPlaylist. The one-day default in
        // onHandleIntent (86400000 = 24 * 60 * 60 * 1000 ms) applies only when this extra is
        // absent.
        loadIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /** Loads the playlist from the given file; returns null if it is stale, missing or could not be read. */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field so onStartCommand and onDestroy, on the main thread, can cancel it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        final long ageMillis;   // Age in milliseconds of the playlist just loaded.

        if (null != loader) {
            try {
                final long startTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loader was cancelled or failed without throwing, the playlist stays null.
                // A failure sets ERROR_LOADING; a cancel leaves the status to the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from when reading started. Example: a timestamp 90000000 ms
                    // before the start gives an age of 90000000, which is stale under the 86400000
                    // default.
                    ageMillis = startTimeMillis - loader.timestamp;

                    // A max age of 0 or less accepts any age. Otherwise a negative age (a
                    // timestamp later than the start) counts as stale, just like an age over the
                    // limit.
                    if (0 < maxAgeMillis && (0 > ageMillis || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE); // Expired playlist, needs to be reloaded.
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Reads the Status from the system's shared preferences. */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returned when the preferences or the key are missing.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.
            getSharedPreferences("com.evronor.manele2015.Radio75976.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /** Returns the prefix shared by this service's actions and broadcasts. */
    public static String getActionPrefix() {
        return "com.evronor.manele2015.Radio75976.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE intents work on.
        currentPlaylist = playlist;
    }

    /** Saves a playlist to the given file. */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null != playlist) {
            if (null != filename && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The save loader replaces the field, so cancel requests during a save reach it.
                // onDestroy leaves it running while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (null == loader) {
                    return;
                }

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or a failed write. The filename
        // may be null here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Sets the status and writes it in shared preferences. */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }

    /** Writes, and Commits the given status to shared preferences. */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.
            getSharedPreferences("com.evronor.manele2015.Radio75976.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus in any caller sees the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /** Broadcast a SAVED message: sent on successful save. */
    private void broadcastSaved(final String filename) {
        // Prepare an intent for broadcast.
        Intent intent;
        intent = new Intent();
        intent.setAction("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the filename to the payload.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /** Broadcast an error.
     *  @param filename Optional: the playlist filename.
     *  @param playlistId Optional: the playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Prepare an intent for broadcast.
        Intent intent;
        intent = new Intent();
        intent.setAction("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the status to the payload, so the receiver can tell what went wrong.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /** Returns the current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Returns true if the expander is active. */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // The status is read from preferences rather than the field, so these static checks work
        // without a service instance. They report the last persisted status even after the service
        // has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the loader or expander is active. */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /** Returns true if the saver or expander is active. */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // region ================ Context: Lifecycle ==============================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses broadcaster, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled here unless a save is running; a started or running expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
        // A running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) {
                if ((loader.isPending() || loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // endregion ================ Context: Lifecycle ==============================================

    // region ================ Worker thread: handles IntentService events ==========================

    /** Handle events in a worker thread, from an intent queue, one event at a time.
     * When all intents are handled, the worker stops itself.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each intent runs to completion before the next one starts, so LOAD, EXPAND and SAVE
            // never overlap in one instance.
            if ("com.evronor.manele2015.Radio75976.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
                // Expire age: by default, one day in milliseconds.
                final long maxAgeMillis = intent.
                    getLongExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation can arrive from the main thread while loading. Any of the three
                    // flags turns the result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && !(null != loader && loader.isCancelled()) && !(null != expander && expander.isCancelled())) {
                        final Intent callbackIntent;
                        if (null != playlist) {
                            // Prepare an intent for broadcast.
                            if (null != playlist) {
                                callbackIntent = new Intent();
                                callbackIntent.setAction("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Keep the playlist, and add the filename and playlist ID to the payload.
                                currentPlaylist = playlist;
                                callbackIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
                                callbackIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(callbackIntent);
                            }
                        } else {
                            callbackIntent = new Intent();

                            callbackIntent.setAction("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            callbackIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS", status.name());
                            callbackIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(callbackIntent);
                        }
                    } else { // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else { // Filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.evronor.manele2015.Radio75976.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (null != playlist) {
                    final String playlistId = playlist.id;
                    // All four array IDs must be supplied; a missing extra gives 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off. A null filename still allows it,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded = null;

                    // region Expand and Save
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != expander) {
                                // The four arrays are passed to addTracks in this order: files,
                                // titles, descriptions, types.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // Copying these fields keeps the expanded playlist's source, dates
                                // and version the same as the original.
                                playlistExpander.source = playlist.source;
                                playlistExpander.created = playlist.created;
                                playlistExpander.version = playlist.version;
                                playlistExpander.updated = playlist.updated;
                                expanded = playlistExpander.
                                    addTracks(files, titles, descriptions, types).
                                    build();
                            }
                        }
                    }

                    if (!(null != expander && expander.isCancelled())) {
                        if (null != expanded) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the expanded playlist, and is called before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expanded);

                            if (null != expanded) {
                                // Prepare an intent for broadcast.
                                final Intent callbackIntent = new Intent();
                                callbackIntent.setAction("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Keep the expanded playlist, and add its ID to the payload.
                                currentPlaylist = expanded;
                                callbackIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcaster.sendBroadcast(callbackIntent);
                            }

                            // The save runs after PLAYLIST_EXPANDED is sent, so receivers hear of
                            // the expansion before the status moves to SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else { // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // endregion Expand and Save
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.evronor.manele2015.Radio75976.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.evronor.manele2015.Radio75976.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    // endregion ================ Worker thread: handles IntentService events ===========================

    // region ================ Main thread: receives cancel requests ==============================

    /** Handles CANCEL right away, before the queued intents reach the worker thread. */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evronor.manele2015.Radio75976.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never cleared, so every later intent handled by this instance sees
                // it.
                cancelled = true;
                if (null != loader) {
                    // This runs on the main thread while the worker may be inside read(); the
                    // volatile fields make these writes visible to it.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy repeats the cancellation.
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, CANCEL included, where CANCEL is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    // endregion ================ Main thread: receives cancel requests =========================
}
