/*
 * Runs a playlist screen for audio tracks and live streams. It builds the playlist from resource
 * arrays or asks the playlist manager service to load or expand it, shows it in a RecyclerView,
 * and drives AudioService with play, pause, stop, previous and next intents. onStart binds the
 * audio service and registers three local broadcast receivers; onStop saves the playlist, unbinds
 * and unregisters them, so service callbacks and view caches are live only between those calls.
 * Playback broadcasts update the title, time text, seek bar and play/pause buttons only while the
 * service holds a playlist that isSameAs this screen's playlist. Row context menus lead to track
 * info dialogs, share intents, cache downloads and setting system sounds through a stored,
 * two-step permission flow.
 */
package com.evronor.manele2015;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main screen for radio playback
 */
public class Radio75974 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean radioMode = true;
    /**
     * Static, so one helper serves every instance of this screen; here it is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper toolbarHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from the binder in onServiceConnected and dropped only in onDestroy, so a non-null value
     * does not prove the binding is still live; serviceBound tracks that. Every use must still
     * null-check it, because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers each receiver and onStop
     * unregisters and nulls it, so the null checks in onStart prevent a second registration of the
     * same kind.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connection delivers its binder. While it is null, cache actions
     * from the context menu are sent as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist shown in the list. It can be swapped for the service's own object in
     * onServiceConnected or for the manager's current playlist after a load or expand broadcast,
     * so code must not keep an older reference to it.
     */
    private Playlist playlist;

    /**
     * Found in onCreateOptionsMenu only when needsRefresh is set and null otherwise; start and
     * stop of the refresh animation then skip the action view and only track the pending flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * replays it once the item is found. It is saved and restored with instance state, so a
     * rotation during an expand keeps the animation going.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It decides
     * whether onCreate loads through the manager, whether onStop saves the playlist and whether
     * onRestart re-reads the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service
     * consumes it and clears it, so autoplay happens at most once per launch.
     */
    private boolean autoPlayOnStart;
    private boolean configRetained;

    /**
     * Looked up lazily with findViewById and then cached; play and pause swap visibility in
     * updatePlayPauseButtons, while stop stays visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Nulled in onStop; the Stopped broadcast looks it up again. While it is null, progress
     * updates only change the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Cached title view. Nulling it, as onStop and playTrack do, makes the next updatePlaybackUi
     * push the service's now-playing text again, since that method only sets the title when this
     * cache is empty.
     */
    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle. It is saved and restored with instance state and compared
     * with the no_track string to decide whether a stop or a new now-playing text should blank the
     * title.
     */
    private String statusText;

    /**
     * The list of tracks; its adapter is created once by refreshPlaylistAdapter and afterwards
     * only given new playlists.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Toolbar swatch color applied to the controls footer when a swatch arrives.
     */
    private int swatchColor;
    
    /**
     * Follows the cache service connection callbacks and is cleared on disconnect.
     */
    private boolean cacheBound;
    private CacheBinding trackStore;
    
    // values used in the Track Info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog. onSaveInstanceState reads it
     * from the live dialog and onPrepareDialog applies it after layout, so the description reopens
     * at the same place after rotation.
     */
    int trackInfoScrollY;
    /**
     * These texts feed dialog 2. showTrackInfo fills them, onCreate restores them from saved state
     * and onPrepareDialog copies them into the views; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills dialog 2 only while it is set, and onCreate uses it to request a reload with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched while progress dialog 3 shows. It is parcelled in
     * onSaveInstanceState so a recreated activity re-enters the fetch, and cleared when info
     * arrives, loading fails or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoLoader trackInfoTask;
    
    /**
     * Stream URL whose info query last failed. isNewUrl returns false for it, so the next info
     * request for that stream shows the dialog at once with no status instead of querying again;
     * it survives recreation through saved state.
     */
    volatile String lastBadUrl;
    
    /**
     * -1 means not resolved yet; onCreate fills it from AppNameProvider, and it is passed back
     * when building the default share text.
     */
    int defaultStyle = -1;
    
    /**
     * App-local broadcast manager used to register and unregister every receiver of this screen.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Decides whether the refresh menu item is kept; it is set when the playlist is expandable and
     * restored with saved state.
     */
    private boolean needsRefresh;
    
    /**
     * Ringtone request held across permission prompts: type 1 is ringtone, 2 notification and 3
     * alarm, the same numbers as the context-menu groups, plus the playlist position. -1 in both
     * means nothing is pending, and every path that finishes or abandons the request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused for mode messages, so a new message replaces the text of the one already
     * showing instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Initial tint for the controls. applyToolbarTheme replaces it, except when called with -1
     * while the theme has no toolbar_theme attribute, in which case this value stays.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound follows the connection callbacks, while bindRequested records that bindService
     * was called. onStop unbinds when either is set, so a binding whose connection never arrived
     * is still released, and onStart does not bind a second time while one is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate which context-menu entries are added and handled; with the values set here,
     * and with nothing in this class changing them, only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuShown = true;

    // toggled by the blinker to flash the current time while paused
    private boolean timeVisible = false;

    /**
     * Built on the thread that creates the activity, the main thread, so runnables posted to it
     * touch dialogs on the UI thread even when a loader callback arrives elsewhere.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Receives the AudioService binding made in onStart or playTrack and links this screen's
     * playlist with the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service playlist is adopted only when it is the same playlist (isSameAs). The
            // activity and the service then share one object, and changes to order or index on
            // either side are seen by both.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons as soon as the service is known; updatePlaybackUi
            // does nothing unless the service already holds this screen's playlist.
            updatePlaybackUi();
            // A service already paused on this playlist gets the blinking time at once, just as a
            // Paused broadcast would produce it.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced by this screen's one. A
                // different, non-empty playlist is left alone, so playback started from another
                // screen keeps running and this screen only adopts a playlist that isSameAs its
                // own.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track requested by the launch intent wins over autoPlayOnStart, and both are
                // consumed here, so reconnecting later does not restart it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    // The first track starts only when nothing else would be cut off: the service
                    // is stopped, or paused on another playlist. Example: the service is paused on
                    // this same playlist, so nothing plays and its paused position stays.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept after a disconnect. Only serviceBound is cleared; onStop
            // still unbinds, as bindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding. Once connected, it selects and preloads the named cache
     * files before any cache action uses the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Radio75974_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The store reference is dropped with the connection, so it must be obtained again
            // after a reconnect.
            trackStore = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, which makes it flash while
     * playback is paused. stopBlinking forces it back to visible, so the time is not left hidden
     * when the blinking ends on an invisible tick.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    
    /**
     * Background pass that reconciles the cache entries for this playlist's tracks with the files
     * on disk, the network state and the service's current track. It returns true when any entry
     * was changed, and onPostExecute then redraws the list. It reads the owner's fields from the
     * background thread, and isCancelled is checked on every item so onStop's cancel ends the loop
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio75974 owner;
        
        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean updated = false;
            boolean shouldCache = false;
            boolean shouldQueue = false;
            
            if (owner.playlist == null || owner.audioCacheService == null) {
                return updated;
            }

            // Both network checks are taken once per run, so a network change during the loop only
            // takes effect on the next run.
            shouldCache = NetworkState.isWifiAvailable();
            shouldQueue = NetworkState.isDownloadAllowed();
            if (owner.audioService != null) {
                AudioItem currentTrack = null;
                boolean playlistMatches = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                // When the service plays another playlist, an empty item is compared against
                // instead of the service's current item, which keeps every row of this playlist
                // from being treated as the current track.
                if (!playlistMatches) {
                    currentTrack = AudioItem.empty();
                } else {
                    currentTrack = owner.audioService.getCurrentItem();
                }
                
                int size = owner.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    
                    String uri = item.uri;
                    boolean currentItem = item.isSameAs(currentTrack);
                    // Untracked URIs skip the cache checks but still reach the current-track
                    // status update further down.
                    if (owner.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                        // For a flagged entry, the flag is cleared once Wi-Fi is unavailable or
                        // its file is missing. An unflagged DOWNLOADED entry is flagged when both
                        // hold and otherwise reset to NONE. Either branch for DOWNLOADED counts as
                        // a change.
                        if (cacheItem.pinned) {
                            if (!(shouldCache && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                owner.audioCacheService.setItemFlag(uri, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (shouldCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                owner.audioCacheService.setItemFlag(uri, true);
                            } else {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries start downloading only when downloads are allowed and the
                        // track is downloadable and not live. A PLAYING or STREAMING mark on a
                        // track that is not the service's current one is turned into STOPPED,
                        // which removes stale play markers left from earlier playback.
                        if (shouldQueue && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                owner.audioCacheService.downloadFile(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && 
                                (!playlistMatches || !currentItem)) {
                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }
                    
                    // The service's current track then receives its live status: STREAMING or
                    // PLAYING while playing, PAUSED while paused. A stopped service leaves
                    // whatever status the checks above set.
                    if (playlistMatches && currentItem) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Without a service only file availability is reconciled, using the same rules as
                // above. Untracked entries and entries in other states are skipped and do not
                // count as a change.
                int size = owner.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    
                    String url = item.uri;
                    if (!owner.audioCacheService.isTracked(url)) {
                        continue;
                    }
                    
                    CacheItem cacheItem = owner.audioCacheService.getItem(url);
                    if (cacheItem.pinned) {
                        if (shouldCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                            continue;
                        }
                        owner.audioCacheService.setItemFlag(url, false);
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (shouldCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                            owner.audioCacheService.setItemFlag(url, true);
                        } else {
                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                    } else {
                        continue;
                    }
                    
                    updated = true;
                }
            }
            return updated;
        }
        
        @Override
        protected final void onCancelled() {
            // nothing here yet
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled run or a run that changed nothing skips the full
            // list redraw.
            if (!isCancelled() && (Boolean)result) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } 
            return;
        }
    }
    
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for the given track.
     * 
     * @param item
     * @return String
     */
    private String buildListeningToText(AudioItem item) {
        // Example: title Song, artist A, no year, comment C and a remote URI u give the
        // listening_to format with "Song (A, C) u". An item without a title contributes just its
        // URI, and a null item contributes an empty detail, so the result is the format string
        // filled with nothing.
        String detailText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String year = item.year;
                String comment = item.comments;
                
                boolean appendedArtist = artist != null && artist.length() > 0;
                boolean appendedYear = year != null && year.length() > 0;
                boolean appendedComment = comment != null && comment.length() > 0;
                
                String trackDetail = title;
                
                // Parentheses are added only when at least one detail exists, and the details are
                // joined with ", " in the fixed order artist, year, comment, skipping any that are
                // empty.
                if (appendedArtist || appendedYear || appendedComment) {
                    trackDetail += " (";
                    if (appendedArtist) {
                        trackDetail += artist;
                        if (appendedYear) {
                            trackDetail += ", " + year;
                            if (appendedComment) {
                                trackDetail += ", " + comment;
                            }
                        } else if (appendedComment) {
                            trackDetail += ", " + comment;
                        }
                    } else if (appendedYear) {
                        trackDetail += year;
                        if (appendedComment) {
                            trackDetail += ", " + comment;
                        }
                    } else if (appendedComment) {
                        trackDetail += comment;
                    }
                    
                    trackDetail += ")";
                }
                detailText += trackDetail;
                // Remote tracks get their URI appended after a space; local tracks contribute only
                // the text.
                if (item.isRemote()) {
                    if (detailText.length() > 0) {
                        detailText += " ";
                    }
                    detailText += item.uri;
                }
                
            } else if (title == null || title.length() == 0) {
                String audioUrl = item.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    detailText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, detailText);
    }

    /**
     * Sets the ringtone once the storage permission is granted, asking for it first if needed.
     *
     * @param permissionType
     * @param track
     */
    private void setRingtoneWithPermission(int permissionType, int track) {
        // The request is stored first so the permission callbacks can finish it later. With
        // WRITE_EXTERNAL_STORAGE granted, the sound is set at once and the pending request is
        // cleared. Otherwise the permission is requested, after an explanation dialog when Android
        // says a rationale is due; the request code is the permission type, which
        // onRequestPermissionsResult maps back to a RingtoneManager type.
        boolean hasPermission = false;

        this.pendingPermissionType = permissionType;
        this.pendingPermissionTrack = track;

        hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            // With a rationale due, the request waits for the user's answer: OK asks for the
            // permission with the stored type, while Cancel or dismissing drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio75974.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
                return;
            }
            // No rationale due: the system prompt is shown directly and the stored request stays
            // pending until the result arrives.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
        } else {
            // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
            // type sets nothing but still clears the pending request.
            switch (permissionType) {
                case 1:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Starts the refresh animation for the action bar refresh item. Starts
     * animation if it's ready, otherwise sets startProgressWhenActionReady to
     * true.
     */
    private void startRefreshAnimation() {
        // When the menu item exists, its action view is expanded now and the pending flag is
        // cleared; otherwise the flag stays true so onCreateOptionsMenu can start the animation
        // later.
        boolean newStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            newStart = false;
        }
        startProgressWhenActionReady = newStart;
        return;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge in
     * milliseconds as the MAX_AGE_MILLISECS extra. onCreate passes 0 when track info was showing
     * or pending and otherwise 1000 * 60 * 60 * 24 = 86,400,000; onRestart passes the same one-day
     * value. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent msgIntent = new Intent("com.evronor.manele2015.Radio75974.PlaylistManager.action.LOAD", null, this, Radio75974_PlaylistManager.class);
        
        msgIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75974_playlist.json");
        msgIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(msgIntent);
        
        return;
    }

    /**
     * Fills in and shows the track info dialog.
     *
     * @param item
     * @param info
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Called from loader callbacks. The task and pending item are cleared first, so a
        // recreation after this point does not restart the fetch; all dialog work is posted to
        // uiHandler so it runs on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request creates it anew.
                    removeDialog(3);

                    String statusString = "";
                    // The status block is built only when real stream info arrived;
                    // StreamInfo.empty() is compared by identity, so loaders that report a failure
                    // with it show just the track title.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // When the stream reports its own title, it appears two line breaks below
                        // the track title; with an empty stream title only the track title is
                        // shown.
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + newLine + newLine + info.getStreamTitle() : item.title;

                        statusString = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        statusString += newLine;
                        // Each status line is a formatted resource string joined with the platform
                        // line separator, giving five lines: status, listeners, peak, maximum and
                        // bitrate.
                        statusString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        statusString += newLine;
                        statusString += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusString += newLine;
                        statusString += getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusString += newLine;
                        statusString += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusString;
                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those sections for info shown through showTrackInfo.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), since onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to this playlist and to the service's playlist, which may be the
     * same object, then stores it under PLAYLIST_MODE so getPlaylistMode and later playlist builds
     * pick it up. A null or empty modeText shows no toast, which is how the options menu calls it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String modeText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : (Playlist)null);
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * Same pattern for repeat, going through the service's setter. REPEAT_MODE is stored, but
     * playlists built, loaded or expanded in this class are given RepeatMode.OFF regardless of the
     * stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * Utility method to show a confirmation dialog.
     *
     * @param question
     * @param clickListener
     * @param cancelListener
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to the same clickListener, which tells them apart through its which
        // argument; dismissing with back or an outside touch goes to cancelListener instead.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = alert.create();
        dialog.show();

        return;
    }

    /**
     * pause true asks for the pause button, and it is shown only when the service also holds this
     * playlist. Example: pause is true but the service plays another playlist, so play stays
     * visible and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean pause) {
        boolean playing = pause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
        return;
    }

    /**
     * False for null and for the stream that last failed, which makes the info dialog skip the
     * network query for that stream.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks the user to allow writing system settings.
     *
     * @param permissionType
     * @param track
     */
    private void requestWriteSettingsPermission(int permissionType, int track) {
        // Needed before setting system sounds from Android 6.0 on, see canWriteSettings. The
        // positive button opens the system write-settings screen for this package with request
        // code 50, and onActivityResult resumes the stored request if access was granted; Cancel
        // or dismissing drops it.
        this.pendingPermissionType = permissionType;
        this.pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evronor.manele2015"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * An empty or null text shows nothing; the Toast is created once and reused afterwards.
     */
    private void showToast(String action) {
        if (action != null && action.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(action);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts playback of that row through
        // playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        return;
    }

    /**
     * Fills the context menu for a playlist row.
     *
     * @param menu
     * @param position
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as its group id and the row position as its item id, and
        // onContextItemSelected decodes them in that order. An invalid position gives an empty
        // menu, and the ringtone entry also needs a phone radio, checked through hasTelephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
        return;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75974_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = toolbarHelper.isParentReachable(this, "material");
        
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Process the result from the system permission setting screen.
     *
     * @param reqCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is allowed now, a complete stored request
        // continues into the storage permission step; otherwise the request is dropped. Every code
        // is still passed to super.
        switch (reqCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(reqCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    /**
     * Click handlers for buttons
     *
     * @param control
     */
    @Override
    public void onClick(View control) {
        // Button clicks come here by view id; every branch except play needs either a bound
        // service or a playlist, and checks for it.
        if (control != null) {
            int id = control.getId();
            
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 when there is no playlist. Unlike playTrack, it does not bind when the service
            // is missing; without a service the click does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
                    intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are sent to the service.
                // Otherwise only the local index moves and the list redraws, so the next play
                // starts from the new row.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, judged from
                // getPlaylistMode, so a saved preference decides the current state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A
                // missing playlist or mode counts as OFF, and the new mode is still stored and
                // sent to the service.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a selected context menu item.
     *
     * @param item
     * @return boolean
     */    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the action in the group id and the playlist position in the
        // item id. Groups 1 to 4 and 6 match onCreateItemContextMenu. An item id of -1 goes straight to
        // super.
        Intent intent = null;
        int id = item.getItemId();
        
        if (id != -1) {
            id = item.getGroupId();

            switch (id) {
                // Group 6 keeps the item in pendingTrackInfoItem and shows progress dialog 3;
                // onPrepareDialog then starts the loader that matches the item type.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(item.getItemId());
                        if (current != null) {
                            pendingTrackInfoItem = current;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 pick ringtone, notification or alarm. The write-settings check
                // comes first, and the storage permission check follows inside
                // setRingtoneWithPermission; the flag check repeats the menu's gating.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(1, item.getItemId());
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(2, item.getItemId());
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(3, item.getItemId());
                        }
                    }
                    break;
                case 4:
                    // Sharing sends plain text through ACTION_SEND; the app-name fallback applies
                    // only when the formatted text is empty, and nothing is sent when the row has
                    // no item.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(item.getItemId());
                            if (current != null) {
                                String listeningTo = buildListeningToText(current);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppNameProvider.getAppName(this, defaultStyle));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 14 and 15 play the chosen row.
                case 14:
                case 15:
                {
                    playTrack(item.getItemId());
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        boolean playingThis = playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(item.getItemId());
                        
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        boolean playingThis = playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(item.getItemId());
                        
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // reset the saved position
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        boolean playingThis = playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(item.getItemId());
                        boolean updated = false;
                        
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            
                        }
                    }
                    break;
                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(item.getItemId());
                        
                        if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evronor.manele2015.extra.FROM_URI", current.uri);
                                intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(current.uri);
                            }
                            
                        }
                    }
                    break;
                case 19:
                    // delete
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(item.getItemId());
                        
                        if (current != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evronor.manele2015.extra.FROM_URI", current.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFile(current.uri);
                            }
                            
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem current = playlist.getItem(item.getItemId());  
                        if (current != null) {
                            audioCacheService.cancelDownload(current.uri);
                        }
                    }
                    break;
                case 11:
                    // download and play when done
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(item.getItemId());
                        
                        if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                            PendingIntent autoPlayIntent, playlistLoadIntent; 
                            int autoPlayRequestCode = IdGenerator.next();
                            
                            Playlist currentPlaylist = playlist;
                            String title = current.title;
                            Intent innerIntent = null;
                            innerIntent = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this, AudioService.class);
                            innerIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", item.getItemId());
                            innerIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                            
                            if (currentPlaylist != null) {
                                innerIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            innerIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX", Radio75974_PlaylistManager.getActionPrefix());
                            
                            if (title != null && !title.isEmpty()) {
                                innerIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                            }
                            Intent innerIntent2;
                            innerIntent2 = Radio75974_PlaylistManager.createLoadIntent(this, "Radio75974_playlist.json");
                            playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), innerIntent2, 0);
                            innerIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            autoPlayIntent =  PendingIntent.getService(this, autoPlayRequestCode, innerIntent, 0);
                            if (autoPlayIntent != null) { 
                                if (audioCacheService != null) {
                                    audioCacheService.download(current.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evronor.manele2015.extra.FROM_URI", current.uri);
                                    intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the item as consumed, even when its guard skipped
            // the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores dialog and refresh state, and then either starts
        // a playlist load or builds the playlist in place; binding and receivers wait for onStart.
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio75974_activity_title);
        
        // inflate music controls
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the radio control layout; -1, which is View.NO_ID, leaves the
        // inflated root with the id from its own layout. If inflation gives nothing, the stub is
        // hidden.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(-1);
            View radioControlLayout = musicControlStub.inflate();
            if (radioControlLayout == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        
        // set up button handling
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // set up recycler view
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip measuring itself again whenever the adapter contents
        // change.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        
        // get default theme
        if (defaultStyle == -1) {
            defaultStyle = AppNameProvider.getAppNameId(this);
        }
        
        boolean restored = false;
        // Restores dialog and status state. A parcelled pendingTrackInfoItem marks the state as
        // restored, which later forces a playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent newIntent = getIntent();
        boolean fromNotification = false;
        if (newIntent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start; after recreation it is
            // ignored, so the track is not started a second time.
            autoPlayTrack = savedInstanceState == null ? newIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = newIntent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        
        // If the manager is idle, either a load starts (expandable track arrays) or the playlist
        // is built in place from the resource arrays. If a load or expand is already running, only
        // the flags are set, and the result arrives through PlaylistManagerReceiver once onStart
        // has registered it.
        if (!Radio75974_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75974_track_types, R.array.Radio75974_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                
                // A zero maximum age when info was showing or pending; otherwise one day, 1000 *
                // 60 * 60 * 24 = 86,400,000 ms.
                long maxAge = showingTrackInfo || restored ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously with the stored shuffle mode
                // and repeat OFF, then handed to the adapter, which may start autoplay if the
                // service is already bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String subdir = "Radio75974/radio_playlist_3";
                expander.name = subdir;
                expander = expander.addTracks(this, R.array.Radio75974_track_files, R.array.Radio75974_track_titles, R.array.Radio75974_track_descriptions, R.array.Radio75974_track_types);
                
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                
                Playlist.ShuffleMode currentplaylistMode = getPlaylistMode();
                
                expander.shuffleMode = currentplaylistMode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                
                String className = getClass().getName();
                expander.ownerClassName = className;
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75974_track_types, R.array.Radio75974_track_files);
                // On a fresh start during a running load the flags come from the resource arrays;
                // after recreation the restored values are kept.
                needsRefresh = playlistExpandable;
            }
            // A running expand restarts the refresh animation, deferred until the menu exists.
            if (Radio75974_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();  
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the controls take the text color of the toolbar theme until a swatch color
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case 2:
                // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                // Closing the sheet either way clears showingTrackInfo, so a
                                // recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = alert.create();
                break;
            case 3:
                // progress dialog for track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and drops
                // pendingTrackInfoItem, so no info sheet follows.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    /**
     * Standard dispatch method for onCreateOptionsMenu
     *
     * @param menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu entirely.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }        
        // The refresh item is kept only for expandable playlists; holding its reference here lets
        // a refresh requested before the menu existed start its animation now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // A delayed ad load reuses the same content layout as the one in onCreate.
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Standard dispatch method for onDestroy
     */
    @Override
    public void onDestroy() {
        // The info loader is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        // The service reference is dropped only here; a disconnect leaves it in place.
        audioService = null;
        
        super.onDestroy();
    }

    /**
     * menu handlers
     *
     * @param item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean shouldHandle = false;

        switch (id) {
            case R.id.share: {
                String listeningTo = "";
                // Share prefers the service's now-playing text, ignoring the no_track text, and
                // appends the URI of a remote current item. Without a service track it uses the
                // playlist's current item, and finally the app name when nothing else gave text.
                if (audioService != null && audioService.hasTrack()) {
                    String sharedTitle = audioService.getNowPlayingText();
                    if (sharedTitle != null && (sharedTitle.length() > 0) && !sharedTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, sharedTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningToText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppNameProvider.getAppName(this, defaultStyle));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                shouldHandle = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                shouldHandle = true;
                break;
            // The scroll position is saved before the playlist is expanded again, so the list can
            // return to it once the new playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                shouldHandle = true;
                break;
            case R.id.goto_current_track:
                shouldHandle = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle entries leave shouldHandle false, so super still receives the item after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; without one
                // they change nothing and go on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    shouldHandle = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    shouldHandle = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    shouldHandle = true;
                }
                break;
        }

        return shouldHandle || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position and current track are saved on every pause, so restoreScrollPosition
        // can reopen the list where it was.
        super.onPause();
        saveListState();
        configRetained = false;
        
    }

    /**
     * Fills in the track info dialog, or starts loading the track info for
     * the progress dialog.
     *
     * @param id
     * @param dialog
     */    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2: {
                // Each section, namely artist, album, year, stream status and description, shows
                // its heading, rule and text only when its value is non-empty and hides all three
                // otherwise. The cached dialog may still hold views from an earlier track, so
                // every section is set each time.
                if (showingTrackInfo && trackInfoView != null) {
                    // set title
                    TextView textViewTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textViewTitle != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        String title  = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textViewTitle.setText(title);
                    }

                    // set artist
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textViewArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewArtist != null) {
                            textViewArtist.setText(trackInfoArtist);
                            textViewArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textViewArtist != null) {
                            textViewArtist.setVisibility(View.GONE);
                        }
                    }

                    // set album
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView textViewAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewAlbum != null) {
                            textViewAlbum.setText(trackInfoAlbum);
                            textViewAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textViewAlbum != null) {
                            textViewAlbum.setVisibility(View.GONE);
                        }
                    }

                    // set year
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView textViewYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewYear != null) {
                            textViewYear.setText(trackInfoYear);
                            textViewYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textViewYear != null) {
                            textViewYear.setVisibility(View.GONE);
                        }
                    }

                    // set Shoutcast info
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textViewShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewShoutcast != null) {
                            textViewShoutcast.setText(trackInfoShoutcast);
                            textViewShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textViewShoutcast != null) {
                            textViewShoutcast.setVisibility(View.GONE);
                        }
                    }

                    // set description
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView textViewDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewDescription != null) {
                            textViewDescription.setText(trackInfoDescription);
                            textViewDescription.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the pending layout of the
                            // dialog, when the description has its full height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textViewDescription != null) {
                            textViewDescription.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Starts the loader that fills the info sheet; each path ends in showTrackInfo, which
            // removes this progress dialog and shows the sheet.
            case 3: {
                final AudioItem current = pendingTrackInfoItem;
                
                if (current != null) {
                    // Live streams query stream info unless this URL failed before; a known bad
                    // URL shows the sheet at once with no status.
                    if (current.type.isLiveStream()) {
                        if (isNewUrl(current.uri)) {
                            pendingTrackInfoItem = current;
                            TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(StreamInfo info) {
                                    showTrackInfo(current, info);
                                }

                                @Override
                                public void onError() {
                                    // The failing stream is remembered, so it is not queried again.
                                    lastBadUrl = current.uri;
                                    showTrackInfo(current, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask callbackTask = new StreamInfoTask(callback);
                            String stream = current.uri;
                            trackInfoTask = callbackTask;
                            callbackTask.execute(new String[] { stream });
                        } else {
                            StreamInfo info = StreamInfo.empty();
                            showTrackInfo(current, info);
                        }
                    } else {
                        pendingTrackInfoItem = current;
                        TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo info) {
                                showTrackInfo(current, info);
                            }
                        };
                        // Asset tracks are opened inside the playlist's folder; for example folder
                        // a and URI b.mp3 open a/b.mp3. If the asset cannot be opened, the fetch
                        // is abandoned and the progress dialog removed on the next UI loop.
                        if (current.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            String filename = null;
                            trackInfoTask = assetTask;
                            try  {
                                filename = current.uri;
                                String subFolder = playlist != null ? playlist.folder : null;
                                if (subFolder != null && !"".equals(subFolder)) {
                                    filename = subFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live track is treated as remote and read from its URI.
                            String stream = current.uri;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { stream });
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle permission grant/deny
     *
     * @param reqCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        // Request codes are the permission types given to requestPermissions, and each is turned
        // into a RingtoneManager constant: 1 becomes TYPE_RINGTONE (1), 2 TYPE_NOTIFICATION (2)
        // and 3 TYPE_ALARM (4). A denial or an empty result skips the sound; either way the
        // pending request is cleared below, for every request code.
        switch (reqCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(reqCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back from stopped with an expandable playlist, the manager's stored status
        // decides the next step: EXPANDED starts a new expand, SAVED reloads the file with a
        // one-day maximum age of 86,400,000 ms, and any other status leaves the playlist as it is.
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio75974_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        return;
    }

    /**
     * Any cached non configuration data will be retrievable from the
     * getLastNonConfigurationInstance() method during the subsequent call to
     * the onCreate(android.os.Bundle) method.
     *
     * @return Object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set here and cleared again in onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * called when the activity is about to be killed to save its state.
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate exactly, or the value comes back as its default.
        super.onSaveInstanceState(outState);
        
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live sheet only while it shows; otherwise it is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        
        return;
    }

    /**
     * Binds the audio service, registers the receivers and updates the player controls.
     */    
    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference each time the screen becomes visible.
        streamMode = PodcastPreferences.getPlayerType(this);

        // bind the audio playback service
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding, so repeated starts do not bind again while the
            // connection is pending; BIND_AUTO_CREATE creates the service if it is not running.
            bindRequested = true;
            Intent service = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register intent receiver for playback updates
        if (audioServiceReceiver == null) {
            // Receivers are registered with the app-local broadcast manager, so they only hear
            // broadcasts sent through LocalBroadcastManager in this process.
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register intent receiver to set ringtone, notification or alarm
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // register intent receiver for playlist loading/saving
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // start progress updates
        updatePlaybackUi();

        // The updatePlaybackUi call above changes nothing until the service holds this playlist;
        // onServiceConnected calls it again once the binding arrives.
        return;
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager reports a save or expand already in
        // progress.
        if (playlistExpandable && !Radio75974_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // Cancelling the sync task makes its loop stop at the next item check and skips its list
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // unbind from audio playback service
        if (serviceBound || bindRequested) {
            // Unbinds whenever a bind was requested, even if onServiceConnected never ran; both
            // flags reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister intent receiver for playback updates
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister intent receiver to set ringtone, notification or alarm
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister intent receiver for playlist loading/saving
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear view references
        trackTitleView = null;
        // progressUpdater may be queued on either view, depending on whether the seek bar existed
        // when it posted, so it is removed from both to end the one-second loop.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // stop refresh animation
        stopRefreshAnimation();
        stopBlinking();

        return;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // primaryColor -1 means there is no swatch; then only the control tint is refreshed from
        // textColor.
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout activityFooter = (LinearLayout)findViewById(R.id.music_controls);
            if (activityFooter != null) {
                activityFooter.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Called as part of the activity lifecycle when an activity is about to go
     * into the background as the result of user choice.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // updates the seek bar and current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service is playing, so the loop ends after a
        // pause or stop and updatePlaybackUi or a Playing broadcast starts it again. A position of
        // -1 shows 0:00, and the seek bar receives the position value unchanged, including -1.
        public void run() {
            if (audioService == null) {
                return;
            }
            
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            return;
        }
    };

    /**
     * Receives notifications for set ringtone, notification and alarm sounds.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The method called when we receive a broadcast from the service.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evronor.manele2015.SetRingtoneService.ERROR".equals(action);
            }
            return;
        }
    }

    /**
     * Receives notifications for playlist loading/saving
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager results; load and expand outcomes replace the shown
            // playlist, while save results and most errors change nothing.
            String action = intent.getAction();

            if ("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // yet or holds one that isSameAs the current one.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || 
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; 
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Radio75974_PlaylistManager.getCurrentPlaylist();
                
                if (currentPlaylist != null) {
                    // A loaded playlist gets repeat OFF and the stored shuffle mode, is synced to
                    // the service, shown in the list and saved back through the manager.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After a load the controls and the paused blinking are refreshed, just as
                    // after a service connection.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, which also saves
                // the result.
                expandPlaylist();
            } else if ("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || 
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; 
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Radio75974_PlaylistManager.getCurrentPlaylist();
                
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops after an expand even when the manager had no current
                // playlist.
                stopRefreshAnimation();
            } else if ("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do at this point...
            } else if ("com.evronor.manele2015.Radio75974.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            return;
        }
    }

    /**
     * Receives notifications for playback changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The method called when we receive a broadcast from the service.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors the service's playback state in the controls; the order of calls in each
            // state case matters for the buttons and blinking.
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored, including errors and now-playing
            // text.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant. Enum.valueOf throws
                // NullPointerException for a missing name and IllegalArgumentException for an
                // unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and resets the progress at once, before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and flashes the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which restarts the one-second
                        // progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears a real title but keeps the no_track text showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every row is redrawn after each state change, so row state follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Without a seek bar only the time text follows the position broadcast.
                    int seekPos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title currently shows no_track, in which case the new text replaces
                // it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do (yet)
            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                
                // Errors replace the title; a missing message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
            return;
        }
    }
    private int lastRotation = -1;
    /**
     * Row to play once both playlist and service are ready; -1 means none. It comes from the
     * launch intent's AutoPlayTrack extra on a fresh start only.
     */
    private int autoPlayTrack = -1;

    /**
     * Colors the player controls to match the toolbar theme.
     */
    private void applyToolbarTheme(final int tintColor) {
        // tintColor -1 takes the text color from the toolbar theme, keeping the current one when
        // the theme lacks the attribute; any other value is used as given. The accent is derived
        // from the theme and text color, and play, pause, stop, title and time are tinted with
        // textColor.
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = tintColor;
        }
        accentColor = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the given track as ringtone, notification or alarm sound.
     *
     * @param position
     * @param type
     */
    private void setRingtoneFromTrack(int position, int type) {
        // type is a RingtoneManager constant. The checks run in order: external storage mounted,
        // playlist present, valid position, not a live stream, and for TYPE_RINGTONE a phone
        // radio. When all pass, the item, the playlist folder and the type go to
        // SetRingtoneService.
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(Radio75974.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the current playback time.
     *
     * @param text
     */
    private void setCurrentTimeText(String text) {
        // The time view is looked up on first use and cached, so it keeps working after the views
        // are cleared in onStop.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Directly starts playing a song, binding the service if needed.
     *
     * @param position
     */
    private void playTrack(int position) {
        // The playlist index is set first, so the row becomes current even without a service. The
        // track is taken from the adapter at the same position, so the adapter must hold this
        // playlist. With a service, the play intent goes out through startService and is reused to
        // bind when not bound; otherwise the controls refresh immediately.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();        
        AudioItem track = (adapter != null ? (AudioItem)adapter.getItem(position) : (AudioItem)null);
        
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
            
            startService(intent);
            
            // Clearing the cached title view makes updatePlaybackUi set the new now-playing text.
            trackTitleView = null;
            
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
        return;
    }

    /**
     * Shows the given status text as the track title.
     *
     * @param title
     */
    private void setTrackTitle(String title) {
        // Stores the text first, so it is saved with instance state even when the title view is
        // missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
        
        return;
    }

    /**
     * Returns the appropriate string to match the specified type code
     * @param type
     * @return String type name for Toast message
     */
    private String getRingtoneTypeName(final int type) {
        // Throws for any type other than the three RingtoneManager constants; every caller in this
        // class passes one of those values.
        int typeCode = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeCode = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeCode = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeCode = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeCode);
    }

    private static String getAnalyticsEventName() {
        // Always yields "radio_event": "Radio" in lower case plus "_event".
        String analyticsEventName = "Radio";

        analyticsEventName = analyticsEventName.toLowerCase() + "_event";

        return analyticsEventName;
    }

    /**
     * Asks the playlist manager to expand and save the playlist.
     */
    private void expandPlaylist() {
        // Registers a playlist built without tracks, carrying name, source, modes and owner class,
        // as the manager's current playlist, then asks the manager service to fill it from the
        // four resource arrays and save it as JSON. The result arrives as PLAYLIST_EXPANDED, or as
        // ERROR with ERROR_EXPANDING; both stop the refresh animation.
        Playlist.PlaylistExpander expander;
        Intent intent;

        intent = new Intent("com.evronor.manele2015.Radio75974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75974_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        String subdir = "Radio75974/radio_playlist_3";
        expander.name = subdir;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        
        Playlist.ShuffleMode currentplaylistMode = getPlaylistMode();
        
        expander.shuffleMode = currentplaylistMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio75974_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75974_track_files);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75974_track_titles);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75974_track_descriptions);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75974_track_types);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75974_playlist.json");
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshAnimation();
        
        return;
    }

    /**
     * Hands the playlist to the list adapter and starts any pending playback.
     */
    private void refreshPlaylistAdapter() {
        // Creates the adapter once and afterwards only swaps its playlist, then restores the saved
        // scroll. With a service present, pending autoplay is consumed: autoPlayTrack first, then
        // autoPlayOnStart, each played only when the service is stopped or paused on another
        // playlist.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75974);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = false;
                Playlist svcPlaylist = audioService.getPlaylist();
                playingThisPlaylist = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when playback was skipped, so a service already
                // playing this playlist keeps its track.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playingThisPlaylist = false;
                Playlist svcPlaylist = audioService.getPlaylist();
                playingThisPlaylist = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            // autoPlayOnStart is cleared whenever a service is present, whether or not a track was
            // started.
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Preferences file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE.
        return getSharedPreferences("com.evronor.manele2015.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The stored preference wins, then this playlist, then the service, then SEQUENTIAL. A
        // stored name that is not a ShuffleMode constant makes valueOf throw.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode newplaylistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (newplaylistMode == null) {
            if (playlist != null) {
                newplaylistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newplaylistMode = audioService.getShuffleMode();
            } else {
                newplaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newplaylistMode;
    }

    private void restoreScrollPosition()
    {
        // getPreferences uses this activity's own preference file, separate from getPrefs; a
        // missing entry scrolls to row 0.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
 
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
        return;
    }

    private void saveListState()
    {
        if (playlistLayoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible (-1), together
            // with the playlist's playback state and current index.
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex != -1 ? listIndex : 0);
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
        return;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service exists and its playlist isSameAs this one; the service does not
        // have to be playing.
        boolean playing = audioService != null &&
        playlist != null && playlist.isSameAs(audioService.getPlaylist());
        
        return playing;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings permission to grant, so the check always
        // passes.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // Telephony is assumed when the service is unavailable; only PHONE_TYPE_NONE counts as
        // having no phone.
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return mounted;
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps onCreateOptionsMenu from starting the animation again after it
        // was stopped.
        startProgressWhenActionReady = false;
        return;
    }

    /**
     * Updates the seek bar and buttons for the playback service.
     */
    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. It sets the title only if the title view
        // is not cached yet, shows the position or 0:00, starts the one-second loop while playing
        // and sets the buttons to match.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                String positionText;
                
                if (seekPos != -1) {
                    positionText = TimeFormatter.format(seekPos);
                } else {
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
        return;
    }

    /**
     * Hands the given playlist to the audio service, keeping the track that is
     * currently playing selected.
     *
     * @param newPlaylist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping its current track selected.
        // If the service playlist matches the given one, it only receives the service's state.
        // Otherwise it must be isSameAs the given one or nothing happens; then the index is taken
        // over, recomputed from the service's current item when the service index is unset or
        // points elsewhere. Example: the current item moved from row 3 to row 5, so indexOf
        // returns 5.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // When the item object is not found, its URI is used to locate the
                                // same track in the new playlist.
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so rows show the right
                // state before the next broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        // Stops only when the time view exists, since the view also has to be made visible again.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Saves the current playlist for later loading.
     */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is passed through the
        // manager's current-playlist slot, which is set before the service is started.
        Intent msgIntent;

        msgIntent = new Intent("com.evronor.manele2015.Radio75974.PlaylistManager.action.SAVE", null, this, Radio75974_PlaylistManager.class);
        msgIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75974_playlist.json");
        Radio75974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);

        return;
    }
}
