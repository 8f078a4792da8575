/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD reads a stored playlist
 * through Playlist.PlaylistLoader, rejects it when it is too old, and makes it the static current
 * playlist. An EXPAND builds a new playlist from the current one plus four string-array resources
 * and can then save it, and a SAVE writes the current playlist to a file. Each status change goes
 * through setStatus, which updates the volatile field and commits it to SharedPreferences, so the
 * static helpers can answer from any context. A CANCEL takes effect at once in onStartCommand on
 * the main thread by flagging the loader and expander, and onHandleIntent checks those flags after
 * each step.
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

public class Radio75973_PlaylistManager extends IntentService {
    private static final String         PREFS                   = "com.evronor.manele2015.Radio75973.PlaylistManager";

	private static final String         ACTION_CANCEL           = "com.evronor.manele2015.Radio75973.PlaylistManager.action.CANCEL";
	private static final String         ACTION_LOAD             = "com.evronor.manele2015.Radio75973.PlaylistManager.action.LOAD";
	private static final String         ACTION_EXPAND           = "com.evronor.manele2015.Radio75973.PlaylistManager.action.EXPAND";
    private static final String         ACTION_SAVE             = "com.evronor.manele2015.Radio75973.PlaylistManager.action.SAVE";

    /**
     * Results go out only through LocalBroadcastManager, so receivers must register with it rather
     * than with a Context.
     */
    public  static final String         BROADCAST_PLAYLIST_LOADED = "com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public  static final String         BROADCAST_PLAYLIST_NOT_LOADED = "com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public  static final String         BROADCAST_PLAYLIST_EXPANDED = "com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public  static final String         BROADCAST_PLAYLIST_SAVED = "com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public  static final String         BROADCAST_ERROR         = "com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is read by LOAD, EXPAND and SAVE, and is echoed back in the broadcasts that
     * name a file.
     */
    public  static final String         EXTRA_FILENAME          = "com.evronor.manele2015.PlaylistManager.extra.FILENAME";
    public  static final String         EXTRA_MAX_AGE_MILLISECS = "com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String         EXTRA_PLAYLIST_ID       = "com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID";

    public  static final String         EXTRA_FILES_RES_ID      = "com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID";
    public  static final String         EXTRA_TITLES_RES_ID     = "com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String         EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String         EXTRA_TRACK_TYPES_RES_ID = "com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public  static final String         EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public  static final String         EXTRA_STATUS            = "com.evronor.manele2015.PlaylistManager.extra.STATUS";
    /**
     * Key under which setStatus stores the status name() in PREFS; readStatus turns it back into
     * the enum with valueOf.
     */
    public  static final String         STATUS                  = "STATUS";

    private                              LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onDestroy reads it on the main thread while setStatus writes it on the
     * worker.
     */
    private volatile PlaylistStatus     status                  = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL in onStartCommand, and this class never clears it, so a
     * later LOAD or EXPAND that reaches the cancel check in this instance ends as cancelled.
     */
    private volatile boolean            cancelled;

    /**
     * Replaced on each EXPAND; it is volatile because onStartCommand and onDestroy call cancel()
     * on it from the main thread while the worker is building.
     */
    private volatile Playlist.PlaylistExpander   expander;
    /**
     * Holds the loader from the latest load or save. savePlaylist swaps in a saving loader, which
     * is why onDestroy leaves it alone while status is SAVING.
     */
    private volatile Playlist.PlaylistLoader     loader;

    /**
     * Static, so it is shared by every instance and read by static callers. It is set by a
     * successful LOAD, by an EXPAND or by setCurrentPlaylist, and it is the input for EXPAND and
     * SAVE.
     */
    private static Playlist             currentPlaylist;

