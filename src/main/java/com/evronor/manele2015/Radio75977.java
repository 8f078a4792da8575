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
import com.evronor.manele2015.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles its own button clicks, row clicks and row context menus; refreshAdapter
 * passes this instance three times to PlaylistAdapter so the adapter reports back here.
 */
public class Radio75977 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean reportingEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only caller here.
     */
    private static ActivityHelper featureChecker = new ActivityHelper();

    protected RecyclerView recyclerView;

    private CacheBinding cacheConnectionHelper;
    /**
     * Set true by the cache service connection callback and false when that connection is lost.
     */
    private boolean cacheBound;
    /**
     * Last non-default swatch colour received in onToolbarSwatchReady, used as the background of
     * the music controls bar.
     */
    private int toolbarSwatchColor;

    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * memory. It decides whether onCreate loads a saved list, whether onStop saves the list and
     * whether onRestart reloads it, and it survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu runs with refreshNeeded set, so showRefreshMenu cannot always
     * expand the refresh item at the moment it is called.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh action view should be expanded once the menu exists;
     * onCreateOptionsMenu checks it after locating the refresh item, and it is saved as
     * StartProgressWhenActionReady across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu; it is removed from the menu when
     * this is false.
     */
    private boolean refreshNeeded;

    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and row index held while a permission
     * dialog, the system write-settings screen or a runtime permission request is open. -1 means
     * nothing is pending, and every exit path of that flow sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * True from the moment bindService is called until onStop unbinds, so onStart and playTrackAt
     * do not start a second bind while a connection is still pending.
     */
    private boolean serviceBinding = false;
    private Playlist playlist;
    private Toast toast = null;
    private int toolbarIconColor = 0xdfffffff;
    private int adjustedIconColor = 0xdfffffff;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameProvider.getAppNameId and it is
     * handed back to AppNameProvider.getAppName to build the fallback share text.
     */
    int accentColor = -1;

    /**
     * Set by audioServiceConnected and cleared on disconnect or in onStop; playTrackAt binds when
     * this is false.
     */
    private boolean serviceBound = false;
    /**
     * Each of these flags controls both whether its entry is added to a row's context menu and
     * whether a selection of that entry is acted on in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the share item is forced into the action bar or removed from the options
     * menu.
     */
    private boolean shareMenuShown = true;
    /**
     * True only for a fresh creation that did not come from a notification. It asks for track 0 to
     * be started once both the playlist and the service are ready, and is cleared by whichever of
     * audioServiceConnected or refreshAdapter acts on it first.
     */
    private boolean autoPlayPending;
    /**
     * Phase of the time-label blink; progressBlinker applies it and then flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation captured during onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Set when the framework asks for a non-configuration instance, which happens on a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh creation; -1
     * means no track was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * The three receivers below are registered in onStart and set back to null in onStop, so each
     * onStart registers exactly one fresh instance of each.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    /**
     * The binder returned by AudioService must be a ServiceBinder whose serviceRef holds the
     * service, otherwise the cast here fails; the service reference is taken before
     * audioServiceConnected runs so that method can use it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceDisconnected();
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Same pattern as playerConnection, but for the audio cache service; connection and loss
     * update cacheBound through the two helpers below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheServiceDisconnected();
        }
    };

    /**
     * Runs once the audio service is bound. It marks the binding done, refreshes the controls,
     * restarts the paused blink, reconciles the activity's playlist with the service's, and
     * finally honours any auto-play request from the launch intent.
     */
    private void audioServiceConnected() {

        // Set first so that playTrackAt, called further down, sees the service as bound and does
        // not bind a second time.
        serviceBound = true;

        // Update UI components
        isProgressTimeShown();
        updatePlayerUi();

        if (audioService != null) {
            boolean serviceIsPlaying = isCurrentPlaylistPlaying();
            if (serviceIsPlaying) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    // A service already paused on this list gets the blinking time label straight
                    // away, matching what the Paused broadcast would have done.
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
        }

        if (playlist != null && audioService != null) {
            Playlist newList = audioService.getPlaylist();

            // When the service already holds a non-empty list that isSameAs ours, the activity
            // adopts the service's object so the current index and play order match what is really
            // playing; the adapter is pointed at that object too. A different non-empty service
            // list is left untouched, and the activity keeps its own.
            if (newList != null && newList.size() != 0) {
                if (playlist.isSameAs(newList)) {
                    playlist = newList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newList);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(isCacheEnabled());
            }
            isCacheEnabled();

            // A track requested by the launch intent is started here whatever the service is
            // doing, and both auto-play requests are then consumed so refreshAdapter does not
            // repeat them.
            if (autoPlayTrack >= 0) {
                // Activity was launched with a track to auto-play
                playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                // Fresh activity creation requesting "auto-play"
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND on another list).
                // Example: service stopped on any list plays track 0; paused on this same list
                // does nothing; paused on a different list plays track 0; playing does nothing.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void audioServiceDisconnected() {
        serviceBound = false;
    }

    /**
     * Called when the cache service connects: the shared cache file is selected first and then the
     * activity's own preload file is loaded into it, in that order.
     */
    private void audioCacheServiceConnected() {

        cacheBound = true;

        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.preload("Radio75977_cache.dat");
        isCacheEnabled();
    }

    private void audioCacheServiceDisconnected() {
        cacheBound = false;
        cacheConnectionHelper = null;
        isCacheEnabled();
    }

    /**
     * Blinks the current-time label while playback is paused. Each tick applies blinkVisible and
     * then flips it, so with the initial false the first tick hides the label and the next shows
     * it again. It is started on pause and stopped, with the label forced visible, on prepare,
     * play, stop and in onStop.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The views below are looked up lazily with findViewById and cached. trackTitleView and
     * seekBar are dropped in onStop; trackTitleView is also dropped by playTrackAt, and
     * updatePlayerUi only writes the title when that field is null, so dropping it forces a title
     * refresh.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved as
     * StatusText, restored in onCreate and compared with the no_track string before the title is
     * cleared.
     */
    private String statusText;
    /**
     * Created during construction on the main thread, so loader callbacks post their dialog and
     * toast work through it to run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Running cache reconciliation, if any; onStop cancels it and drops the reference.
     */
    private CacheCleanupTask cacheTask;

    /**
     * Uri of the last live stream whose info lookup failed. isTrackInfoChanged returns false for
     * it, so asking for that stream's info again shows an empty info dialog at once instead of
     * querying the stream again; it is carried across recreation.
     */
    volatile String lastBadUrl;

    /**
     * True while the track info dialog should be visible; set when info arrives and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; captured in onSaveInstanceState, restored
     * by a posted scrollTo, and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. Empty or null values hide their section; the title
     * falls back to a no-title string instead.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog is, or should be, up;
     * it is saved as a parcelable so a recreated activity can show the progress dialog again and
     * repeat the lookup.
     */
    AudioItem pendingTrack;
    /**
     * Loader feeding the current progress dialog; cancelled when that dialog is cancelled and in
     * onDestroy, and cleared when a callback arrives.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Reconciles each playlist item's cache entry with the disk and the player on a background
     * thread, returning true if any entry was changed. radio must be set before execute(), because
     * doInBackground reads the activity's playlist and services through it.
     */
    final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
        Radio75977 radio;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Becomes true as soon as any cache entry is changed, so onPostExecute knows whether
            // rows must be redrawn.
            Boolean result = false;

            // Nothing can be reconciled without both a playlist and a bound cache service; the
            // result then stays false.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Note:	The actual playlist object used by the service may be different
                // 			than activity's object if the user has changed the play order
                // 			of an already playing playlist.

                boolean allowCaching = NetworkState.isWifiAvailable();
                // When Wi-Fi is unavailable allowCaching is false, which makes every directory
                // check below false too: pinned items lose their pin and downloaded items are
                // reset to NONE.
                boolean allowAutoDownload = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean isSamePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // currentTrack is only the service's item when the service holds this same
                    // list, so a position-matching item in another list is not treated as the one
                    // playing.
                    AudioItem currentTrack = (isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());

                    int n = radio.playlist.size();
                    // The loop also ends early once the task is cancelled, for instance by onStop.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        // Is the item's state in the cache?
                        if (radio.audioCacheService.isTracked(uri)) {
                            // Yes, get the item from the cache
                            CacheItem cachedItem = radio.audioCacheService.getItem(uri);

                            // Is the item a preloaded item?
                            if (cachedItem.pinned) {
                                // Yes, is it in the proper directory now?
                                boolean isInPreloadDir =
                                        allowCaching && radio.isCachedFileAvailable(cachedItem.fileName);
                                // A pinned item whose file is gone, or whose check failed because
                                // caching is not allowed, is unpinned.
                                if (!isInPreloadDir) {
                                    // No, clear the preload flag
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            } else {
                                // No, if downloaded ...
                                if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Is it in the proper directory now?
                                    boolean isInProperDir =
                                            allowCaching && radio.isCachedFileAvailable(cachedItem.fileName);
                                    // A downloaded item is pinned if its file is present;
                                    // otherwise it is marked as not cached. Either way the entry
                                    // changed.
                                    if (isInProperDir) {
                                        // Yes, set the item's "preloaded" flag
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // No, mark its state as "none"
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }

                            // The state captured before any update above is what decides the next
                            // step.
                            CacheItem.CacheState preloadState = cachedItem.state;
                            // Queued items are only sent for download when downloads are allowed
                            // and the item is a downloadable file rather than a live stream.
                            if (allowAutoDownload && (preloadState == CacheItem.CacheState.QUEUED)) {
                                // Make sure preloadable items are queued
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }

                                // Not current track or not the same list
                            } else if (((preloadState == CacheItem.CacheState.PLAYING) ||
                                    (preloadState == CacheItem.CacheState.STREAMING))
                                    && (!isSamePlaylist || !isCurrentTrack)) {
                                // Make sure the track is stopped
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;

                            }
                        }

                        // Same playlist and track?
                        if (isSamePlaylist && isCurrentTrack) {
                            // Update track states
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                // No update made to cache
                                continue;
                            }

                            result = true;
                        }
                    }
                } else {
                    // Walk the list looking for updates
                    int n = radio.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        // Is the item's state in the cache?
                        if (!radio.audioCacheService.isTracked(uri)) {
                            continue;
                        }

                        // Yes, get the item from the cache
                        CacheItem cachedItem = radio.audioCacheService.getItem(uri);

                        // Is the item a preloaded item?
                        if (cachedItem.pinned) {
                            // Yes, is it in the proper directory now?
                            boolean isInPreloadDir =
                                    allowCaching && radio.isCachedFileAvailable(cachedItem.fileName);
                            // File still present, nothing to change for this pinned item.
                            if (isInPreloadDir) {
                                continue;
                            }

                            // No, clear the preload flag
                            radio.audioCacheService.setItemFlag(uri, false);

                        } else {
                            // No, is it a downloaded item?
                            if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                // Only downloaded items need the directory check in this branch.
                                continue;
                            }

                            // Yes, is it in the proper directory now?
                            boolean isInProperDir =
                                    allowCaching && radio.isCachedFileAvailable(cachedItem.fileName);
                            if (isInProperDir) {
                                // Yes, set the item's "preloaded" flag
                                radio.audioCacheService.setItemFlag(uri, true);
                            } else {
                                // No, mark its state as "none"
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }

                        // Reached only after one of the two cache writes above.
                        result = true;
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. A cancelled task, or one that changed nothing, leaves the
            // list as it is; otherwise every row is redrawn because any of them may have changed
            // state.
            if (!isCancelled() && result) {
                if (radio.recyclerView != null) {

                    RecyclerView.Adapter
                            adapter = radio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }

    /**
     * Updates the seek bar and time label from the service position and reschedules itself every
     * second only while the service reports playing, so pausing or stopping ends the loop on its
     * own. A position of -1 means none is available and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            // The runnable is posted on whichever view exists; onStop removes it from both.
            if (seekBar != null) {
                int timeMs = audioService.getPosition();
                if (timeMs != -1) {
                    seekBar.setProgress(timeMs);
                    setTimeText(formatTime(timeMs));
                } else {
                    seekBar.setProgress(timeMs);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                isProgressTimeShown();
                int timeMs = audioService.getPosition();
                if (timeMs != -1) {
                    setTimeText(formatTime(timeMs));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item. Example: title Song, artist A, album B, year 2001 gives "Song
     * (A, B, 2001)"; title Song with only year 2001 gives "Song (2001)"; a title with no details
     * stays "Song". Remote items get their uri appended after a space; an item without a title
     * uses its uri. The text, even when empty, is always put into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item with title "Song" and uri u this yields "Song u".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, because a runtime permission result arrives later in
     * onRequestPermissionsResult and needs the row index. The request type doubles as the
     * permission request code, so codes 1 to 3 map straight back to ringtone, notification and
     * alarm. With storage permission already granted the ringtone is set at once and the pending
     * state is cleared.
     */
    private void handlePermissionRequest(int requestType, int itemIndex) {
        pendingPermissionType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The system says an explanation is due, so a confirm dialog is shown first; OK starts
            // the real request and Cancel or back clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio75977.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionType);
                                    return;
                                }
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // No explanation is needed, so the request goes straight to the system; the result
            // comes back in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Types outside 1 to 3 do nothing, but the pending state is still cleared below.
        switch (requestType) {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds. onCreate passes 0 when track info was on screen and 86400000 (24 hours)
     * otherwise, and onRestart passes 24 hours. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.evronor.manele2015.Radio75977.PlaylistManager.action.LOAD", null, this,
                Radio75977_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75977_playlist.json");
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends the info lookup: task and pending item are cleared at once, then the progress dialog is
     * swapped for the info dialog on the main thread through the handler, since a loader callback
     * may arrive from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed, not merely dismissed, so the next request builds a
                    // fresh progress dialog; fields are filled before showDialog(2) because
                    // onPrepareDialog reads them.
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * The activity's list and the service's list can be different objects, so the shuffle mode is
     * written to both; it is then persisted under PLAYLIST_MODE, where getPlaylistMode reads it
     * back, and an optional toast confirms the change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's list, persists it under
     * REPEAT_MODE in the same preferences file, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the info dialog fields for a live stream. With stream info, the stream title goes
     * after a blank line below the item title and a status block lists online state, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * always emptied so those sections stay hidden.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by reference, so only that exact object counts as no
        // info.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, so it must check which button was pressed; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when the service is playing and holds this same list; exactly
     * one of play and pause is visible at a time when both views exist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekingSupported() {
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that is not the last failed stream; while lastBadUrl is null every
     * non-null uri counts.
     */
    private boolean isTrackInfoChanged(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    private static String formatTime(int timeMs) {
        return TimeFormatter.format(timeMs);
    }

    /**
     * On systems that need it, the app must be allowed to change system settings before a ringtone
     * can be set. OK opens the system screen for this package with request code 50, and
     * onActivityResult carries the pending request on from there; Cancel or back clears it.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingPermissionType = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.evronor.manele2015"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Brings the newly loaded playlist in line with the one the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!svcPlaylist.matches((Object) playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service "current index" in the new playlist
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is reused only if it still points at the item the
                    // service is playing. Example: the service plays the item at index 4, but in
                    // the reloaded list it sits at 2; indexOf finds 2, and that becomes the
                    // current index.
                    if ((index == -1) ||
                            !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            // indexOf with the item can fail when the reload created new item
                            // objects, so the uri is tried next; -1 is an invalid index and leaves
                            // the current index unchanged.
                            if (index == -1) {
                                // Not found by data item pointer, try by uri
                                index = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Update the playlist state based on the service playlist state
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text shown instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isProgressTimeShown() {
        return true;
    }

    /**
     * -1 asks for the icon colour to come from the toolbar theme; if the theme gives none, the
     * previous toolbarIconColor stays. adjustedIconColor holds the theme's tinted variant, while
     * the play, pause and stop images and the title and time texts are all given toolbarIconColor.
     */
    private void applyToolbarTheme(int iconColor) {
        if (iconColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }
        adjustedIconColor = toolbarIconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            adjustedIconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarIconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarIconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony present when a ringtone is wanted; each failure shows its own toast.
     * On success SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back by local broadcast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index is turned into a null item here, so it ends in the
                // could-not-get-item toast instead of an exception.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up on first use and ignores the call when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingTextShown() {
        return true;
    }

    /**
     * Makes a row current and has the service play it. The index is set on the activity's list
     * before that list is handed to the service, so the service starts at that row. Nothing
     * happens when the adapter has no item there or the service is not set; if the service is not
     * yet bound, binding starts and audioServiceConnected will refresh the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text is kept across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Only the three ringtone types have names; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Produces "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the track resources. An empty playlist with name, source and
     * modes is registered with the manager before the service starts, so the service can fill that
     * object from the four resource arrays and save it to the playlist file afterwards. The
     * refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evronor.manele2015.Radio75977.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75977_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Radio75977/radio_playlist_6";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio75977_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75977_track_files);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75977_track_titles);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75977_track_descriptions);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75977_track_types);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75977_playlist.json");
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter the first time, otherwise points it at the current playlist, then
     * restores the saved scroll position. With both a playlist and a service it also settles any
     * pending auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio75977));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Unlike audioServiceConnected, a requested track is played here only when the service
            // is stopped, or paused on another list. Example: paused on this same list leaves the
            // pause in place and just drops the request.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No request at all, so autoPlayPending is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences shared under a fixed name, so the saved shuffle and repeat modes do not depend
     * on this activity's class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.evronor.manele2015.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved mode, then the activity's list, then the service, then
     * SEQUENTIAL. A saved string that is not an enum name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to row 0
     * if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, returned when no row is fully visible, is stored as
     * 0. The playlist's playback state and current index are written alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this one, whether it is playing, paused
     * or stopped; many callers use it to decide whether a command should go to the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there was no separate grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Without a telephony manager the device is treated as having telephony; only PHONE_TYPE_NONE
     * counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner expands now; without it refreshInProgress records the
     * request so onCreateOptionsMenu can expand it later.
     */
    private void showRefreshMenu() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Acts only when the service holds this same list. The title is written only when the title
     * view is not yet cached, the time comes from the service position, and while playing the
     * progress loop is started one second later.
     */
    private void updatePlayerUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeMs = audioService.getPosition();
                setTimeText(timeMs != -1 ? TimeFormatter.format(timeMs) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Registers the activity's list as the manager's current playlist before the save request, so
     * the service writes that object to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evronor.manele2015.Radio75977.PlaylistManager.action.SAVE", null, this,
                Radio75977_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75977_playlist.json");
        Radio75977_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /* # - - - - - - - - - - - - - - - - - - - - - - - - - - */

    /**
     * From Interface ItemClickListener:
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * From interface PlaylistAdapter.ContextMenuListener:
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuPosition = menuItem.getItemId();
        if (menuPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item = null;
        boolean report = false;

        int menuGroup = menuItem.getGroupId();
        switch (menuGroup) {
            // Groups 1 to 3 first need permission to write system settings and then the storage
            // permission; the chain runs through onActivityResult and onRequestPermissionsResult
            // before setRingtoneFromItem runs.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionRequest(1, menuPosition);

                    } else {
                        requestWriteSettingsPermission(1, menuPosition);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionRequest(2, menuPosition);

                    } else {
                        requestWriteSettingsPermission(2, menuPosition);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionRequest(3, menuPosition);

                    } else {
                        requestWriteSettingsPermission(3, menuPosition);
                    }
                }
                break;

            case 4: {
                if (shareAllowed) {

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Get the item for the specified track index
                    item = playlist.getItem(menuPosition);
                    if (item == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Falls back to the app name when the built text is empty.
                    String text = buildNowPlayingText(item);
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppNameProvider.getAppName(this, accentColor));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(shareIntent);
                }
                break;
            }

            // Setting pendingTrack before showDialog(3) matters: onPrepareDialog starts the info
            // loader for that item.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuPosition);
                    if (trackItem != null) {
                        pendingTrack = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads a file track and plays it when done. Two IdGenerator values give the play
            // and load PendingIntents distinct request codes, so they are not merged with other
            // PendingIntents for the same service. The play intent carries row, player type,
            // playlist id, manager prefix, optional title and a PendingIntent that reloads the
            // saved playlist.
            case 11: {
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(menuPosition);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }

                int requestCode = IdGenerator.next();
                String title = item.title;
                Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", menuPosition);
                playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio75977_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                }
                Intent loadIntent = Radio75977_PlaylistManager.createLoadIntent(this, "Radio75977_playlist.json");
                playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Without a PendingIntent nothing could start playback after the download, so the
                // action is dropped with a toast.
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound cache service is called directly; otherwise the download and the play
                // intent are sent to the cache service as an intent.
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri, false, true, playPendingIntent);
                } else {
                    Intent cacheIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", item.uri);
                    cacheIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(cacheIntent);
                }
                report = true;
                break;
            }

            // Same checks as above, but only downloads; the intent path sets autoplay to false.
            case 12: {
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(menuPosition);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }

                if (audioCacheService == null) {
                    Intent cacheIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", item.uri);
                    cacheIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                    startService(cacheIntent);

                } else {
                    audioCacheService.downloadFile(item.uri);
                }
                break;

            }

            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13: {
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                item = playlist.getItem(menuPosition);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
                break;
            }

            case 14:
            case 15: {
                playTrackAt(menuPosition);
                report = true;
                break;
            }

            // Pause and stop below act only when the service holds this list and the selected row
            // is its current one; other rows are ignored.
            case 16: {
                if (audioService == null) {
                    break;
                }
                if ((playlist == null) || !playlist.isSameAs(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(menuPosition)) {
                    break;
                }

                audioService.playerType = 3;

                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            case 17: {
                if (audioService == null) {
                    break;
                }
                if ((playlist == null) || !playlist.isSameAs(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(menuPosition)) {
                    break;
                }

                audioService.playerType = 3;

                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            // Resets a row's saved progress to 0. If it is the current row of the list the service
            // plays, playback is also stopped first. Rows are redrawn only when something changed.
            case 18: {
                boolean updateCache = false;

                if (audioService != null && playlist != null) {
                    boolean serviceIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (serviceIsPlaying && playlist.isCurrentIndex(menuPosition)) {

                        audioService.playerType = 3;

                        audioService.setAutoStart(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuPosition), 0);
                        }
                        updateCache = true;

                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuPosition), 0);
                            updateCache = true;
                        }
                    }

                    if (updateCache) {
                        RecyclerView.Adapter
                                adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file for the row, directly when the cache service is bound and by
            // intent otherwise.
            case 19: {
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(menuPosition);
                if (item == null) {
                    break;
                }
                if (audioCacheService == null) {
                    Intent cacheIntent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", item.uri);
                    startService(cacheIntent);

                } else {
                    audioCacheService.deleteCachedFile(item.uri);
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (report) {
            buildEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    handlePermissionRequest(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controls bar. Play, pause and stop act only with a service. Previous and next go
     * to the service when it holds this list; otherwise only the activity's current index moves
     * and the rows are redrawn. Shuffle toggles between SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        boolean wentIntoPlay = false;
        // Play hands this list to the service and starts it at the list's current index, or 0
        // without a list.
        if (view.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.evronor.manele2015.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                startService(i);

                wentIntoPlay = true;
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (view.getId() == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or a
            // null mode counts as OFF, so the first tap gives ONE_TRACK.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }

        if (wentIntoPlay) {
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the screen, restores saved state, works out auto-play, and then either builds the
     * playlist at once or waits for the playlist manager. Service binding and receivers are left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        // Set the custom toolbar title
        setToolbarTitle(R.string.Radio75977_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
            // instead of taking the stub's id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize state for player buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view must exist in the layout: recyclerView is used without a null check here
        // and in several other methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNameProvider.getAppNameId(this);
        }

        boolean isShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys. A saved pendingTrack means
        // an info lookup was running, which counts as showing track info for the playlist load age
        // below.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // AutoPlayTrack is honoured only on a fresh creation, so rotating does not replay the
            // requested track.
            autoPlayTrack = (savedInstanceState == null) ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal launch sets it; opening from a notification or recreating after
        // rotation does not.
        autoPlayPending = (savedInstanceState == null) && !launchedFromNotification;

        // When the manager is idle, an expandable playlist is requested from the saved file and
        // arrives by broadcast; otherwise the list is built in memory from the four resource
        // arrays and shown at once.
        if (!Radio75977_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load manifest items if none already loaded
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio75977_track_types,
                            R.array.Radio75977_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Try to load saved/cached list
                boolean acceptAnySave = showingTrackInfo || isShowingTrackInfo;
                // 0 is passed when track info was showing or being fetched, and 86400000 ms, one
                // day, otherwise.
                long effectiveTerm = acceptAnySave ? 0L : 86400000L;
                startPlaylistLoad(effectiveTerm);

            } else {
                // Load the new playlist
                Playlist.PlaylistExpander playlistBuilder = new Playlist
                        .PlaylistExpander(this);
                playlistBuilder.name = "Radio75977/radio_playlist_6";
                Playlist.PlaylistExpander loadedBuilder = playlistBuilder
                        .addTracks(this,
                                R.array.Radio75977_track_files,
                                R.array.Radio75977_track_titles,
                                R.array.Radio75977_track_descriptions,
                                R.array.Radio75977_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = this.getClass().getName();
                playlist = loadedBuilder.build();

                refreshAdapter();
            }
        } else {
            // The manager is already busy. Only a fresh creation recomputes the flags, since a
            // recreated activity restored them from the bundle; an expansion in progress puts the
            // refresh spinner up again.
            if (savedInstanceState == null) {
                // Loading from intent or restart, not rotation
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio75977_track_types,
                                R.array.Radio75977_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio75977_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Ensure volume strokes affect the proper stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog built around trackInfoView; its OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running loader and removes the dialog, so a later request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dIgnored, int wIgnored) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dIgnored) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));

                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dIgnored) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default: {
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    /**
     * The share item is forced into the action bar or removed. The refresh item is kept only when
     * refreshNeeded, and a spinner requested before the menu existed is expanded here; otherwise
     * the item and its reference are removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result =
                super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running loader is cancelled and the service reference dropped; the binding itself was
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The repeat entries need a playlist; the shuffle entries change the mode without marking the
     * item handled, so the superclass also sees them. Refresh saves the scroll position before
     * starting a new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                result = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            // Share text comes from the service's now-playing text unless it is empty or the
            // no_track placeholder, with the uri added for remote items. Without a service track
            // it comes from the list's current item, and with nothing at all from the app name.
            case R.id.share:
                String currentlyPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        currentlyPlaying = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentlyPlaying.length() > 0) {
                            currentlyPlaying += " ";
                        }
                        currentlyPlaying += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentlyPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (currentlyPlaying.length() == 0) {
                    currentlyPlaying = getString(R.string.listening_to, AppNameProvider.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlaying);

                startActivity(shareIntent);

                result = true;
                break;

            default: {
                result = false;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scroll position is saved on every pause, so restoreListPosition can bring it back after
     * a restart or playlist refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Dialog 2 fills each section from the stored fields and hides any section whose text is
     * empty. Dialog 3 starts the loader matching the pending item: stream info for live streams,
     * an asset task for bundled files, and a remote task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title is never shown blank; the no-title string is used.
                        String labelToShow = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(labelToShow);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {

                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }


            case 3: {
                // Get the track info
                final AudioItem trackInfoItem = pendingTrack;
                if (trackInfoItem != null) {
                    // A live stream that failed last time skips the lookup and shows its info
                    // without stream data straight away.
                    if (trackInfoItem.type.isLiveStream()) {
                        boolean infoChanged = isTrackInfoChanged(trackInfoItem.uri);
                        if (infoChanged) {
                            pendingTrack = trackInfoItem;

                            StreamInfoCallback cb = new StreamInfoCallback(trackInfoItem);
                            StreamInfoTask streamTask = new StreamInfoTask(cb);
                            trackInfoTask = streamTask;
                            streamTask.execute(trackInfoItem.uri);
                        } else {
                            showTrackInfo(trackInfoItem, StreamInfo.empty());
                        }

                    } else {
                        pendingTrack = trackInfoItem;

                        TrackInfoCallback cb = new TrackInfoCallback(trackInfoItem);
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(cb);
                            trackInfoTask = assetTask;

                            try {
                                String uri = trackInfoItem.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(afd);

                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;

                                //noinspection ConstantConditions
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(trackInfoItem.uri);
                        }
                    }

                } else {
                    //noinspection ConstantConditions
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;
            }


            default: {
                break;
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by handlePermissionRequest. On a grant the
     * row saved in pendingItemIndex is set; a denial does nothing. The pending state is cleared
     * afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // Was the requested permission granted?
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Yes, set the item as a ringtone
                    int ringtoneType;
                    switch (requestCode) {
                        case 3: {
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                        }
                        case 2: {
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        }
                        case 1:
                        default: {
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        }
                    }
                    setRingtoneFromItem(pendingItemIndex, ringtoneType);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here: an expanded one is expanded again, a saved one
     * is reloaded with a one-day age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio75977_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that this instance is going away because of a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll position is taken live from the dialog's
     * scroll view, and only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or binding already, then registers the service,
     * ringtone and playlist manager receivers once each. The final updatePlayerUi only has an
     * effect when a service reference is already held; otherwise audioServiceConnected refreshes
     * the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.evronor.manele2015.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter serviceReceiverFilter =
                    new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            serviceReceiverFilter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceReceiverFilter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            serviceReceiverFilter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            serviceReceiverFilter.addAction("com.evronor.manele2015.broadcast.ERROR");
            serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceReceiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneReceiverFilter =
                    new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter =
                    new IntentFilter(
                            "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters the receivers, stops the blink and progress
     * loop with the label left visible, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio75977_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind when connected or still binding. Both flags are reset so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }


    // - - - - -
    // Interface
    // - - - - -

    /**
     * From AndromoActivity
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio75977_activity_title);

        return activityTitle;
    }

    /**
     * From AndromoActivity
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * From AndromoActivity
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * From AndromoActivity
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);

        return result;
    }

    /**
     * From AndromoActivity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * From AndromoActivity
     */
    @Override
    protected boolean isParentReachable() {
        // Passes the "material" feature name to the shared helper.
        boolean isReachable =
                featureChecker.isParentReachable(this, "material");

        return isReachable;
    }

    /**
     * From AndromoActivity
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * From AndromoActivity:
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIconColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(swatchIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Receives the Shoutcast/Icecast status of a live stream
     */
    final class StreamInfoCallback implements TrackInfoLoader.Listener {
        final AudioItem item;

        StreamInfoCallback(AudioItem theTrack) {
            item = theTrack;
        }

        @Override
        public void onTrackInfoLoaded(StreamInfo info) {
            showTrackInfo(item, info);
        }

        @Override
        public void onError() {
            // The failed uri is recorded before the empty info dialog appears, so the next request
            // for that stream skips the lookup.
            lastBadUrl = item.uri;
            showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Receives the tags read from a local or remote audio file
     */
    final class TrackInfoCallback implements com.evronor.manele2015.TrackInfoCallback {
        final AudioItem item;

        TrackInfoCallback(AudioItem theTrack) {
            item = theTrack;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info != null) {
                onTrackInfo(info.title, info.album, info.artist, info.year);
            } else {
                onTrackInfoFailed();
            }
        }

        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
            // Clearing the task and pending item first marks the lookup finished, so a later
            // cancel of dialog 3 has nothing to stop.
            trackInfoTask = null;
            pendingTrack = null;
            //noinspection ConstantConditions
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

        public void onTrackInfoFailed() {
            trackInfoTask = null;
            pendingTrack = null;
            //noinspection ConstantConditions
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring those sent while the service holds
     * another list. The STATE extra must be a PlaybackState name; a missing or unknown value makes
     * valueOf throw. Every state change ends with all rows redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts from non-active playlists
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);

                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // and resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        isSeekingSupported();
                        isProgressTimeShown();
                        updatePlayerUi();
                        updatePlayPauseVisibility(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused switches back to the play button and starts the blinking time label.
                    case Paused: {
                        updatePlayPauseVisibility(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }

                    // Stopped resets progress, shows the play button, stops the blink, and clears
                    // the title unless it is the no_track placeholder.
                    case Stopped: {
                        final int cacheProgress = 0;

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(cacheProgress);
                        }
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }


            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is in milliseconds and defaults to 0, shown as 0:00.
                if (seekBar != null) {
                    int seekProgress =
                            intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekProgress);
                    setTimeText(formatTime(seekProgress));
                } else {
                    isProgressTimeShown();
                    int seekProgress =
                            intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekProgress));
                }


            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
                String trackText =
                        intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. When the service is stopped and
                // the current title is real text, the new text is blanked instead. Example:
                // stopped with title "Song" gives ""; stopped with the placeholder title keeps the
                // new text.
                if ((trackText == null) || (trackText.length() == 0)) {
                    trackText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }
                setTrackTitle(trackText);


            } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // Service error messages replace the track title.
                String error = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the broadcast when a ringtone has been set
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the broadcasts from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. A loaded or expanded list replaces the activity's
         * list, gets the repeat and shuffle modes, is synced with the service and shown; a loaded
         * list is also saved again. A missing saved list starts an expansion, and an expansion
         * error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; a service without a list also counts as the same.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75977_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    // The service gets the new object if it held the old list or none;
                    // syncServicePlaylist has already handed it over in the matching case.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekingSupported();
                    isProgressTimeShown();
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            PlaybackState state = audioService.getState();
                            // A service paused on this list keeps the time label blinking after
                            // the reload.
                            if (state == PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                    isCacheEnabled();
                }

            } else if ("com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't found, create it and expand
                expandPlaylist();

            } else if ("com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for a loaded list, also made before the replacement.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75977_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Hidden even when the manager returned no playlist, so the spinner never stays up
                // after the expansion ends.
                hideRefreshMenu();

            } else if ("com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evronor.manele2015.Radio75977.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);

                    // Only expansion errors change the screen; other error statuses leave it as it
                    // is.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
