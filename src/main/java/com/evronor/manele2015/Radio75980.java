/*
 * Shows a list of radio streams and drives their playback through a bound AudioService, updating
 * the screen from local broadcasts. onCreate either builds the playlist directly from resource
 * arrays or asks Radio75980_PlaylistManager to load or expand it, with the result arriving in
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them again. The serviceConnection callback reconciles the
 * activity's playlist with the one the service holds and runs any pending auto-play. Context menus
 * and options handle track info lookups, sharing, shuffle and repeat modes, and the permission
 * steps for setting a track as ringtone, notification or alarm sound.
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
import android.text.format.DateUtils;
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
 * Activity listing radio streams and controlling their playback.
 */
public class Radio75980 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //region Private constants
    private static boolean logEnabled = true;

    /**
     * Request codes 1 to 3 serve both as permission request codes and as the switch keys in
     * applySoundType and onRequestPermissionsResult. Each one maps to the ringtone type passed to
     * startSetRingtoneService: ringtone to 1, notification to 2 and alarm to 4.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it to resume the pending sound-type request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Preparing the "getting
     * track info" progress dialog is what starts the metadata loader. When the loader finishes,
     * showTrackInfo swaps the progress dialog for the track info dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Menu group ids tell onContextItemSelected which action was picked, while the item id carries
     * the playlist position. onCreateItemContextMenu adds only the ringtone, notification, alarm,
     * share and track-info groups; the other groups are still dispatched if a menu item carries
     * them.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_VIEW_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_NOW = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_SELECTED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_CLEAR_STORED_FILE = 19;

    // Instance state
    private static final String STATE_LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's private preferences written by saveListState. Of these, only the list
     * index is read back, by restoreListScroll.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    //endregion

    //region Private static fields
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    //endregion

    //region Protected fields
    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can record the first fully visible row and restoreListScroll can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    //endregion

    //region Private fields
    private int toolbarColor;
    // Theme color for branding
    int themeColor = -1;
    /**
     * Together these hold a sound-type request while permission dialogs or the settings screen are
     * open: the request code and the playlist position of the chosen track. -1 in either field
     * means nothing is pending, and every path that ends a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * Starting colours for the player controls; applyToolbarColors replaces them from the theme or
     * the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private String statusText;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false; // Used to know if we are bound to the service
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate the context menu entries and their handlers. With these starting values the
     * ringtone, notification and alarm entries are left out and sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * autoPlayTrack is the "AutoPlayTrack" extra from a fresh launch, or -1 for none.
     * autoPlayOnStart is true on a fresh launch that did not come from a notification. Whichever
     * of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
     * consumes and clears them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;
    /**
     * playlistExpandable, needRefresh and refreshSpinning survive recreation through the saved
     * instance state. needRefresh decides whether the refresh menu item is kept. refreshSpinning
     * remembers a spin that was requested before the menu item existed.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private boolean needRefresh;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * This is the activity's own playlist. onServiceConnected replaces it with the service's
     * instance when both describe the same playlist, so the two then share the current index and
     * playback state.
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills these fields, onPrepareDialog renders
     * them, and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the URI of the last live stream whose metadata fetch failed, so later requests for
     * that stream skip the fetch. It is written from a loader callback; volatile makes the new
     * value visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * pendingTrack is the track whose info is being fetched. It is saved as a parcelable, so a
     * recreated activity can show the progress dialog again. currentTask is the running loader,
     * which is cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrack;
    TrackInfoLoader currentTask;

    // References to service for binding
    private AudioService audioService;

    /**
     * Reference to the bound cache service and its bound flag. Each cache action checks
     * audioCacheService for null and otherwise falls back to sending an intent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    // Command buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // End command buttons

    // UI elements
    private TextView timeCurrentView;
    /**
     * These views are looked up lazily through findViewById. onStop sets trackTitleView and
     * seekBar to null, so they are looked up again afterwards.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;

    // Blink state
    private boolean blinkVisible = false;

    // Handler for delayed UI actions
    private final Handler handler = new Handler();

    // Display rotation at creation
    private int displayRotation = -1;

    /**
     * Service connection for binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the bind started in onStart or playTrack completes. It brings the controls
        // up to date, resumes blinking for a paused track, reconciles playlists and then performs
        // any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance. Every later use of
            // audioService checks it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI if playing
            updatePlaybackUi();

            // A paused track is shown by blinking the elapsed time, so the blinking is restarted
            // when the activity reconnects to a paused service playing this playlist.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinking
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                // If the service holds no playlist, or an empty one, it is given this one. If it
                // holds the same playlist, the activity adopts the service's instance and points
                // the adapter at it. If it holds a different playlist, the service is left
                // untouched.
                Playlist newPlaylist = audioService.getPlaylist();
                // Only change if the service isn't using it already
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // An explicit track from the launch intent takes priority over the plain auto-play
                // on start. Both flags are cleared here so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its old reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once connected, the service selects its shared cache file and then preloads this
            // activity's cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Radio75980_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Drops the cached service's bound state and its observer when the connection is lost.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Runnable for blinker
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each time the BlinkTimer runs this, the elapsed-time view flips between visible and
        // invisible. The view is therefore shown on every other tick.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Toggle blink state
                blinkVisible = !blinkVisible;
            }
        }
    });

    private CacheBinding cacheObserver;

    // Runnable for progress meter
    private Runnable progressRunnable = new Runnable() {
        // Progress ticker. It reads the service position, updates the seek bar if there is one,
        // and sets the time text. A position of -1 means no position is known and shows "0:00".
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // The ticker reschedules itself one second later only while the service is
                // playing, so it stops on its own after pause or stop. onStop removes it from both
                // views it may be posted on.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // Update the time on the main screen
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    //endregion

    //region Private classes
    /**
     * Cache sync task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles cache entries with the playlist in the background and reports whether
         * anything changed. The activity field must be set before execute, because doInBackground
         * reads the playlist and both services through it.
         */
        Radio75980 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The Wi-Fi state decides whether pinned and downloaded files are kept. The mobile
                // connection state decides whether queued items start downloading.
                boolean wifiAvailable = NetworkState.isWifiAvailable();
                boolean mobileAllowed = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item, so this playlist's tracks are compared against it.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry keeps its flag only while Wi-Fi is available and its
                            // file still exists on disk; otherwise the flag is cleared.
                            if (cacheItem.pinned) {
                                if (!(wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // Keep the file, changed from DOWNLOADED to CACHED
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // A queued entry is downloaded only over a mobile connection, and only
                            // when the item is downloadable and is not a live stream.
                            if (mobileAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !currentTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // If this is the current track, sync its state from the audio service.
                        if (playlistPlaying && currentTrack) {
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
                } else {
                    // Without a bound audio service, only the pinned and downloaded rules apply,
                    // and no playback status is synced.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // Keep the file, changed from DOWNLOADED to CACHED
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Every tracked entry that reaches this point has had its flag or
                            // status rewritten, so the list will be redrawn.
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object o) {
            // The list is redrawn only when the task finished without cancellation and reported a
            // change.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Refresh the list so we can see them change state
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Receiver for playing, stopping, pausing
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives AudioService broadcasts. They are ignored while the service is playing
            // another playlist, so this screen never mirrors a foreign playlist's state.
            String action = intent.getAction();

            // Only handle active playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                // Get service state
                String stateInfo = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);

                // The state extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws on a null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateInfo);
                switch (playbackState) {
                    // Preparing: shows the service's now-playing text and the pause button, stops
                    // the blinking, and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Show pause, hide play
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped: resets the progress, shows the play button and stops the blinking.
                    // The seek bar is looked up again because onStop clears the field.
                    case Stopped:
                        // Reset the seek bar position.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Hide pause, show play
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the "no track" text, so
                        // that message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlaybackUi restarts the one-second progress ticker and brings
                    // the buttons up to date.
                    case Playing:
                        updatePlaybackUi();
                        // Show pause, hide play
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: shows the play button and starts blinking the elapsed time.
                    case Paused:
                        // Hide pause, show play
                        updatePlayPauseButtons(false);

                        // Start blinking
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the row indicators follow the current
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the seek position. It is formatted by TimeFormatter
                // for the time view, and the seek bar moves too when it exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes "no track". While the service is stopped, any
                // other text is blanked unless the title already reads "no track", matching the
                // Stopped branch above.
                String msg = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // A playback error replaces the track title with the error message; a null message
                // changes nothing.
                String message = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Receiver for audio cache broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for setting ringtones, notifications, and alarms.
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
     * Broadcast receiver for loading and saving the playlist
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the results of the load and expand requests sent to
            // Radio75980_PlaylistManager. Each successful result publishes the manager's current
            // playlist as this activity's playlist.
            String action = intent.getAction();

            if ("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist is replaced. The service gets the new copy
                // only when it holds no playlist or holds the same playlist as the old local one,
                // so a different playlist the service is playing is never overwritten.
                boolean setOnAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    setOnAudioService = false;
                }
                // Repeat mode starts OFF on every load, while the shuffle mode comes from the
                // saved preference when there is one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75980_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist is synced with the service first, then the list is rebound, and
                    // the loaded playlist is written back through savePlaylist.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // Only if the service currently has an old copy
                    if (setOnAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Resumes blinking when the loaded playlist is the one the service is holding
                    // in the paused state.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not found so start expanding
                startPlaylistExpand();
            } else if ("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as the load case without calling savePlaylist, since the
                // expand request already asked the manager to save after expanding. The refresh
                // spinner stops even when no playlist came back.
                boolean setOnAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    setOnAudioService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75980_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    // Only if the service currently has an old copy
                    if (setOnAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into a PlaylistStatus with valueOf, so it must be a
                // valid constant name. Only ERROR_EXPANDING stops the refresh spinner.
                String statusString = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Private methods
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for a track. A title "Song" with an empty album, artist "Band" and
        // year "1999" gives "Song (Band, 1999)". A remote item then gets " " plus its URI. With no
        // title the URI alone is used. The result is finally wrapped in the listening_to format
        // string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                text = title;
                if (haveAlbum || haveArtist || haveYear) {
                    text = text + " (";
                    if (haveAlbum) {
                        text = text + album;
                        if (haveArtist) {
                            text = text + ", " + artist;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveArtist) {
                        text = text + artist;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Records the request, then checks the external storage permission. If it is missing, either
     * the rationale dialog is shown or the permission is requested; the answer arrives in
     * onRequestPermissionsResult under the same request code. If it is granted, the ringtone
     * service starts at once and the pending fields are cleared.
     */
    private void applySoundType(int requestCode, int item) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have the external storage permission.
            // If the user previously denied this permission then show a message
            // explaining why this permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK asks for the permission using the stored request code.
                                // Cancel, or any other button, drops the pending request.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio75980.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // We can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Authorized: Set ringtone with a background service
            switch (requestCode) {
                // Maps each request code to its ringtone type: ringtone 1, notification 2, alarm
                // 4. An unknown code starts nothing but still clears the pending fields.
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    startSetRingtoneService(item, 1);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    startSetRingtoneService(item, 2);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    startSetRingtoneService(item, 4);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Lowercases the base name, giving "radio_event".
     */
    private static String getEventName() {
        String eventBase = "Radio";
        return eventBase.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The outcome is handled in PlaylistManagerReceiver, whose not-loaded branch
     * falls back to startPlaylistExpand.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.evronor.manele2015.Radio75980.PlaylistManager.action.LOAD", null, this,
                Radio75980_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75980_playlist.json");
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Returns false for a null URI and for the URI of the last failed fetch; for example, after a
     * failure on stream A it returns false for A and true for stream B.
     */
    private boolean isDifferentFromLastFailure(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * builds for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Clears the task and pending track at once, then fills the dialog fields on the handler and
     * swaps the progress dialog for the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutInfo = "";
                    // Compared by identity with StreamInfo.empty(). That instance is what
                    // onPrepareDialog passes when no stream metadata is available.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        String nowPlayingTitle = trackInfo.getStreamTitle();
                        // When the stream reports a current title, it is placed under the item
                        // title after a blank line. The shoutcast section is built line by line:
                        // online state, current and unique listeners, peak and maximum listeners,
                        // and bitrate.
                        if (nowPlayingTitle.length() > 0) {
                            trackInfoTitle = item.title + sep + sep + trackInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutInfo = getString(
                                trackInfo.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for radio items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastFailure(item.uri);
                }
            });
        }
    }

    /**
     * The same callback serves both OK and Cancel and tells them apart by the button argument.
     * Dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener onCancelCallback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(onCancelCallback)
                .create()
                .show();
    }

    /**
     * Play/pause button show/hide, with true meaning playing state.
     *
     * @param playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The playing layout, with the pause button visible, is shown only when the service is on
        // this playlist; otherwise the play button is shown.
        playing = playing && isPlayingThisPlaylist();
        // Hide or show the transport buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * app. The result returns to onActivityResult with request code 50, which retries through
     * applySoundType.
     */
    private void requestWriteSettingsPermission(final int soundTypeChoice, final int item) {
        pendingRequestCode = soundTypeChoice;
        pendingSoundType = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this application's
                                // own entry.
                                intent.setData(Uri.parse("package:com.evronor.manele2015"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's
     * position. If the service holds the activity's current playlist, only the playback state is
     * copied over. If it holds another instance of the same playlist, the current index is
     * remapped. If it holds a different playlist, nothing happens. Finally the service gets the
     * new playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Same playlist, so map the current item of the old playlist to the new one.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the current item is searched for in the new playlist, first as an
                    // item and then by URI. For example, if the playing item moved from index 2 to
                    // index 5, the new index becomes 5.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Couldn't find it, so try by URI
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast instance, so each new message replaces the text of the previous one. Null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                //noinspection ResourceType
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means no swatch is available, so the accent comes from the toolbar theme's
     * text color. The accent is then applied to the play, pause and stop icons and to the title
     * and time text.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            // Color not available, so pull it from the theme.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            accentColor = swatchColor;
        }
        tintColor = accentColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        // Change player icons' color
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs its checks in order, showing a toast and returning at the first failure: external
     * storage mounted, playlist present, valid item, not a live stream, and a phone radio present
     * for ringtones. Only after all checks pass is SetRingtoneService started with the item,
     * folder and type.
     */
    private void startSetRingtoneService(int item, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(item)) {
            audioItem = playlist.getItem(item);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Writing system settings needs a runtime grant only from Android M on; earlier versions
     * always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as available; only a device that reports PHONE_TYPE_NONE
     * returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so callers
     * must pass a mapped type.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return soundTypeName;
    }

    /**
     * statusText is stored even when the view is missing. It is saved with the instance state and
     * reapplied in onCreate.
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

    /**
     * Moves the local current index, then has the service play that position from this playlist.
     * trackTitleView is set to null so that updatePlaybackUi, which sets the title only when that
     * field is null, shows the new track's text. Nothing is sent when the adapter has no item
     * there or the service is not bound.
     */
    private void playTrack(int item) {
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(item) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", item);
            startService(intent);
            // Clear out the local reference
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                // Bind to the AudioService for active playback management
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks up the time view on first use and silently does nothing if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Replaces the manager's current playlist with an empty expander build, then asks the manager
     * to expand it. Unlike the non-expandable path in onCreate, the resource arrays are sent as
     * extras rather than passed to addTracks.
     */
    private void startPlaylistExpand() {
        // The spinner starts after the intent is sent, and a PLAYLIST_EXPANDED or expansion ERROR
        // broadcast stops it again in PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.evronor.manele2015.Radio75980.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75980_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio75980/radio_playlist_9";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio75980_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75980_track_files);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75980_track_titles);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75980_track_descriptions);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75980_track_types);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75980_playlist.json");
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent with the playlist file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evronor.manele2015.Radio75980.PlaylistManager.action.SAVE", null, this,
                Radio75980_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75980_playlist.json");
        Radio75980_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh menu item exists, its action view is expanded now. Otherwise refreshSpinning
     * is set so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist and stores
     * its name under PLAYLIST_MODE, which getPlaylistMode reads back. The toast appears only when
     * a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores its name under
     * REPEAT_MODE. The toast appears only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Acts only when the service is on this playlist. The title is set only when trackTitleView is
     * null, which is true right after onStop or playTrack. The progress ticker is restarted while
     * playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. Pending auto-play starts only if the service is preparing, or is paused on
     * another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio75980));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Handle auto-play if appropriate
            boolean sameAsAudioService;
            if (autoPlayTrack >= 0) {
                sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsAudioService)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when the track was not started, so a launch
                // request is tried at most once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsAudioService)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }
    //endregion

    //region Protected methods

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio75980_activity_title);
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
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // get the application preferences
    private SharedPreferences getAudioPreferences() {
        // Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE entries.
        return getSharedPreferences("com.evronor.manele2015.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without it the mode comes from the local playlist, then from the
     * service, and finally defaults to SEQUENTIAL. A saved value that is not a ShuffleMode name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls back to the stored first visible row, defaulting to row 0 when nothing has been
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and this is
     * stored as 0. The playlist's playback state and current index are written alongside the
     * scroll position.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(STATE_LIST_INDEX, index);
                if (playlist != null) {
                    editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist as the local
     * one according to isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen returns, a granted permission retries applySoundType,
        // which goes on to check the storage permission. A refusal drops the pending request.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        applySoundType(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    // Reset
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the transport buttons. Play, pause and stop send the service's own actions. When
        // the service is on another playlist, previous and next only move the local current index
        // and redraw the list, ready for the next play.
        if (view != null) {
            // Button pressed
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                // Check if we are playing the active playlist or not.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Just move backward, ready to start service
                    if (playlist != null) {
                        playlist.previous();
                        // Now reflect the change in the UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Check if we are playing the active playlist or not.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Just advance forward, ready to start service
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        // Now reflect the change in the UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn on shuffle mode
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public void onItemClick(int position) {
        // A negative position is the adapter's signal to ignore the click.
        if (position < 0) {
            return; // -1 means ignore
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int item) {
        // The playlist position is stored as each menu item's id, so onContextItemSelected gets it
        // back through getItemId.
        if (playlist == null || !playlist.isValidIndex(item)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(item);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_VIEW_TRACK_INFO,
                    item, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(MENU_GROUP_RINGTONE, item, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION, item, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_ALARM, item, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, item, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 carries no position, so the selection is handed to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // The write-settings grant is checked before the storage grant. Without it,
                    // the settings screen is offered first and the storage check follows in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        applySoundType(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySoundType(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySoundType(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    }
                }
                break;
            case MENU_GROUP_VIEW_TRACK_INFO: {
                // Get and show track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        pendingTrack = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_SELECTED: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Downloads a non-live, downloadable item and plays it once the download finishes. The
            // play intent, and a load intent for the saved playlist, are wrapped in PendingIntents
            // with fresh ids from IdGenerator, so each request gets its own PendingIntent instead
            // of matching an earlier one with the same intent.
            case MENU_GROUP_PLAY_NOW: {
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) {
                        break;
                    }
                    int requestCode = IdGenerator.next();
                    Playlist playChosen = playlist;
                    String title = playItem.title;
                    Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    if (playChosen != null) {
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", playChosen.id);
                    }
                    playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX", Radio75980_PlaylistManager.getKeyPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio75980_PlaylistManager.createLoadIntent(this, "Radio75980_playlist.json");
                    playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // The bound cache service is used when available; otherwise a DOWNLOAD
                        // intent with the autoplay extras goes to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.download(playItem.uri, false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", playItem.uri);
                            serviceIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Downloads without playing. Missing, non-downloadable and live items are skipped.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(playItem.uri);
                    } else {
                        Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evronor.manele2015.extra.FROM_URI", playItem.uri);
                        intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            // Shares the item's now-playing text as plain text, falling back to a message built
            // from the app name when that text is empty.
            case MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String msg = buildNowPlayingText(selected);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppNameProvider.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            }
            // Pause and stop act only on the service's current item of this playlist; selections
            // on other rows do nothing.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAsAudioService && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAsAudioService && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current item of the playing playlist, playback is stopped before its saved
            // progress is reset. Other items are reset only when the cache service is bound, and
            // the list is redrawn only if something was reset.
            case MENU_GROUP_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    boolean sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAsAudioService && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        update = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        // Refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the stored file through the bound cache service, or through a DELETE intent
            // when the service is not bound.
            case MENU_GROUP_CLEAR_STORED_FILE: {
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem == null) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(playItem.uri);
                    } else {
                        Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evronor.manele2015.extra.FROM_URI", playItem.uri);
                        startService(intent);
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null) {
                        audioCacheService.cancelDownload(playItem.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reaches this point; only unknown groups go to the superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        this.setToolbarTitle(R.string.Radio75980_activity_title);

        // Inflates the radio control bar into the stub. An inflated id of -1 leaves the inflated
        // layout with its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references to the UI elements
        if (playButton == null) {
            // Wires the play, pause and stop buttons to onClick, skipping any that the inflated
            // layout does not contain.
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

        // The layout must contain the recycler, because it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Variables needing defaults
        if (themeColor == -1) {
            themeColor = AppNameProvider.getAppNameId(this);
        }
        boolean alreadyShowing = false;
        // On recreation, an open track info dialog or a pending fetch sets alreadyShowing, which
        // later forces a playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            alreadyShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = alreadyShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                alreadyShowing = true;
            }
            // Restore everything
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on first creation, so rotating the screen does
            // not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        // While the manager is already loading or expanding, no new request is sent. The flags are
        // recomputed only on first creation, and the spinner resumes if an expansion is running.
        if (Radio75980_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // No saved state: check whether the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75980_track_types, R.array.Radio75980_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio75980_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Prepopulate from the disk or build from resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75980_track_types, R.array.Radio75980_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist up to one day old is accepted, or none at all when the track
                // info dialog was open.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (alreadyShowing || showingTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built right away from the resource arrays and
                // shown, with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio75980/radio_playlist_9";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Radio75980_track_files, R.array.Radio75980_track_titles,
                        R.array.Radio75980_track_descriptions, R.array.Radio75980_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }

        // Handle audio stream requests
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content layout
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a default display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with theme colours; onToolbarSwatchReady applies the swatch colours later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info view is kept in trackInfoView so onPrepareDialog can fill it. Closing
        // that dialog by OK or by cancelling clears showingTrackInfo. Cancelling the progress
        // dialog cancels the loader only when one is running.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is always shown as an action. Refresh is kept only when needRefresh is set, and a
        // spin requested earlier starts once its item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels any running info loader and drops the service reference before the superclass
        // tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position and then re-expands the playlist. Repeat changes
        // require a playlist. Shuffle selections leave handled false, so they also reach the
        // superclass.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            saveListState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.share) {
            // The share text prefers the service's now-playing text, unless it is the "no track"
            // text, followed by a remote item's URI. Otherwise it uses the local current item, and
            // failing that the app name.
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppNameProvider.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stores the scroll position and playback state whenever the activity leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the progress dialog, picks a loader by track kind: stream metadata for live streams,
        // tag reading from the asset file for assets, and a remote loader otherwise. Without a
        // pending track, the dialog is removed through the handler.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams fetch stream metadata unless the URI matches the last failure,
                    // in which case the info is shown with StreamInfo.empty().
                    if (track.type.isLiveStream()) {
                        // Live stream: fetch the stream's metadata unless it failed before
                        if (isDifferentFromLastFailure(track.uri)) {
                            // The stream's metadata is fetched. A failure records the URI in
                            // lastBadHtml, and the info is then shown with StreamInfo.empty().
                            pendingTrack = track;
                            StreamInfoTask streamInfoLoader = new StreamInfoTask(new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(StreamInfo result) {
                                    showTrackInfo(track, (StreamInfo) result);
                                }

                                @Override
                                public void onError() {
                                    // The failure is recorded so the next request skips the fetch.
                                    lastBadHtml = track.uri;
                                    showTrackInfo(track, StreamInfo.empty());
                                }
                            });
                            currentTask = streamInfoLoader;
                            streamInfoLoader.execute(new String[]{track.uri});
                            break;
                        }
                        showTrackInfo(track, StreamInfo.empty());
                        break;
                    }
                    pendingTrack = track;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(StreamInfo result) {
                            showTrackInfo(track, (StreamInfo) result);
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetTagLoader = new AssetInfoTask(listener);
                        currentTask = assetTagLoader;
                        try {
                            String fileName = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined with the file name by
                            // "/", or the bare name when there is no folder.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTagLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // The asset could not be opened, so the task is cleared and the
                            // progress dialog is removed through the handler.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask remoteTagLoader = new RemoteInfoTask(listener);
                    currentTask = remoteTagLoader;
                    remoteTagLoader.execute(new String[]{track.uri});
                    break;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            case DIALOG_TRACK_INFO:
                // Fills the track info view. A missing title falls back to track_has_no_title.
                // Each other section is shown with its heading and divider only when its text is
                // non-empty, and is hidden entirely otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() <= 0) {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is posted so it is applied after the
                                // description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingSoundType holds the playlist position chosen in the context menu. A denied or
        // empty result starts nothing, and the pending fields are cleared in every case.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingSoundType, 1);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingSoundType, 2);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, and a SAVED status loads from disk with a one-day maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio75980_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match those read in onCreate. The dialog's current scroll
        // offset is read from the live view only while the dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save all of the track info so we can restore it and keep it visible
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service unless a bind already exists or is pending, and registers each
        // receiver only if it is not already registered. onStop unregisters them and resets the
        // fields to null.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the AudioService for active playback management
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for state change broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.evronor.manele2015.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.evronor.manele2015.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }

        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.evronor.manele2015.Radio75980.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // unbinds, unregisters every receiver, stops blinking and the progress ticker, and clears
        // the cached views so onStart starts afresh.
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist to disk if we're not currently handling a save/expand intent
            if (!Radio75980_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is cleared whenever the binding is released.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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
        if (blinkTimer != null) {
            blinkTimer.stop();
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
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A real swatch colours the control bar background. The title colour is then applied, and
        // a value of -1 falls back to the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the activity's content to the audio_main layout.
        setContentView(R.layout.audio_main);
    }
    //endregion
}
