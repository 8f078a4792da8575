/*
 * Runs playlist work on the IntentService worker thread: load intents read a saved playlist file
 * and check its age, expand intents build a full playlist from four string-array resources, and
 * save intents write the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can report progress to other components without a service instance. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The static
 * currentPlaylist links the steps: a successful load or expand stores its result there, and a
 * later expand or save reads it. Cancel intents are handled in onStartCommand, before queuing, so
 * they can stop work that is already running.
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

public class Radio75974_PlaylistManager extends IntentService {
    /**
     * BASE_NAME prefixes the broadcast and command actions and is also the SharedPreferences file
     * name that holds the status, so changing it also changes where status is stored.
     */
    private static final String BASE_NAME = "com.evronor.manele2015.Radio75974.PlaylistManager";
    public static final String BROADCAST_ACTION_PREFIX = BASE_NAME +
            ".broadcast.";

    public static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_PREFIX = BASE_NAME + ".action.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * Extra keys are built from their own literal rather than BASE_NAME, so renaming BASE_NAME
     * leaves them unchanged.
     */
    public static final String EXTRA_PREFIX = "com.evronor.manele2015.PlaylistManager.extra.";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it persists across service instances in the process: the service may be destroyed
     * once its queue empties, and a later expand or save still sees the playlist set by the last
     * load, expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel intent in onStartCommand on the main thread while onHandleIntent runs
	 * on the worker thread; volatile makes the write visible across them. Nothing resets it, so
	 * later intents on the same instance also see it.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Mirrors the last value written to preferences; broadcastError sends its name, so setStatus
     * must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio75974_PlaylistManager() {
        super("Radio75974_PlaylistManager");
    }
	
    /**
     * Reads the file through a fresh PlaylistLoader kept in the loader field, so onStartCommand
     * and onDestroy can cancel it. Returns null unless the load succeeded and the stored timestamp
     * is within maxAgeMillis, leaving the reason in status. A maxAgeMillis of zero or less turns
     * the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from the start of the read rather
                // than its end.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // Example: maxAgeMillis 86400000 with a timestamp 90000000 ms old gives STALE
                    // and a null result; a timestamp in the future gives a negative age and is
                    // stale too.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * The max age of 0L turns off the staleness check in loadPlaylist; load intents without this
     * extra default to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio75974_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
	
    /**
     * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(BASE_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
	
	/**
	 * BASE_NAME plus a dot is a prefix of both BROADCAST_ACTION_PREFIX and ACTION_PREFIX, so
	 * callers can match any action of this service with it.
	 */
	public static String getActionPrefix() {
		return BASE_NAME + ".";
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast rather than an exception. The loader wrapping the playlist is stored in the loader
     * field; onDestroy does not cancel it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus(PREF_STATUS, this.status);
	}
	
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
	
    /**
     * commit writes synchronously on the calling worker thread, so the status is stored before the
     * next step runs and readStatus elsewhere sees it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(BASE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * These helpers read preferences rather than the instance field, so they need no service
     * instance; a stored LOADING or EXPANDING status stays until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

    /**
     * Sends whatever status holds at call time; filename and playlist id are attached only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; pending or running loads and expansions
        // are.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD emits exactly one broadcast: an error for an empty filename or a cancellation,
            // PLAYLIST_NOT_LOADED with the status name, or PLAYLIST_LOADED with the playlist id.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
    
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
    
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading, so even a successful load is dropped if a cancel intent
                // arrived in the meantime.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } else {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND copies the current playlist's id, title and metadata into a new playlist,
                // adds tracks from four parallel string-array resources, stores the result as
                // current and can then save it.
                setStatus(PlaylistStatus.EXPANDING);
    
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
    
                final String playlistId = playlist.id;
    
                // All four resource extras are required: each defaults to 0, which is not a valid
                // resource id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns saving off; a null filename leaves the flag in force and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(saveFilename) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false));
    
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }
                }

                // Cancellation takes precedence over failure, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when no playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Order: status, then AudioService receives the playlist, then currentPlaylist
                    // and the broadcast, then the optional save, which moves status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
    
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reads currentPlaylist, so a save succeeds only after a load, expand
                // or setCurrentPlaylist in this process.
                setStatus(PlaylistStatus.SAVING);
    
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is busy. The cancel intent still goes to super and later
        // reaches onHandleIntent, where it does nothing.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