    public Radio75973_PlaylistManager() {
        super("Radio75973_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test, because loadPlaylist only checks age when
     * maxAge > 0, so the stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio75973_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader cancelled unless a save is under way, and cancels a
        // live expander.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if (expander != null && 
            (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist p;
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra gives a one-day limit: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A null or empty filename never reaches the loader; it is reported as ERROR_LOADING
            // through BROADCAST_ERROR.
            if (filename == null || "".equals(filename)) {
                p = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                p = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns. A playlist read just before a
                // CANCEL is dropped without becoming current, even though loadPlaylist may already
                // have handed it to AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (p != null) {
    
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver that calls getCurrentPlaylist sees the
                        // new playlist.
                        currentPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        localBroadcastManager.sendBroadcast(i);
                    }
                    return;
                } else {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers use EXTRA_STATUS to tell STALE from NOT_FOUND from ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(i);
                    return;
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;
            // Works on a snapshot of currentPlaylist. Without a prior LOAD or setCurrentPlaylist
            // it fails at once with ERROR_EXPANDING and a BROADCAST_ERROR that carries only the
            // status.
            final Playlist pl = currentPlaylist;
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlist_id; 
            final int filesResId;
            final int titlesResId;
            final int descriptionsResId;
            final int trackTypesResId;
            final boolean save;
            final String filename;
            playlist_id = pl.id;
            // Each resource id defaults to 0 when absent, and getStringArray(0) throws
            // Resources.NotFoundException, so callers must pass all four ids.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still reads the flag, and if the
            // flag is true, savePlaylist rejects the null name and reports ERROR_SAVING after the
            // EXPANDED broadcast.
            if (!("".equals(filename)))
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            else
                save = false;
            
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                p = null;
                broadcastError(null, pl.id);
                return;
            } else if (pl != null) {
                final Resources res = getResources();
                if (res != null) {
                    this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                    if (this.expander != null) {
                        final String[] files;
                        final String[] titles;
                        final String[] descriptions;
                        final String[] trackTypes;
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        expander.baseUrl = pl.baseUrl;
                        expander.description = pl.description;
                        expander.author = pl.author;
                        expander.imageUrl = pl.imageUrl;
                        // build() runs on the worker thread while a CANCEL may call
                        // expander.cancel() from the main thread, hence the isCancelled check that
                        // follows.
                        p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        p = null;
                    }
                } else {
                    p = null;
                }
            } else {
                p = null;
            }
            
            // A cancel that arrives during building wins over a built playlist: nothing is passed
            // to AudioService or stored as current.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            
            if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the new playlist before the broadcast goes out and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(p);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            if (p != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = p;
                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                localBroadcastManager.sendBroadcast(i);
            }
            
            // Saving comes after the EXPANDED broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (save) {
                savePlaylist(p, filename);
            }
            
            return;            
        } else if (ACTION_SAVE.equals(action)) {
            // Writes whatever currentPlaylist holds. savePlaylist sets SAVING again and reports
            // ERROR_SAVING if there is no playlist or the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // The CANCEL already did its work in onStartCommand; the queued copy arrives here and
            // is ignored.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the LOAD or EXPAND the worker is busy with.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // super queues every intent for onHandleIntent, including the CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (this.loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // a stored playlist older than maxAge (or dated in the future) counts as stale
                    long fileTime = loadStart - this.loader.timestamp;
                    // Example: with loadStart 1,000,000 and timestamp 900,000, fileTime is
                    // 100,000, which is under 86,400,000, so the playlist is FRESH. A timestamp of
                    // 1,100,000 gives -100,000, so the playlist is STALE.
                    if (maxAge > 0
                            && (fileTime < 0 || fileTime > maxAge)) {
                        p = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and passed to AudioService here, before
                        // onHandleIntent makes it current.
                        p = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else {
                    // A failed load gives ERROR_LOADING; a cancelled one leaves the status as it
                    // was. onHandleIntent then decides which broadcast to send.
                    p = null;
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay above the
                // IOException one for a missing file to give NOT_FOUND.
                p = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                p = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for text
     * that is not a PlaylistStatus name, which values written by saveStatus always are.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences sp = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        sp = cw.getSharedPreferences(PREFS, 0);
        if (sp != null && sp.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    public static String getPreferencesName() {
        return "com.evronor.manele2015.Radio75973.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * This check and the two below read the committed status rather than the instance field, so
     * they work without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
        

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Keeps the field and the stored copy in step. commit writes synchronously, so readStatus sees
     * the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS, 0);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(name, status.name());
                ed.commit();
            }
        }
    }
    
    /**
     * Carries the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        localBroadcastManager.sendBroadcast(i);
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to
     * ERROR_SAVING without creating a loader.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one built from the playlist; while the status is
            // SAVING, onDestroy does not cancel it.
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // sees the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

}
