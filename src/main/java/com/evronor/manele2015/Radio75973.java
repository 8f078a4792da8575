/*
 * Shows a radio station list with a small play, pause and stop bar, and drives playback through a
 * bound AudioService that this activity shares its Playlist with. The playlist comes from one of
 * two places. It can be built directly from resource arrays, or it can be loaded, expanded and
 * saved by Radio75973_PlaylistManager, whose results arrive as local broadcasts and replace the
 * playlist field. onStart binds the audio service and registers the broadcast receivers, and
 * onStop saves the playlist, unbinds, unregisters and drops the view references. Context menu
 * actions are keyed by group id and work on a playlist position; setting a ringtone first asks for
 * the write-settings permission, then for storage. Track info goes through a progress dialog whose
 * prepare step starts a loader, and the loader then calls showTrackInfo to swap in the info
 * dialog.
 */
package com.evronor.manele2015;

import android.Manifest;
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
import java.util.concurrent.TimeUnit;

/**
 * Activity displaying a list of radio broadcasts.
 *
 */
public class Radio75973 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Time interval of updating the playback progress (in milliseconds).
     */
    private static final int UPDATE_INTERVAL_MS = 1000;

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them. The "getting info" dialog is always shown first. Its
     * onPrepareDialog step starts the loader, and the loader's callback goes through
     * showTrackInfo, which removes that dialog and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * An asynchronous playlist cache updater.
     * This may take a while to complete its task, so best run
     * this on its own thread.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Left empty on purpose: cancellation is handled by the isCancelled checks in the item
         * loops and in onPostExecute, so a cancelled run just stops early and skips the list
         * refresh.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and brings each playlist item's cache record in line with two
         * things: whether its cached file still exists, and what the audio service is doing now.
         * It returns true if any record was touched, so onPostExecute knows to redraw the list.
         * Every field it reads goes through the activity back-reference, with no locking.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean changed = false;

            // Both the playlist and the bound cache service are needed. If either is missing,
            // nothing is touched and false is returned, so the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // updateCache is true only when Wi-Fi is available. When it is false, every pinned
                // or downloaded record below is demoted even if its file is on disk. makeLocalCopy
                // separately decides whether queued items may start downloading now.
                boolean updateCache = NetworkState.isWifiAvailable();
                boolean makeLocalCopy = NetworkState.isDownloadAllowed();

                // With a service bound, the loop also copies the live playback state into the
                // current item's record. Without one, only the pinned and downloaded
                // reconciliation in the else branch runs.
                if (activity.audioService != null) {

                    // The current item only counts if the service holds a playlist with the same
                    // content as ours. Otherwise an empty placeholder item is used, and the
                    // isCurrent comparisons below test against that.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem current;
                    if (playingPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    // The loop stops at the first check after a cancel, for example one issued
                    // from onStop. Records already changed by then stay changed.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            // Only tracked URIs are reconciled here. Untracked items skip straight
                            // to the playback-state step further down.
                            if (activity.audioCacheService.isTracked(uri)) {

                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A pinned record keeps its flag only when on Wi-Fi and when its
                                // file is on disk. For example, pinned with updateCache false
                                // gives setItemFlag(uri, false) and changed = true.
                                if (ci.pinned) {
                                    if (!(updateCache && activity.cachedFileExists(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (updateCache && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // Queued items start downloading only when downloads are allowed,
                                // and never for items that are not downloadable or that are live
                                // streams, which cannot be stored.
                                if (makeLocalCopy && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets the service's live state: STREAMING or PLAYING
                            // while playing, or PAUSED. A stopped service leaves the record as it
                            // is. This step also runs for items with no cache record.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // The branch with no service connected. It applies the same pinned and
                    // downloaded rules as above, but never touches playing states, because there
                    // is no service to read them from.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {

                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                // A pinned record that is still valid is skipped with continue, so
                                // changed is not set for it. Otherwise its flag is cleared, and
                                // changed is set below.
                                if (ci.pinned) {
                                    if (updateCache && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unpinned records in any state other than DOWNLOADED are left
                                    // alone and do not count as a change.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (updateCache && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread. It redraws only when the task was not cancelled, something
            // changed and the list exists. notifyDataSetChanged is used because the loop does not
            // record which positions changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Back-reference to the owning activity. It must be assigned before execute, because
         * doInBackground and onPostExecute dereference it on every path.
         */
        Radio75973 activity;
    }


    private static boolean enabled = true;
    /**
     * A static helper shared by every instance of this activity; isParentReachable asks it whether
     * Up navigation has a parent to return to.
     */
    private static AndromoActivity.ActivityHelper sNavigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * The broadcast manager and receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only while it is registered. onStart registers a receiver only
     * when its field is null, and onStop unregisters it and nulls the field, so registrations stay
     * paired across start/stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache reconciliation task; onStop cancels it and clears the field.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Handling track info dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState records it,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each new
     * item.
     */
    int trackInfoScrollY;
    /**
     * These text fields feed the info dialog and survive recreation through the saved state.
     * onPrepareDialog hides each section whose text is null or empty. setTrackInfo always writes
     * "" to artist, album and year, so those sections show only when the values come back through
     * restored state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is running or about to start.
     * It is saved as a Parcelable, so after recreation onCreate treats the info as still pending
     * and the progress dialog's prepare step fetches it again.
     */
    AudioItem pendingItem;
    /**
     * The running info loader. Cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoLoader pendingTask;
    /**
     * URI of the last live stream whose metadata lookup came back empty. isNewBadHtml compares
     * against it so the same failing stream is not queried again. It is declared volatile, written
     * in the loader callback and read in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and showTrackInfo sets it. onPrepareDialog fills the dialog only while it is true, and
     * onCreate uses it to choose the load age.
     */
    boolean showingTrackInfo;
    /**
     * Starts at -1, which means "not resolved"; onCreate fills it from
     * AppNameProvider.getAppNameId. It is later passed to AppNameProvider.getAppName to build the
     * fallback share text.
     */
    int accentColor = -1;
    /**
     * Handling playlist/database state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or updateAdapter can first start track 0 consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set to true while a configuration-change instance is being retained, and back to false on
     * every onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was requested before the menu item existed. It is saved
     * across recreation, and onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh menu item is kept. It is set only when the playlist can be
     * expanded from the resource arrays.
     */
    private boolean refreshNeeded;
    /**
     * Handling user actions.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused for every message, so rapid toggles replace the visible text instead of
     * queueing a toast each.
     */
    private Toast toast = null;
    /**
     * Handling toolbar color(s).
     */
    private int toolbarSwatchColor;
    /**
     * Replaced by applyToolbarColors once the theme or the toolbar swatch is known.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Handling "now playing" information and the "listening to" text.
     */
    private String statusText;
    /**
     * Blink phase. Each blinker tick applies it to the time view's visibility and then flips it.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so posted runnables run on the thread that built the activity,
     * the main thread. Loader results are routed through it before they touch the dialogs.
     */
    private final Handler handler;
    /**
     * Determine what sources can be used for setting device ringtones or notification sounds.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Handling the audio services.
     */
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set as soon as bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, so
     * each bindService call is matched by one unbindService call.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Player type, refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode;
    private ServiceConnection playbackConnection;
    /**
     * Set in cacheConnection's onServiceConnected. Every user checks it for null and falls back to
     * sending intents to AudioCacheService when it is missing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingLoader;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking time text while playback is paused; startBlinking and stopBlinking
     * switch it on and off.
     */
    private BlinkTimer progressBlinker;
    /**
     * Self-rescheduling position poller, built in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Screen rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * The active playlist.
     */
    private Playlist playlist;
    /**
     * Track to start once the playlist and the service are both ready, taken from the
     * "AutoPlayTrack" intent extra; -1 means none.
     */
    private int autoPlayIndex;
    /**
     * Handling user interface widgets.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Looked up lazily and cached. onCreate attaches this activity as their click listener.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Listeners and runnables are built here, before any view exists, because they capture the
     * activity. None of them touches views until they are invoked later.
     */
    public Radio75973() {


        retainingConfig = false;
        streamMode = PlayerType.STREAM;
        playbackConnection = new ServiceConnection() {

            // The service instance is read through the binder's serviceRef; get() can yield null,
            // which the null checks below allow for. The UI refresh runs first, so the buttons and
            // time reflect any playback already in progress.
            @Override
            public void onServiceConnected(ComponentName name, IBinder boundService) {
                Radio75973.this.audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
                Radio75973.this.serviceBound = true;
                Radio75973.this.updatePlaybackUi();

                // When the service is already paused on this playlist, the time text starts
                // blinking right away to match.
                if (Radio75973.this.audioService != null) {
                    if (isPlayingPlaylist()) {
                        AudioService.PlaybackState state = Radio75973.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            Radio75973.this.startBlinking();
                        }
                    }
                }
                // Playlist handoff. An empty service takes our playlist. A service holding the
                // same content keeps its own instance, and we adopt it, so the activity, the
                // adapter and the service share one object with one current index. A service
                // holding a different non-empty playlist is left untouched.
                if (Radio75973.this.playlist != null && Radio75973.this.audioService != null) {
                    Playlist servicePlaylist = Radio75973.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio75973.this.audioService.setPlaylist(Radio75973.this.playlist);
                        Radio75973.this.audioService.playerType = 3;
                        Radio75973.this.audioService.setAutoStart(false);
                    } else if (Radio75973.this.playlist.isSameAs(servicePlaylist)) {
                        Radio75973.this.playlist = servicePlaylist;
                        Radio75973.this.audioService.playerType = 3;
                        Radio75973.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio75973.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play runs once the service is reachable. An explicit index wins;
                    // otherwise track 0 plays when a fresh launch asked for it. Both markers are
                    // cleared so updateAdapter does not start playback a second time.
                    if (Radio75973.this.autoPlayIndex >= 0) {
                        Radio75973.this.playTrack(Radio75973.this.autoPlayIndex);
                        Radio75973.this.autoPlayIndex = -1;
                        Radio75973.this.autoPlayPending = false;
                    } else if (Radio75973.this.autoPlayPending) {
                        Radio75973.this.playTrack(0);
                        Radio75973.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. The audioService reference is kept until onDestroy.
                Radio75973.this.serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder boundService) {
                Radio75973.this.audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
                Radio75973.this.cacheBound = true;
                // Points the cache service at its shared cache file first, then preloads this
                // activity's own cache file.
                Radio75973.this.audioCacheService.selectCache("audio_cache.dat");
                Radio75973.this.audioCacheService.preload("Radio75973_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Radio75973.this.cacheBound = false;
                // A pending cache loader cannot finish without the service, so it is dropped.
                Radio75973.this.pendingLoader = null;
            }
        };
        blinkOn = false;

        // Handlers
        handler = new Handler();
        // Each tick applies the current blinkOn phase to the time view and then flips it, so the
        // text alternates between shown and hidden. Without a time view the phase does not
        // advance.
        progressBlinker = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                if (Radio75973.this.currentTimeView != null) {
                    if (Radio75973.this.blinkOn) {
                        Radio75973.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio75973.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio75973.this.blinkOn = !Radio75973.this.blinkOn;
                }
            }
        });
        // Reads the service position, updates the seek bar if present and the time text, then
        // reposts itself after UPDATE_INTERVAL_MS only while playing. The loop therefore ends on
        // its own after pause or stop, and onStop removes any queued run from both views.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Radio75973.this.audioService != null) {
                    if (Radio75973.this.seekBar != null) {
                        int position = Radio75973.this.audioService.getPosition();
                        // A position of -1 means the service has none, so the text falls back to
                        // "0:00". Otherwise TimeFormatter renders the value.
                        if (position != -1) {
                            Radio75973.this.seekBar.setProgress(position);
                            Radio75973.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio75973.this.seekBar.setProgress(position);
                            Radio75973.this.setCurrentTimeText("0:00");
                        }
                        if (Radio75973.this.audioService.isPlaying()) {
                            Radio75973.this.seekBar.postDelayed(Radio75973.this.progressUpdater, UPDATE_INTERVAL_MS);
                        }
                    } else {
                        // Layout without a seek bar: only the time text is updated, and the repost
                        // goes through currentTimeView instead.
                        int position = Radio75973.this.audioService.getPosition();
                        if (position != -1) {
                            Radio75973.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio75973.this.setCurrentTimeText("0:00");
                        }
                        if (Radio75973.this.audioService.isPlaying()) {
                            Radio75973.this.currentTimeView.postDelayed(Radio75973.this.progressUpdater, UPDATE_INTERVAL_MS);
                        }
                    }
                }
            }
        };
        autoPlayIndex = -1;
    }

    /**
     * Builds the text to display for the "Listening to" intent.
     *
     * @param item The audio item containing the currently playing/playable item information to share.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A
        // remote item then gets " " and its URI appended. An item without a title uses its URI
        // alone, and a null item yields "". The result is always passed through the listening_to
        // format string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                StringBuilder items = new StringBuilder();
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty. Present parts are joined with ", " in the order album, artist, year.
                if (haveAlbum || haveArtist || haveYear) {
                    items.append(title + " (");
                    if (haveAlbum) {
                        items.append(album);
                        if (haveArtist) {
                            items.append(", ");
                            items.append(artist);
                        }
                        if (haveYear) {
                            items.append(", ");
                            items.append(year);
                        }
                    } else if (haveArtist) {
                        items.append(artist);
                        if (haveYear) {
                            items.append(", ");
                            items.append(year);
                        }
                    } else if (haveYear) {
                        items.append(year);
                    }
                    items.append(")");
                } else {
                    items.append(title);
                }
                // Remote items get their URI appended after a space, so whoever receives the text
                // gets a link to the stream.
                if (item.isRemote()) {
                    if (items.length() > 0) {
                        items.append(" ");
                    }
                    items.append(item.uri);
                }
                nowPlaying = items.toString();
            } else {
                // When there is no title, the URI is used alone, but only if it is non-empty;
                // otherwise nowPlaying stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Requests storage permission for adding sounds to the device.
     *
     * @param soundType The sound type.
     * @param trackIndex The track index.
     */
    private void requestStoragePermissionForSound(int soundType, int trackIndex) {
        // The pending fields are stored first, because the rationale dialog and
        // onRequestPermissionsResult run later and need to know which sound and track to act on.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        String writeExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int status = ContextCompat.checkSelfPermission(this, writeExternalStorage);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, an explanation dialog goes first. OK sends the
            // real request, while Cancel, Back or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type is reused as the request code, so cases 1 to 3 in
                                // onRequestPermissionsResult map straight back to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Radio75973.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
                return;
            }
            // A direct request with no rationale. The pending fields stay set until
            // onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        // The permission is already granted, so the action runs now: 1, 2 and 3 map to the
        // RingtoneManager types, and any other value does nothing. The pending fields are cleared
        // afterwards, since no callback follows.
        switch (soundType) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Loads the saved playlist from local storage.
     */
    private void loadPlaylist(long maximumAgeMillis) {
        // Asks the playlist manager service to read the saved playlist JSON, passing it a maximum
        // age. The answer arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // PlaylistManagerReceiver handles both.
        Intent service = new Intent("com.evronor.manele2015.Radio75973.PlaylistManager.action.LOAD", null, this, Radio75973_PlaylistManager.class);
        service.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75973_playlist.json");
        service.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillis);
        startService(service);
    }

    /**
     * Shows the track info dialog for the given item once the loading has finished.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The pending fields are cleared at once, so a state save from now on does not record a
        // fetch that has already finished. Dialog work is posted to the main-thread handler,
        // whatever thread the loader callback runs on.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    // The order matters: the progress dialog goes away, the fields are filled and
                    // showingTrackInfo is set, and only then is showDialog called. onPrepareDialog
                    // returns early while the flag is false.
                    Radio75973.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Radio75973.this.setTrackInfo(item, info);
                    Radio75973.this.trackInfoScrollY = 0;
                    Radio75973.this.showingTrackInfo = true;
                    Radio75973.this.showDialog(DIALOG_TRACK_INFO);
                    Radio75973.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the playlist order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String toastText) {
        // The mode goes to both the activity's playlist and the service's playlist, which can be
        // different objects. It is also committed to the player preferences, where
        // resolvePlaylistMode and later loads and expansions read it. An empty or null toast text
        // shows nothing.
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist hostPlaylist = null;
        if (audioService != null) {
            hostPlaylist = audioService.getPlaylist();
        }
        if (hostPlaylist != null) {
            hostPlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the loop mode of the playback.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The repeat mode goes to the service, the local playlist and the REPEAT_MODE preference.
        // The playlist manager broadcast handlers reset the local playlist's repeat mode to OFF on
        // each load or expansion.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // Metadata counts as missing when info is null or is the StreamInfo.empty() instance,
        // compared by reference. With metadata, the title becomes the item title, two line
        // separators and the stream title. Status lines follow for online state, listeners, peak,
        // maximum and bitrate, one per line.
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // If the stream title is empty, only the item title is used, so no blank lines follow
            // it.
            this.trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + separator + separator + info.getStreamTitle() : item.title;
            StringBuilder builder = new StringBuilder();
            builder.append(getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            builder.append(separator);
            builder.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
            builder.append(separator);
            builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
            builder.append(separator);
            builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
            builder.append(separator);
            builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
            shoutcastText = builder.toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description always comes from the playlist item, whether or not stream metadata was
        // found.
        this.trackInfoDescription = item.description;
    }

    /**
     * Checks whether the cached copy of a file exists.
     */
    private boolean cachedFileExists(String path) {
        // False when the cache service is unbound or the file name is null or empty. Otherwise the
        // name is resolved through the service's getFilePath before the existence check.
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Checks whether the given source differs from the last one without stream info.
     */
    private boolean isNewBadHtml(String uri) {
        // With no remembered failure, lastBadHtml is null, so any non-null URI counts as new. A
        // null URI is never new.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Requests permission for adding a ringtone/sound to the device.
     *
     * @param type The sound type.
     * @param trackIndex The track index.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // On Android 6 and later, writing ringtone settings needs a special grant from a system
        // screen. The dialog's OK opens that screen for this package with request code 50, and
        // onActivityResult resumes the request from there.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.evronor.manele2015");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Hands a playlist from the playlist manager over to the audio service, keeping the current track.
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        // Hands a playlist from the manager to the service while keeping the track the service is
        // on. If the service plays something that matches neither our old playlist nor the new
        // one, the method returns and leaves the service alone. A service with no playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // A service playlist that already matches ours needs no index carried over; only
                // its playback state is copied below.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URI. For example, a track at 4 in the
                    // old list and at 6 in the new one gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that does not exist in the new playlist, such as -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows drawn from the new playlist
                // show the right state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Shows a short custom notification.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing. The single Toast is created on first use and then
        // reused.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the widget colors to the specified value.
     */
    private void applyToolbarColors(int resolvedColor) {
        // -1 means "derive the color from the toolbar theme's text color". If the theme attribute
        // is missing, toolbarColor keeps its previous value. The accent color starts as the same
        // color and is replaced by the theme's tint when the theme exists.
        if (resolvedColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context theme = ThemeUtils.getThemedContext(this, attr);
                resolvedColor = ThemeUtils.getTextColor(theme);
                toolbarColor = resolvedColor;
            }
        } else {
            toolbarColor = resolvedColor;
        }
        toolbarAccentColor = toolbarColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context theme = ThemeUtils.getThemedContext(this, attr);
            toolbarAccentColor = ThemeUtils.getTintColor(theme, toolbarColor);
        }

        // Buttons are tinted with SRC_IN, which replaces the icon's color while keeping its alpha
        // shape. The track title and the time text are colored to match.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets an item as ringtone, as notification sound, or as alarm.
     *
     * @param trackIndex The position in the playlist.
     * @param type       The ringtone type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        // Checks run in this order: storage mounted, playlist present, item found, not a live
        // stream. Each failure shows a long toast and stops there. On success the item, the folder
        // and the type go to SetRingtoneService, which does the file work and broadcasts the
        // outcome.
        AudioItem selected = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selected = playlist.getItem(trackIndex);
                }
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        String mediaName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, mediaName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony, ringtones are refused with a toast, but notification
                        // and alarm sounds still go to the service. A missing TelephonyManager
                        // counts as telephony being available.
                        if (isTelephonyAvailable()) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", selected);
                            service.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        } else {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                Intent service = new Intent(this, SetRingtoneService.class);
                                service.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", selected);
                                service.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                service.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(service);
                            }
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String mediaName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, mediaName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current play time text.
     */
    private void setCurrentTimeText(String timeText) {
        // The time view is looked up once and cached. onStop does not clear this cache, so
        // stopBlinking can still reach the view afterwards.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Tries to prepare the playback of the selected audio item.
     *
     * @param position The position in the list where the item is located.
     */
    private void playTrack(int position) {
        // The item comes from the adapter at the same position that was set as current on the
        // playlist. Nothing happens without a bound service. startService keeps playback running
        // after this activity unbinds.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // recyclerView is assigned in onCreate before any path that leads here.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (this.audioService != null) {
                // Update the services playlist
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);

                // Initialize the service intent
                Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                service.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
                startService(service);

                // Reset the track title, since we do not know it yet
                this.trackTitleView = null;
                // If the service is not bound yet, a bind is made with the same intent, and
                // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed
                // directly.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(service, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Sets the title bar text.
     */
    private void setTrackTitle(String nowPlaying) {
        // statusText is stored as well as shown, because onSaveInstanceState saves it and the
        // Stopped and now-playing handlers compare against it.
        statusText = nowPlaying;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    /**
     * Creates a sound type description for use in a toast.
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int resId;
        String message;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        message = getString(resId);
        return message;

    }

    /**
     * Builds the analytics event name from the activity type and a fixed suffix.
     */
    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        StringBuilder builder = new StringBuilder();
        builder.append("Radio".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }


    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // Registers an empty expandable playlist as the manager's current playlist, then sends the
        // resource array ids so the service fills it and saves it to the JSON file. The refresh
        // animation starts here and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        // The application context is used for the intent.
        Intent service = new Intent("com.evronor.manele2015.Radio75973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75973_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.name = "Radio75973/radio_playlist_2";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = resolvePlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Playlist expandable = pb.build();
        Radio75973_PlaylistManager.setCurrentPlaylist(expandable);
        service.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75973_track_files);
        service.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75973_track_titles);
        service.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75973_track_descriptions);
        service.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75973_track_types);
        service.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75973_playlist.json");
        service.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshAnimation();
    }

    /**
     * Updates the list adapter with a new playlist.
     */
    private void updateAdapter() {
        // The adapter is created once and later only given the new playlist, which keeps the
        // list's scroll state. The saved scroll position is reapplied after each update.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter audioListAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio75973);
            recyclerView.setAdapter(audioListAdapter);
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListIndex();
        if (this.playlist != null && this.audioService != null) {
            // An explicit auto-play index is used, and then cleared, only when the service is
            // preparing, or is paused on a playlist with different content. For example, a service
            // paused on another playlist gets our track started.
            if (this.autoPlayIndex >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameContent = this.playlist.isSameAs(servicePlaylist);
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameContent)) {
                    playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else if (this.autoPlayPending) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameContent = this.playlist.isSameAs(servicePlaylist);
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameContent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Gets the shared preferences used by the audio player.
     */
    private SharedPreferences getPlayerPreferences() {
        // A fixed preferences file name, so any code that opens the same name shares the
        // PLAYLIST_MODE and REPEAT_MODE keys.
        String prefsName = "com.evronor.manele2015.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Gets the playlist order.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // A saved value must be a ShuffleMode constant name, or valueOf throws. With nothing
        // saved, the mode comes from the local playlist, then from the service, and finally
        // defaults to SEQUENTIAL.
        Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Restores the scroll position of the list view.
     */
    private void restoreListIndex() {
        // Uses this activity's private preferences, under the "listIndex" key written by
        // saveListState; the default is 0, the top of the list.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Saves the current scroll position of the list view as well as the state of the player.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            // Saves the first fully visible row. It is -1 when no row is fully visible, which is
            // then stored as 0. The playlist's playback state name and current index are saved
            // next to it.
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        String stateName = this.playlist.playbackState.name();
                        int current = this.playlist.getCurrentIndex();
                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", current);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops blinking the current time and shows it.
     */
    private void stopBlinking() {
        // Stops the blinker and forces the time text visible, so it is never left hidden in the
        // off phase. This only happens when the time view is known.
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks if the current playlist matches the service playlist.
     */
    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds a playlist with the same content as ours.
        // Most UI updates in this class are gated on it.
        return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));

    }

    /**
     * Checks the permission for modifying system settings.
     */
    private boolean canWriteSettings() {
        // Android 6 and later need the special write-settings grant; earlier versions always allow
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Determines whether phone services are available.
     */
    private boolean isTelephonyAvailable() {
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, which means no telephony. A null
        // manager counts as available.
        boolean isAvailable = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Creates a confirmation dialog.
     *
     * @param message         A non-empty message text.
     * @param listener        A callback to invoke when the user clicks the Ok or Cancel buttons.
     * @param cancelListener  A callback to invoke when the dialog is cancelled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and branches on the button id. Back or a touch
        // outside the dialog goes to the cancel listener instead.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Checks if the external storage is available for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item is available.
     */
    private void startRefreshAnimation() {
        // With the menu item available, the animation starts at once and the flag is false.
        // Without it, the flag records the request so that onCreateOptionsMenu starts the
        // animation once the item exists.
        boolean started = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        this.refreshInProgress = started;
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Updates the user interface to reflect the current state of the playback.
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service is playing our playlist. The title is fetched only when
        // the title view cache was cleared, for example by playTrack or onStop. While playing, it
        // schedules one run of the position poller.
        if (this.audioService == null || !isPlayingPlaylist()) {
            return;
        }
        if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
                String nowPlaying = this.audioService.getNowPlayingText();
                setTrackTitle(nowPlaying);
            }
            int position = this.audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (this.audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.postDelayed(this.progressUpdater, UPDATE_INTERVAL_MS);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Shows or hides the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlayRequest) {
        // The pause button shows only when play is requested and our playlist is the active one.
        // In every other case the play button shows, so exactly one of the two is visible.
        boolean showPause = isPlayRequest && isPlayingPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the list of all tracks to local storage.
     */
    private void savePlaylist() {
        // The manager's current playlist is set before the intent is sent, so the service saves
        // this object to the JSON file.
        Intent service = new Intent("com.evronor.manele2015.Radio75973.PlaylistManager.action.SAVE", null, this, Radio75973_PlaylistManager.class);
        service.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75973_playlist.json");
        Radio75973_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(service);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a click with no valid adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The group id chosen here selects the action in onContextItemSelected, and the item id
        // carries the position. Track info is offered only for a real item, and ringtones
        // additionally need telephony.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed) {
            if (isTelephonyAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75973_activity_title);
    }

    /**
     * Returns the activityType for Analytics.
     */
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks if the activity is reachable from Up navigation right now.
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper, passing the "material" style name.
        return sNavigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened from requestWriteSettingsPermission.
        // If the grant now holds and a sound request is pending, the flow continues with the
        // storage permission. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForSound(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands our playlist to the service, then sends a play intent for the playlist's
            // current index. The index is 0 only when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Start the play intent
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    service.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
                    service.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);

                    startService(service);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // When the service is on our playlist, it is asked to skip back. Otherwise only
                // the local selection moves, and the list redraws without starting playback.
                if (isPlayingPlaylist()) {
                    Intent service = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(service);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same as previous: the service advances when it owns our playlist; otherwise the
                // local selection moves as a manual advance and the list redraws.
                if (isPlayingPlaylist()) {
                    Intent service = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(service);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the saved mode, not on the playlist's own
                // field, and shows a toast for the new state.
                if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or a null mode counts as OFF.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id selects the action, matching
        // contextMenu.add(group, position, 0, text) in onCreateItemContextMenu. An id of -1 goes
        // to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Builds a PLAY intent for this position, wraps it in a PendingIntent, and hands
                // it to the cache service to fire once the download ends. If the cache service is
                // not bound, a DOWNLOAD intent carries the same PendingIntent instead.
                case 11: // Save track and play it
                {
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(position);

                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same
                            // one, so fresh request codes from IdGenerator keep each track's play
                            // intent and load intent separate.
                            int notificationId = IdGenerator.next();
                            Playlist owner = this.playlist;
                            String title = audio.title;

                            PendingIntent autoplayIntent = null;

                            Intent service = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this, AudioService.class);
                            service.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
                            service.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                            if (owner != null) {
                                String playlistId = owner.id;
                                service.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", playlistId);
                            }
                            service.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX", Radio75973_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                service.putExtra("com.evronor.manele2015.extra.TITLE", title);
                            }
                            // A nested PendingIntent lets the audio service reload this activity's
                            // saved playlist before it plays the track.
                            Intent loadIntent = Radio75973_PlaylistManager.createLoadIntent(this, "Radio75973_playlist.json");
                            service.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            autoplayIntent = PendingIntent.getService(this, notificationId, service, 0);
                            if (autoplayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audio.uri, false, true, autoplayIntent);

                                } else {
                                    String audioUri = audio.uri;
                                    Context appContext = getApplicationContext();
                                    Intent middleService = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                                    middleService.putExtra("com.evronor.manele2015.extra.FROM_URI", audioUri);
                                    middleService.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                    middleService.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(middleService);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 12: // Save for later
                {
                    // Starts a plain download with no auto-play. Items that are not downloadable,
                    // and live streams, are skipped.
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(position);
                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audio.uri);
                            } else {
                                String audioUri = audio.uri;
                                Context appContext = getApplicationContext();
                                Intent middleService = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                                middleService.putExtra("com.evronor.manele2015.extra.FROM_URI", audioUri);
                                middleService.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                                startService(middleService);
                            }
                        }
                    }
                }
                break;

                case 13: // Cancel saving
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audio = this.playlist.getItem(position);
                        if (audio != null) {
                            this.audioCacheService.cancelDownload(audio.uri);
                        }
                    }
                }
                break;

                case 14: // Play cached
                case 15: // Play uncached
                {
                    // Both play choices start the track the same way.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16: // Pause
                {
                    // Pauses only when the service holds our playlist and the chosen row is its
                    // current track.
                    if (this.audioService != null && this.playlist != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        if (this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(service);
                        }
                    }
                }
                break;

                case 17: // Stop
                {
                    // Stops under the same condition as pause: the service holds our playlist and
                    // this row is its current track.
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            Playlist servicePlaylist = this.audioService.getPlaylist();
                            if (this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(service);
                            }
                        }
                    }
                }
                break;

                case 18: // Reset
                {
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            Playlist servicePlaylist = this.audioService.getPlaylist();
                            boolean notifyAdapter = false;
                            // The current track is stopped first. Any row, current or not, then
                            // has its saved progress set to 0 when the cache service is bound, and
                            // the list redraws.
                            if (this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    int defaultDuration = 0;
                                    String uri = this.playlist.getUri(position);
                                    this.audioCacheService.setProgress(uri, defaultDuration);
                                }
                                notifyAdapter = true;
                            } else if (this.audioCacheService != null) {
                                int defaultDuration = 0;
                                String uri = this.playlist.getUri(position);
                                this.audioCacheService.setProgress(uri, defaultDuration);
                                notifyAdapter = true;
                            }
                            if (notifyAdapter) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;

                case 19: // Clear saved
                {
                    // Deletes the cached file directly when the cache service is bound; otherwise
                    // it sends a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(position);
                        if (audio != null) {
                            if (audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audio.uri);
                            } else {
                                String audioUri = audio.uri;
                                Context appContext = getApplicationContext();
                                Intent middleService = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                                middleService.putExtra("com.evronor.manele2015.extra.FROM_URI", audioUri);
                                startService(middleService);
                            }
                        }
                    }
                }
                break;

                case 6: // Show info
                {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            // Only the item is recorded here. The fetch itself starts in
                            // onPrepareDialog for the progress dialog, which lets it restart after
                            // recreation.
                            this.pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                case 1:
                    // Each sound action checks the write-settings grant first, then storage. Both
                    // requests carry the sound type (1, 2 or 3) and the position.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        String nowPlayingText;
                        if (this.playlist != null) {
                            AudioItem audio = this.playlist.getItem(position);
                            if (audio != null) {
                                // If the built text is empty, the app's name fills the
                                // listening_to string instead. The text goes out through a
                                // plain-text ACTION_SEND; a missing item or playlist shows a toast
                                // instead.
                                nowPlayingText = buildNowPlayingText(audio);
                                if (nowPlayingText.length() == 0) {
                                    String appTitle = AppNameProvider.getAppName(this, this.accentColor);
                                    nowPlayingText = getString(R.string.listening_to, appTitle);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups, and an item id of -1, go to the superclass. Every handled
                    // group returns true, even when its guards let nothing happen.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75973_activity_title);

        // The stub is replaced by the radio control layout. An inflated id of -1 (View.NO_ID) lets
        // the inflated root keep its own id. The stub is hidden if inflation produced nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            int id = -1;
            stub.setInflatedId(id);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since every later use dereferences
        // recyclerView.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppNameProvider.getAppNameId(this);
        }

        boolean trackInfoPending;
        boolean fromNotification = false;

        // Restores the dialog, title and refresh state. A saved pending item means an info fetch
        // was under way, so it is treated like an open info dialog.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The auto-play index is read from the intent only on a fresh start, so recreating the
            // activity, for example on rotation, does not restart the track.
            this.autoPlayIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON.
        // Otherwise the playlist is built directly from the resource arrays and shown at once.
        // When the manager is already busy, only the flags and the refresh animation are set up,
        // and its broadcast delivers the playlist later.
        if (!Radio75973_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75973_track_types, R.array.Radio75973_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is 86,400,000 ms. 0 is passed instead whenever the info dialog was open
                // or pending.
                long maximumAge = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? maximumAge : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio75973/radio_playlist_2";
                expander = expander.addTracks(this, R.array.Radio75973_track_files, R.array.Radio75973_track_titles, R.array.Radio75973_track_descriptions, R.array.Radio75973_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolvePlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                updateAdapter();
            }
        } else {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75973_track_types, R.array.Radio75973_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio75973_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the color from the toolbar theme;
        // onToolbarSwatchReady may later replace it.
        int toolbarColor = -1;
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected Dialog onCreateDialog(int what) {
        Dialog dialog;
        switch (what) {

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       // Dismissing the dialog with OK or by cancelling clears the
                                       // flag, so it is not shown again after recreation.
                                       Radio75973.this.showingTrackInfo = false;
                                   }
                               }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                   @Override
                                   public void onCancel(DialogInterface dialog) {
                                       Radio75973.this.showingTrackInfo = false;
                                   }
                               }
                        );
                dialog = builder.create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the dialog cancels the running loader and drops the pending item, so
                // its result is not shown later.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 if (Radio75973.this.pendingTask != null) {
                                     Radio75973.this.pendingTask.cancel(true);
                                     Radio75973.this.pendingTask = null;
                                     Radio75973.this.pendingItem = null;
                                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 }
                             }
                         }
                );

            }
            break;

            default:
                dialog = super.onCreateDialog(what);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem = null;
        // When sharing is visible, the share item is always shown in the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable playlists. If a refresh was requested
        // before this menu existed, the animation starts now, because refreshMenuItem has just
        // been found.
        if (refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // Any running info loader is cancelled, and the pending item and the service reference are
        // dropped.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles a click on the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the playlist, so
                // updateAdapter can restore it afterwards.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.share: {
                String nowPlaying = "";
                // Share text comes from the service's now-playing text, unless that is the "no
                // track" placeholder. A remote current item adds " " and its URI. Without a
                // service track, the playlist's current item is described instead. If all of these
                // are empty, the app name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean isRemote = currentItem.isRemote();
                        if (isRemote) {
                            if (nowPlaying.length() > 0) {
                                StringBuilder builder = new StringBuilder();
                                builder.append(nowPlaying);
                                builder.append(" ");
                                nowPlaying = builder.toString();
                            }
                            StringBuilder builder = new StringBuilder();
                            builder.append(nowPlaying);
                            builder.append(currentItem.uri);
                            nowPlaying = builder.toString();
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    String appTitle = AppNameProvider.getAppName(this, this.accentColor);
                    nowPlaying = getString(R.string.listening_to, appTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            // The repeat menu choices count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Sends a stop intent when the service is bound and reports the item as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(service);
                }
                handled = true;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list state when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // List state is saved on every pause, so restoreListIndex can return to the same row after
        // the playlist reloads.
        saveListState();
        this.retainingConfig = false;
    }

    /**
     * Updates the track info dialog, or starts loading the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section (heading, divider line and text) is hidden when its
        // text is null or empty, and shown when it has text. Nothing is filled unless
        // showingTrackInfo is set and the view exists.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }

                TextView text;
                View heading, line;

                text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    text.setText(title);
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post so it runs after the dialog has laid
                        // out its new text; scrolling earlier would clamp to the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, Radio75973.this.trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                        return;
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Picks a loader by item kind. A live stream gets a stream metadata task, unless
                // its URI is the last one that failed, in which case empty info is shown at once.
                // An asset gets a file-descriptor task, and anything else gets a remote task.
                final AudioItem pendingTrack = this.pendingItem;
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        if (isNewBadHtml(pendingTrack.uri)) {
                            this.pendingItem = pendingTrack;
                            TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {

                                @Override
                                public void onTrackInfoLoaded(StreamInfo info) {
                                    // An empty result stores this URI as the last failure, and a
                                    // good result clears it, so only the most recent failed stream
                                    // is skipped next time.
                                    if (info == null || info == StreamInfo.empty()) {
                                        Radio75973.this.lastBadHtml = pendingTrack.uri;
                                    } else {
                                        Radio75973.this.lastBadHtml = null;
                                    }
                                    Radio75973.this.showTrackInfo(pendingTrack, info);
                                }
                            };
                            StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                            this.pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{pendingTrack.uri});
                            return;
                        }
                        showTrackInfo(pendingTrack, StreamInfo.empty());
                        return;
                    }

                    this.pendingItem = pendingTrack;
                    TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {

                        @Override
                        public void onTrackInfoLoaded(StreamInfo info) {
                            Radio75973.this.showTrackInfo(pendingTrack, info);
                        }
                    };
                    if (pendingTrack.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.pendingTask = assetTask;
                        try {
                            String path = pendingTrack.uri;
                            // The playlist folder is prefixed to asset paths: folder "sounds" and
                            // URI "a.mp3" give "sounds/a.mp3". Without a folder, the URI is used
                            // as it is.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                StringBuilder builder = new StringBuilder();
                                builder.append(folder);
                                builder.append("/");
                                builder.append(path);
                                path = builder.toString();
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared so a
                            // state save does not retry, and empty info is shown through the
                            // handler.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {

                                              @Override
                                              public void run() {
                                                  Radio75973.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                  Radio75973.this.showTrackInfo(pendingTrack, StreamInfo.empty());
                                              }
                                          }
                                );
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    this.pendingTask = remoteTask;
                    remoteTask.execute(new String[]{pendingTrack.uri});
                    return;
                }
                // With no pending item, for example after recreation with nothing to fetch, the
                // progress dialog is simply removed.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {

                                  @Override
                                  public void run() {
                                      Radio75973.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                  }
                              }
                    );
                }
            }
            break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed in requestPermissions.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types. A grant acts on the stored track index, and a
        // denial does nothing. The pending request is cleared in every case, including codes
        // passed on to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart. A last status of EXPANDED runs the expansion
        // again, SAVED reloads the saved file with a one-day maximum age, and any other status
        // does nothing.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio75973_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maximumAge = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maximumAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read only while the info dialog shows. Otherwise the key is left
        // out, and onCreate restores it as 0.
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if needed. The START action tells the service this
        // is only a connection, and playback begins separately through startService calls.
        this.streamMode = PodcastPreferences.getPlayerType(this);

        // Establish the internal playback connection
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent service = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(service, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the local broadcast receivers if not set already
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case this returns early, and
        // onServiceConnected repeats the refresh.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved here unless the manager is already saving or expanding. After that
        // come the cache task cancel, the unbind, the receiver unregistering, the poller removal
        // and the animation and blink stops, so nothing from here touches the UI while stopped.
        if (this.playlistExpandable && !Radio75973_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing the title view forces the next updatePlaybackUi to fetch the title again.
        // Removing the poller from both views ends its repost loop.
        this.trackTitleView = null;
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        this.seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int resolvedColor) {
        // -1 means no swatch, so the control bar keeps its background. The text and icon colors
        // are applied either way.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarColors(resolvedColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A broadcast receiver for receiving notifications from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A broadcast receiver for receiving notifications from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing our playlist, so events
            // from another playlist leave this screen alone.
            String action = intent.getAction();
            // Regardless of the message, make sure parent is playing a playlist
            if (!Radio75973.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name. valueOf throws for any
                // other string, and a missing extra causes a NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                // Playing refreshes the UI and stops blinking, Paused shows the play button and
                // blinks, Stopped resets progress and the title, and Preparing shows the new title
                // with zeroed progress. Any state change redraws the list afterwards.
                switch (state) {
                    case Playing:
                        Radio75973.this.updatePlaybackUi();
                        Radio75973.this.updatePlayPauseButtons(true);
                        Radio75973.this.stopBlinking();
                        break;
                    case Paused:
                        Radio75973.this.updatePlayPauseButtons(false);
                        Radio75973.this.startBlinking();
                        break;
                    case Stopped:
                        Radio75973.this.resetProgress();
                        Radio75973.this.updatePlayPauseButtons(false);
                        Radio75973.this.stopBlinking();
                        // Clear the title unless it already shows the "no track" text
                        if (Radio75973.this.statusText != null) {
                            String noTrackTitle = getString(R.string.no_track);
                            if (!Radio75973.this.statusText.equals(noTrackTitle)) {
                                String emptyTitle = "";
                                Radio75973.this.setTrackTitle(emptyTitle);
                            }
                        }
                        break;
                    case Preparing:
                        if (Radio75973.this.audioService != null) {
                            String nowPlaying = Radio75973.this.audioService.getNowPlayingText();
                            Radio75973.this.setTrackTitle(nowPlaying);
                        }
                        Radio75973.this.updatePlayPauseButtons(true);
                        Radio75973.this.stopBlinking();
                        if (Radio75973.this.seekBar != null) {
                            Radio75973.this.seekBar.setProgress(0);
                        }
                        Radio75973.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio75973.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio75973.this.seekBar != null) {
                    // The position arrives in the broadcast itself, defaulting to 0, so no call to
                    // the service is needed. The seek bar is updated only when it exists.
                    int currentTime = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    Radio75973.this.seekBar.setProgress(currentTime);
                    Radio75973.this.setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    int currentTime = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    Radio75973.this.setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                return;
            }

            if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A non-empty text that arrives while
                // stopped, with a real title on screen, is blanked instead, which keeps a stopped
                // screen from showing a stale title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // if stopped and we saved a real title
                    if (Radio75973.this.audioService != null && Radio75973.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio75973.this.statusText != null) {
                        String noTrackTitle = getString(R.string.no_track);
                        if (!Radio75973.this.statusText.equals(noTrackTitle)) {
                            nowPlaying = "";
                        }
                    }
                }
                Radio75973.this.setTrackTitle(nowPlaying);
                return;
            }

            if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // Error messages take the title's place; a missing message leaves the title as
                    // it is.
                    Radio75973.this.setTrackTitle(errorText);
                }
                return;
            }

        }
    }

    /**
     * A broadcast receiver for receiving notifications from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evronor.manele2015.SetRingtoneService.ERROR".equals(action);
            }
        }

    }


    /**
     * A broadcast receiver for receiving notifications from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it records whether the
                // service held nothing or held our old playlist.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = Radio75973.this.resolvePlaylistMode();
                // The loaded playlist becomes ours with repeat OFF and the saved shuffle mode. It
                // is handed to the service, shown, and saved straight back to the file. It is
                // pushed to the service again if the service was on our old playlist, and the time
                // blinks if playback is paused.
                Playlist loadedPlaylist = Radio75973_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    setPlaylistFromManager(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
                return;
            }

            if ("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
                return;
            }

            if ("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as on load, but with no save here, because the expansion
                // request already asked the manager to save. The refresh animation stops whether
                // or not a playlist arrived.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = Radio75973.this.resolvePlaylistMode();
                Playlist expandedPlaylist = Radio75973_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    setPlaylistFromManager(playlist);
                    updateAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.evronor.manele2015.Radio75973.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws. Only
                // ERROR_EXPANDING has an effect, which is to stop the refresh animation.
                String statusText = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(statusText);
                    switch (error) {
                        case ERROR_EXPANDING:
                            Radio75973.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }


}
