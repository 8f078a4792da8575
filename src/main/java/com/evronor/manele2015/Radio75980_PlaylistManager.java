/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and keeps the
 * playlist most recently loaded or expanded in a static field that other components can read. Each
 * step sets a PlaylistStatus in a volatile field and also in private SharedPreferences, so the
 * static helpers such as readStatus can check progress without a service instance. Results go out
 * as local broadcasts that carry the file name, playlist id or status. A CANCEL intent is handled
 * in onStartCommand rather than in the queue; it flags the service and the active loader or
 * expander so a running job can stop early.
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

public class Radio75980_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist set it, and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last status written to preferences; volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds whichever loader the latest load or save created, so cancel handling and onDestroy can
     * reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this and nothing here clears it; it is checked before building an
     * expansion and after a load.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio75980_PlaylistManager() {
        super("Radio75980_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a file of any age loads; an intent without this extra gets the 24-hour
     * default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.evronor.manele2015.Radio75980.PlaylistManager.action.LOAD", null, context, Radio75980_PlaylistManager.class);
        i.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Reads the status stored by putStatus, so any component can check progress; a missing
     * preferences file or key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.evronor.manele2015.Radio75980.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of the action names, the broadcast names and the preferences file name,
     * but not the extra keys, which lack the Radio75980 part.
     */
    public static String getKeyPrefix() {
        return "com.evronor.manele2015.Radio75980.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here because every broadcast helper uses it, and onCreate always runs
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request; the CANCEL intent still reaches the queue
        // through super, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evronor.manele2015.Radio75980.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    // The loader is stopped by writing its state directly, while the expander is
                    // stopped through its own cancel method.
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Abort any unfinished load or expansion; a running save is left alone.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // LOAD queued after a SAVE waits for the save to finish.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evronor.manele2015.Radio75980.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so status watchers see that
                // the request started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
                // The 86400000 ms (24 hour) default applies only when the extra is absent;
                // createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result: even a playlist that loaded fully is
                    // dropped and reported as CANCELLED_LOADING if CANCEL arrived during the load.
                    if (cancelled || ((fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries
                        // the status so receivers can tell these cases apart.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if ("com.evronor.manele2015.Radio75980.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, so a successful LOAD or a call
                // to setCurrentPlaylist must come first; otherwise the result is ERROR_EXPANDING.
                Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                } else {
                    final String pid = p.id;
                    int resIdFiles = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes = intent.getIntExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
                    // An empty file name turns off the follow-up save, and the save also runs only
                    // when the intent asks for it.
                    boolean ok = !"".equals(filename);
                    boolean saveAfterExpanding = ok && intent.getBooleanExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, p.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before use, so a CANCEL on the main thread can
                            // reach it during addTracks and build.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                // The four arrays are read from the resource ids in the intent and
                                // handed to addTracks together.
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                // The source playlist's author, description and catalogue fields
                                // become the expander's defaults.
                                expander.defaultAuthor = p.author;
                                expander.defaultDescription = p.description;
                                expander.defaultTitleForCatalogue = p.titleForCatalogue;
                                expander.defaultUrlForCatalogue = p.urlForCatalogue;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building because a cancel can arrive mid-build; in that case
                    // any result is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, pid);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then broadcastExpanded makes the expanded
                        // playlist current, and only then is it saved; a failed save ends as
                        // ERROR_SAVING but the expansion has already been broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, pid);
                    }
                }
            } else if ("com.evronor.manele2015.Radio75980.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME");
                // Saves the shared current playlist; savePlaylist reports ERROR_SAVING if there is
                // none or the file name is null or empty.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.evronor.manele2015.Radio75980.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh
     * enough; every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is read before loading, so a slow read does not add to the file's age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                // On a cancelled or failed header read, null is returned. A failure sets
                // ERROR_LOADING; a cancel leaves the status as the caller set it.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = now - fileStore.timestamp;
                    // With a max age of 5,000: now 10,000 and timestamp 4,000 give an age of
                    // 6,000, which is STALE; a timestamp of 12,000 gives -2,000, also STALE
                    // because a future stamp is rejected; with a max age of 0 neither check
                    // applies.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before broadcastLoaded makes
                        // it current.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!fileStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Must come before the IOException catch because it is a subclass; a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saving a null playlist, to a null or empty file name, or with an IOException ends as
     * ERROR_SAVING plus an error broadcast; success ends as SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later cancel or onDestroy sees this save loader; onDestroy
            // leaves it running because status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Both copies are updated: the field serves this service's broadcasts and onDestroy, and
        // the stored copy serves readStatus elsewhere.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.evronor.manele2015.Radio75980.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next
                // broadcast goes out and receivers calling readStatus see it.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so receivers calling
            // getCurrentPlaylist get the new one.
            currentPlaylist = playlist;
            intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String p_id) {
        Intent intent = new Intent();
        intent.setAction("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is always sent; file name and playlist id are added only when known, so receivers
        // must allow for their absence.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
        }
        if (p_id != null) {
            intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", p_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoaded, the current playlist is replaced before receivers run.
            currentPlaylist = playlist;
            intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
