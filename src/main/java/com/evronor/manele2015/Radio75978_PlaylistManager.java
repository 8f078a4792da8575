/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast whose action starts with
 * ACTION_BROADCAST_PREFIX. Status changes go through setStatus, which keeps the status in a
 * volatile field and in private SharedPreferences, so the static isExpanding-style helpers can
 * read it from any ContextWrapper. A loaded or expanded playlist becomes the static
 * currentPlaylist when it is broadcast, and later EXPAND and SAVE requests work from that shared
 * playlist. ACTION_CANCEL is acted on in onStartCommand on the main thread by flagging the live
 * loader and expander, instead of waiting in the intent queue.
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

public class Radio75978_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.evronor.manele2015.Radio75978.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.evronor.manele2015.PlaylistManager.";
    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String SHARED_PREFS_KEY = "com.evronor.manele2015.Radio75978.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1000L x 60 x 60 x 24 = 1 day

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances and callers. It is set by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist, and EXPAND and SAVE read it as their
     * source.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only when an ACTION_CANCEL start arrives and not cleared anywhere in this class, so it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also reuses this field for the loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio75978_PlaylistManager()
    {
        super("Radio75978_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent loadIntent = new Intent(Radio75978_PlaylistManager.ACTION_LOAD, null, context,
                Radio75978_PlaylistManager.class);
        loadIntent.putExtra(Radio75978_PlaylistManager.EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check of the loaded playlist;
        loadIntent.putExtra(Radio75978_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the enum name written
     * by saveStatus, so it reflects the last setStatus call even after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY,
                Context.MODE_PRIVATE);
        if ((sharedPrefs == null) || !sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
            return defaultStatus;
        }

        final String statusValueSaved = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(statusValueSaved);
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
        // While the status is SAVING, the loader field holds the loader created by savePlaylist,
        // so it is left untouched; cancelExpandPlaylist is called in every case.
        if (status != PlaylistStatus.SAVING) {
            cancelLoadPlaylist();
        }
        cancelExpandPlaylist();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService handles intents one after another on its worker thread, so a cancel queued
        // behind a long load would come too late; it is acted on here, when the intent is
        // delivered.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel the currently executing intent;
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which again cancels the loader and expander
            // if they are still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0, while an intent without this extra gets
            // DEFAULT_MAX_AGE_MILLISECS.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A missing name ends as ERROR_LOADING with no filename extra, because broadcastError
            // skips null values; an empty name is sent as is.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A result is reported only when neither the service flag nor the loader or expander
            // flags show a cancel. A null result from a stale, missing, unreadable or failed load
            // goes out as PLAYLIST_NOT_LOADED, and its status extra says which.
            if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                // This overwrites whatever status loadPlaylist set, so receivers see
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND builds on the playlist last published by a load, an expand or
            // setCurrentPlaylist. With none, it fails at once, and the error broadcast carries
            // only the status.
            Playlist startingPlaylist = Radio75978_PlaylistManager.currentPlaylist;
            if (startingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String playlistId = startingPlaylist.id;
            Resources resources;

            // All four array ids are required: a missing one reads as 0, and getStringArray throws
            // Resources.NotFoundException for an id it cannot find.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            boolean savePlaylist = false;
            // The save flag is read only for a non-empty name. A null name still reads it, and
            // savePlaylist then ends with ERROR_SAVING.
            if (!"".equals(filename)) {
                savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // A cancel that arrived before this intent was handled stops the expansion before any
            // work is done.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if ((resources = getResources()) != null) {
                expandedPlaylist = expandPlaylist(startingPlaylist, resources, filesResId, titlesResId,
                        descriptionsResId, trackTypesResId);
            }

            // Checked after the expansion, so a cancel that lands mid-way discards the result even
            // if one was built.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // EXPANDED is set and AudioService is told before the broadcast, and
                // broadcastPlaylistExpanded makes the result the new currentPlaylist; when a save
                // follows, the final status becomes SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Broadcast the extended playlist;
                if (expandedPlaylist != null) {
                    broadcastPlaylistExpanded(expandedPlaylist);
                }

                // Save the expanded playlist;
                if (savePlaylist) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(Radio75978_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand();
        }
    }

    /**
     * Updates both the field used in broadcasts and the persisted copy that readStatus reads;
     * commit writes synchronously, before this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }

    /**
     * Used for every failure and cancel. The status extra is the only thing that tells receivers
     * which one happened, so setStatus runs before each call.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist is published as currentPlaylist here, while broadcasting, so a
            // later EXPAND or SAVE uses it.
            Radio75978_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio75978_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status that loadPlaylist left behind, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {

                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        Radio75978_PlaylistManager.currentPlaylist = p;
    }

    /**
     * Returns null when the load is cancelled, aborted, stale, missing or fails to read. In each
     * of the last four cases the status is set to say which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        // The new loader replaces any previous one in the shared field, so a cancel from
        // onStartCommand reaches this load.
        loader = new Playlist.PlaylistLoader();

        loader:
        {
            if (loader != null) {

                try {
                    // Taken before the load, so the age is measured from when loading started.
                    final long now = System.currentTimeMillis();

                    // Load the playlist stored under the given file name;
                    loader.load(this, filename);
                    // A failure sets ERROR_LOADING. A cancel leaves the status unchanged, and
                    // onHandleIntent then reports it based on the loader flag.
                    if (loader.isCancelled() || loader.hasFailed()) {
                        // The playlist loading was cancelled or aborted;
                        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                        // Leaving the labeled block skips the age check and playlist creation, so
                        // the method returns null.
                        break loader;
                    }

                    // Check the age of the loaded playlist;
                    final long playlistAgeMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            break loader;
                        }
                    }

                    // Only a playlist that passes the age check is built. FRESH is set and
                    // AudioService is notified here, before onHandleIntent decides whether to
                    // broadcast it.
                    result = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);

                    // Results will be broadcasted onHandleIntent();
                } catch (FileNotFoundException e) {
                    // A missing file gets its own status, NOT_FOUND, apart from other read errors.
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }

        return result;
    }

    private Playlist expandPlaylist(Playlist playlist, Resources resources, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId)
    {
        // The expander starts from the source playlist's id and title and takes its position,
        // flags, mode and extras. It is stored in the shared field so onStartCommand and onDestroy
        // can cancel it.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.position = playlist.position;
            expander.flags = playlist.flags;
            expander.mode = playlist.mode;
            expander.extras = playlist.extras;

            // Add the tracks described by the resource arrays to the playlist;
            return expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused to hold the playlist for writing, replacing any load
            // loader; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Save the playlist under the given file name;
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty name, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read only the persisted status, so they work without a running service and
     * report the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void cancelLoadPlaylist()
    {
        // Only a pending or running loader is flagged. Its state is set directly, while the
        // expander is stopped through its cancel method.
        if ((loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    private void cancelExpandPlaylist()
    {
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
