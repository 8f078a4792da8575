/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * goes through loadPlaylist, EXPAND builds a larger playlist from the static currentPlaylist plus
 * string-array resources and may chain into savePlaylist, and SAVE writes currentPlaylist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in shared preferences, so
 * static helpers such as isExpanding can query progress from other components. CANCEL is acted on
 * in onStartCommand, where it flags the service and cancels the active loader or expander.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlist files in the background.
 */
public class Radio92133_PlaylistManager extends IntentService {

    /**
     * Set by a CANCEL intent in onStartCommand and read by onHandleIntent on the worker thread;
     * volatile makes the write visible across those threads.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy mark it CANCELLED
     * from another thread than the one running it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;

    public Radio92133_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio92133_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that makes this service load the given playlist file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context ctx, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio92133_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 makes loadPlaylist skip the age check, whereas an intent without this
        // extra is held to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it answers for any context, including
     * while no instance is running; the value is whatever was last written.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failed load
     * sets ERROR_LOADING. For a cancelled load no status is set here, so it stays LOADING and the
     * caller checks the cancel flags.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowMillis - loader.timestamp;
                    // A limit of 0 or less accepts any age. Otherwise the file must be between 0
                    // and maxAgeMillis old, measured from nowMillis taken before loading: with the
                    // default 86,400,000 a file saved 7,200,000 ms earlier is FRESH, while one
                    // 90,000,000 ms old, or with a timestamp later than nowMillis, is STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(Radio92133_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                ctx.getSharedPreferences(SHARED_PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            // Without a stored value the result stays UNKNOWN; a stored name that matches no
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            if(sharedPreferences.contains("STATUS")) {
                String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Shared start of the action and broadcast names; the EXTRA keys below use their own fixed
     * strings.
     */
    private static final String PREFIX = "com.evronor.manele2015.Radio92133.PlaylistManager.";

    private static final String SHARED_PREFERENCES_PLAYLIST_MANAGER = "com.evronor.manele2015.Radio92133.PlaylistManager";

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getIntentPrefix() {
        return PREFIX;
    }
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.evronor.manele2015.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.evronor.manele2015.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name is reported as ERROR_SAVING without touching any
     * file. Otherwise the playlist is wrapped in a new PlaylistLoader, which replaces the loader
     * field, and written; success sends PLAYLIST_SAVED with the file name, and an IOException
     * sends an ERROR broadcast.
     */
    private void savePlaylist(Playlist savePlaylist, String savePlaylistName) {

        if(savePlaylist == null || savePlaylistName == null || "".equals(savePlaylistName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(savePlaylist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(Radio92133_PlaylistManager.this, savePlaylistName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(savePlaylistName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(savePlaylistName, null);
            }
        }
    }

    /**
     * Updates both the field and shared preferences; callers set the status before calling
     * broadcastError, which reads the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String savePlaylistName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a readStatus in this process sees the new value
                // once this returns.
                ed.commit();
            }
        }
    }

    private void broadcastError(String savePlaylistName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so it reflects the last setStatus call, such as
        // CANCELLED_LOADING or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(savePlaylistName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistName);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because onHandleIntent and every broadcast helper send through it, and a
        // service gets onCreate before any intent is delivered.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is left untouched; a running or pending load is marked CANCELLED,
        // and a running or pending expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
             if (loader != null && (loader.isRunning() || loader.isPending())) {
                 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
             }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                // load this file only if its age does not exceed maxAge
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {

                    Playlist newPlaylist = loadPlaylist(playlistFile, maxAgeMillis);

                    // Cancellation is checked before the result and takes precedence over it: the
                    // CANCEL flag, a cancelled loader or a cancelled expander all turn the outcome
                    // into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if(newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the playlist whose id the broadcast carries.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expansion always starts from the static currentPlaylist, so a LOAD or
                // setCurrentPlaylist must have supplied one; otherwise the final else reports
                // ERROR_EXPANDING with no id.
                Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null name with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean shouldSave = ("".equals(saveFileName)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this intent started stops the expansion here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if(oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    // Each extra must name a string-array resource; an id missing
                                    // from the intent is read as 0.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);


                                    // The new playlist keeps the old id, title, description,
                                    // origin, category and artwork, with the tracks from the four
                                    // arrays added.
                                    expander.description = oldPlaylist.description;
                                    expander.origin = oldPlaylist.origin;
                                    expander.category = oldPlaylist.category;
                                    expander.artwork = oldPlaylist.artwork;

                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that lands while addTracks runs is detected here, after build, and
                    // takes precedence over any built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if(newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is called before currentPlaylist is replaced and receives
                        // the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs only after currentPlaylist and the EXPANDED broadcast are
                        // updated, and moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        if(shouldSave) {
                            savePlaylist(newPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reads the static currentPlaylist, so this saves whatever the last
                // load or expansion produced, or whatever setCurrentPlaylist supplied.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent is started, while onHandleIntent
        // takes queued intents one by one on the worker thread; acting on CANCEL here lets it
        // reach a load or expansion already running instead of waiting behind it.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
