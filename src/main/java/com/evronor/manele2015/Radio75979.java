/*
 * Shows an audio playlist in a RecyclerView and drives playback by sending intents to
 * AudioService, to which it stays bound from onStart to onStop. The playlist is either built at
 * once from resource arrays or requested from Radio75979_PlaylistManager. That service answers
 * load, expand and save requests with local broadcasts, and PlaylistManagerReceiver turns them
 * into a new playlist, a merge with the service's list and a refreshed view. AudioServiceReceiver
 * turns playback broadcasts into title, time, seek bar and play/pause updates. Context menu
 * choices lead to ringtone setting behind two permission steps, sharing, cache work, or a track
 * info dialog whose state survives recreation.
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
 * Radio activity. Lists the streams of an audio {@link Playlist} in a RecyclerView and controls
 * their playback through {@link AudioService}.
 */
public class Radio75979 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean debug = true;

    /** Intent extra used to tell the activity which track to start playing. */
    public static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back: the track info dialog's
     * texts, scroll offset and pending item, the last URI whose info failed, the refresh action
     * flags, the status text and whether the playlist is expandable.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity-private preferences written by saveListPosition; restoreListPosition
     * reads back the list index with a default of 0.
     */
    private static final String KEY_SAVED_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * showDialog and removeDialog refer to them by these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Storage
     * permission requests use the separate codes 1-3, which arrive in onRequestPermissionsResult
     * instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Static, so all instances share it; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means unset. onCreate replaces it with AppNameProvider.getAppNameId, and share text
     * passes it to AppNameProvider.getAppName when nothing better describes the track.
     */
    int appColor = -1;
    private int displayRotation = -1;
    /**
     * A ringtone request that is waiting on a permission answer: the type is request code 1, 2 or
     * 3 and the index is a playlist position. Both are -1 when nothing waits, and every grant,
     * refusal, cancel or direct success resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stays null until cacheConnection connects. While it is null, download and delete requests go
     * to AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Marks a bindService call that may not have connected yet, so onStart does not bind a second
     * time and onStop still unbinds a pending bind.
     */
    private boolean bindRequested = false;
    private boolean cacheBound = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /** Content view of the track info dialog. */
    private View trackInfoView;
    /**
     * Dialog texts filled by showTrackInfo and shown by onPrepareDialog, where an empty or null
     * field hides its heading, rule and text. They go into the saved state so a recreated activity
     * can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog is fetching. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) and cleared once the info arrives, the loader fails or
     * the dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running loader, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoLoader pendingTask;
    /**
     * URI of the last live stream whose info failed to load. isNewHtml compares against it, so a
     * second request for the same stream skips the network fetch and shows the item's own text.
     * Volatile because the loader's callbacks may come from another thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Radio75979_PlaylistManager. It decides whether onStop
     * saves the playlist file and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * A one-time request to start the first track once a playlist and the service both exist.
     * onCreate sets it only on first creation when not launched from a notification.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * The refresh item stays null until onCreateOptionsMenu keeps it. progressPending records a
     * showRefreshAction call made before the item existed so the menu can replay it, and
     * needRefresh decides whether the menu keeps the refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;

    /**
     * Starting colours for the controls. They stay in use when applyColorTheme gets -1 and finds
     * no toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * True while the track info dialog is open. Its OK and cancel listeners clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding ringtoneJob;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Feature switches. onCreateItemContextMenu adds an entry only when its switch is on, and
     * onContextItemSelected checks the same switch again before acting. shareEnabled separately
     * keeps or removes the toolbar share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    /**
     * Which visibility the next blink tick applies to the time text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Loader callbacks post through it, so
     * dialog and toast work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from INTENT_EXTRA_AUTOPLAY_TRACK on first creation, otherwise -1.
     */
    private int autoPlayTrackIndex = -1;

    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service from the binder and shows its current state. If the service is paused
        // on this playlist, the elapsed time starts blinking again. Then the two playlists are
        // reconciled and any auto-play request is handled.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioService can still be null after this, which is why the checks below test it
            // before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            // Synchronize current playlists
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or missing list takes this activity's list without
                // auto-starting. A service already holding the same list hands its own instance
                // back, so the activity, the adapter and the service all share one Playlist
                // object. A service holding a different non-empty list keeps it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track from the launch intent wins over playing the first track. Both
                // requests are cleared after one use, so whichever of this callback and
                // refreshPlaylistView first sees both a playlist and a service consumes them.
                // Unlike refreshPlaylistView, an explicit track plays here without checking the
                // service's state.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    // If the service was just given this playlist, samePlaylist is true here, so
                    // the first track starts only when the service is stopped. Example: service
                    // paused on another list, so samePlaylist is false and track 0 starts.
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file, then preloads
     * the file named for this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Radio75979_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops ringtoneJob.
            ringtoneJob = null;
        }
    };

    private BlinkTimer blinkTimer;

    {
        // Instance initializer: on each tick the timer's runnable flips the elapsed time between
        // visible and invisible, which is how a paused state is shown. The last tick may leave the
        // text hidden, so every place that stops the timer sets it back to VISIBLE.
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((timeBlinkVisible)
                            ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
    }

    /**
     * Copies the service's position into the seek bar and the elapsed time, then posts itself
     * again one second later, but only while the service is playing, so the loop ends by itself
     * after a pause or stop. onStop removes it from both views it may be posted on.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 shows as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    // With no seek bar, only the time text updates, and the repost goes through
                    // the time view instead.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTime(formatTime(progress));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds a descriptive string for an audio item. The string will include the item's title,
     * followed by artist and album information in parentheses when available.
     *
     * @param audioItem An AudioItem object
     *
     * @return The "listening to" text describing the passed-in audio item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String actualArtist = audioItem.actualArtist;
                String album = audioItem.album;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveActualArtist = (actualArtist != null && actualArtist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);

                // Worked example: title Song, artist A, no actual artist, album B gives Song (A,
                // B). With only the album it gives Song (B), and with no extra fields the title
                // stays as it is.
                if (haveArtist || haveActualArtist || haveAlbum) {
                    String artistString = title + " (";
                    if (haveArtist) {
                        artistString += artist;
                        if (haveActualArtist) artistString += ", " + actualArtist;
                        if (haveAlbum) artistString += ", " + album;
                    } else if (haveActualArtist) {
                        artistString += actualArtist;
                        if (haveAlbum) artistString += ", " + album;
                    } else if (haveAlbum) {
                        artistString += album;
                    }
                    artistString += ")";
                    title = artistString;
                }

                // For remote items the uri follows after a space, so a remote Song (A) becomes
                // Song (A) then a space then its uri.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }

                result = title;

            } else {
                // Without a title the uri alone is used. Either way the result goes through the
                // listening_to format, even when it is empty.
                String track = audioItem.uri;
                if (track != null && track.length() > 0) result = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request first so the permission callbacks can find it later. If storage
     * permission is already granted, the ringtone is set at once; otherwise the system asks, with
     * a rationale dialog first when the system says one is due. The request code equals the type
     * 1-3, and onRequestPermissionsResult maps it the same way as the switch below.
     */
    private void requestRingtoneWithPermission(int ringtoneType, final int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the ringtoneType stored above,
                                // so the request code matches the direct request path.
                                ActivityCompat.requestPermissions(Radio75979.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                // Any button other than OK, such as the dialog's Cancel button,
                                // drops the stored request, and so does dismissing the dialog.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {
            // Permission request codes 1-3 map to ringtone types 1, 2 and 4
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
            }

            // The request is complete, so nothing is left pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second case leads to expandPlaylist. Callers pass 24 * 60 *
     * 60 * 1000 = 86,400,000, one day, or 0 while a track info dialog is being restored.
     */
    private void loadPlaylistWithMaxAge(long ageMsecs) {
        Intent intent = new Intent("com.evronor.manele2015.Radio75979.PlaylistManager.action.LOAD",
                null, this, Radio75979_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME",
                "Radio75979_playlist.json");
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMsecs);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared right away, so cancelling the progress dialog no longer finds a task to cancel.
        pendingTask = null;
        pendingTrackItem = null;
        // Posting through handler runs the dialog work on the handler's thread, whichever thread
        // the loader calls back on.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Null or empty info shows only the item title and no server section. Otherwise
                // the stream title follows the item title after a blank line, and a five-line
                // block lists online status, current and unique listeners, peak, maximum and
                // bitrate.
                if (info == null || info == StreamInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String eol = System.getProperty("line.separator");
                    trackInfoTitle = (info.getStreamTitle().length() > 0)
                            ? item.title + eol + eol + info.getStreamTitle() : item.title;
                    String status = (info.online != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                    String listeners = getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                    trackInfoShoutcast = status + eol + listeners + eol + peakListeners
                            + eol + maxListeners + eol + bitrate;
                }
                // Artist, album and year are always cleared here, so those sections stay hidden
                // for radio items.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // A fresh dialog starts at the top; only a restored dialog uses a saved offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * The same listener serves OK and Cancel. Callers tell them apart by the button id and treat
     * anything other than BUTTON_POSITIVE as a refusal. Dismissing the dialog goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener positiveListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates visibility of play and pause buttons according to playback status.
     * @param isPlaying True if playing, false otherwise
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this activity's list. If the service plays
        // some other list, play stays visible even while audio runs. The buttons are looked up
        // lazily because the controls come from a ViewStub.
        boolean showPause = (isPlaying && isPlaylistPlaying());

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
    }

    /**
     * False for null; otherwise true unless the uri equals the last one whose info failed to load.
     */
    private boolean isNewHtml(final String html) {
        if (html == null) return false;
        return !html.equals(lastBadHtml);
    }

    private static String formatTime(final int mSec) {
        return TimeFormatter.format(mSec);
    }

    /**
     * Returns true if the cache file with the given name exists on disk.
     */
    private boolean isCachedFilePresent(final String fileName) {
        // Needs a connected cache service and a non-empty name. It resolves the path through the
        // cache service and checks the file system, which CacheSyncTask does from its background
        // thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * From API 23 on, setting a ringtone needs WRITE_SETTINGS, which only the system settings
     * screen can grant. The request is stored, and onActivityResult continues it through
     * requestRingtoneWithPermission if the user granted access.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.evronor.manele2015"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Carries the position and player state of the service's playlist over to a newly loaded
     * playlist and hands the playlist to the service.
     */
    private void mergeServicePlaylist(final Playlist newPlaylist) {
        // Needs both a service and a new list. When the service's list does not match the
        // activity's current playlist, the new list must be the same list as the service's or
        // nothing is handed over; in that case the service's playing position is carried across.
        // When it does match, only the playback state carries over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    int playingIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise that item is searched in the new list,
                    // first as an item and then by uri. Example: the playing track sat at 3 and
                    // now sits at 5 in the new list, so 5 is used.
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist
                            .getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            playingIndex = newPlaylist.indexOf(serviceItem);

                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new list's own current index alone.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // The service gets the new list even when it held no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means take the text colour of the toolbar theme; any other value is used
     * as the primary colour directly. secondaryColor defaults to the primary colour and becomes
     * the theme's tint when a theme exists. onCreate calls this with -1, and onToolbarSwatchReady
     * calls it with the swatch's content colour.
     */
    private void applyColorTheme(int appColor) {
        if (appColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                appColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = appColor;
            }
        } else {
            primaryColor = appColor;
        }

        secondaryColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme),
                    primaryColor);
        }

        // Play, pause and stop icons are tinted, and the title and time text are coloured, all
        // with primaryColor.
        ImageView playSymbol = (ImageView) findViewById(R.id.play);

        if (playSymbol != null) playSymbol.setColorFilter(primaryColor,
                PorterDuff.Mode.SRC_IN);

        ImageView pauseSymbol = (ImageView) findViewById(R.id.pause);

        if (pauseSymbol != null) pauseSymbol.setColorFilter(primaryColor,
                PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) trackTitle.setTextColor(primaryColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) currentTime.setTextColor(primaryColor);

        ImageView stopSymbol = (ImageView) findViewById(R.id.stop);

        if (stopSymbol != null) stopSymbol.setColorFilter(primaryColor,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks SetRingtoneService to use a playlist item as a ringtone, notification or alarm sound.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {

        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream and, for type 1, the device has telephony. Each failure
        // shows a long toast; otherwise SetRingtoneService gets the item, the playlist folder and
        // the type. The type must be 1, 2 or 4, because getRingtoneTypeName throws for other
        // values on the error paths.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem audioItem =
                        (playlist.isValidIndex(index))
                                ? playlist.getItem(index) : null;

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        // Only a phone ringtone (type 1) needs telephony; notification and alarm
                        // sounds go through without it.
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and ignores the text if the layout has no such view.
     */
    private void setCurrentTime(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, then reads the item from the adapter. Nothing is sent
     * unless both the item and the service exist. The service gets this playlist and a play intent
     * with the index. If it is not bound yet, the same intent binds it, and bindRequested stops
     * onStart from binding again.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi rewrite the title, because it sets
            // the title only when this is null.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the text can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Returns the name of a specified type of ringtone.
     *
     * @param ringtoneType 1 for a ringtone, 2 for a notification sound or 4 for an alarm sound.
     *
     * @return A String containing the name of the specified ringtone type, such as "ringtone".
     *
     * @throws IllegalArgumentException if the type is none of the above
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps ringtone type 1, 2 or 4 to a string resource; the ringtone code passes only these
        // values.
        int resId;

        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    private static String getRadioEventName() {
        // Always returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty automatic playlist with the saved shuffle mode and repeat off, and publishes
     * it through the manager's static current playlist. It then asks the manager service to fill
     * it from the four resource arrays and save it afterwards; a PLAYLIST_EXPANDED or ERROR
     * broadcast follows. The refresh action shows progress until hideRefreshAction runs.
     */
    private void expandPlaylist() {

        Intent radioIntent = new Intent("com.evronor.manele2015.Radio75979.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio75979_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio75979/radio_playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist initialPlaylist = expander
                .build();
        // Set before startService, so the shell is in place when the intent goes out.
        Radio75979_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        radioIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75979_track_files);
        radioIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75979_track_titles);
        radioIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75979_track_descriptions);
        radioIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75979_track_types);
        radioIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME",
                "Radio75979_playlist.json");
        radioIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(radioIntent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list view and handles a pending auto-play request.
     */
    private void refreshPlaylistView() {
        // Without a list view there is nothing to show, and any pending auto-play waits.
        if (recyclerView == null) return;

        // The adapter is made once and then only given new playlists, which keeps its listeners
        // and scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio75979));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Runs after the data is set, so the saved position refers to rows that exist.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Handle an auto-play request, if there is one. Also handle a request to auto-play
            // the first track.
            if (autoPlayTrackIndex >= 0) {
                // Example: the service is paused on this same list, so nothing starts, yet the
                // request is still used up and will not fire later.
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayOnLoad = false;

            } else if (autoPlayOnLoad) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * Preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evronor.manele2015.AudioActivity", 0);
    }

    /**
     * The saved preference wins, then the activity's playlist, then the service, and finally
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Sets the mode on the activity's list and the service's list, which may be the same object,
     * then stores it with a synchronous commit so a playlist built or loaded later picks it up
     * through getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Applies the mode through the service and to the activity's list, and stores REPEAT_MODE.
     * Playlists built or loaded in this activity still start with RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Scrolls to the saved list item position. Does nothing if no saved position is found.
     */
    private void restoreListPosition() {
        // Uses the activity-private preferences, not getPrefs. With nothing saved it scrolls to
        // position 0.
        final SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        final int firstIndex;

        if (prefs != null) {
            firstIndex = prefs.getInt(KEY_SAVED_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstIndex);
        }
    }

    /**
     * Saves the first visible list item position and other info to shared preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION, for example when no row is fully visible, is stored as 0.
            final int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor;
            int savedIndex = firstIndex != RecyclerView.NO_POSITION ? firstIndex : 0;

            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_SAVED_LIST_INDEX, savedIndex);
                    // With a playlist, its playback state name and current index are saved next to
                    // the scroll position.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means the service holds a list that isSameAs this activity's list, not that audio is
     * playing. Every update driven by the service is gated on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no WRITE_SETTINGS grant to check, so this counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows progress on the refresh action if it exists; otherwise remembers to do so once the
     * action is created.
     */
    private void showRefreshAction() {

        // Expanding the refresh item's action view is what shows progress, and a later collapse
        // hides it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Ends progress on the refresh action and clears any pending progress flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Does nothing unless the service holds this activity's list. With a track, the title is set
     * only when no title view is cached yet, the elapsed time is shown, and the one-second ticker
     * starts if the service is playing. It is called from onStart, on service connect, after
     * playTrack, on the Playing broadcast and after a playlist load.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlaylistPlaying()) {

            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int progress = audioService.getPosition();
                setCurrentTime((progress != -1) ? formatTime(progress) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }

            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager
     * service to write it to the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.evronor.manele2015.Radio75979.PlaylistManager.action.SAVE",
                null, this, Radio75979_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME",
                "Radio75979_playlist.json");
        Radio75979_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A background pass that matches cache records with files on disk and with playback. Pinned
     * items whose file is gone lose their flag. Downloaded items get flagged or reset to NONE
     * depending on the file. Queued, downloadable, non-live items start downloading when downloads
     * are allowed. Items marked PLAYING or STREAMING that are not the service's current track
     * become STOPPED. It returns true when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read; it must be set before execute because
         * doInBackground reads through it at once.
         */
        Radio75979 radio;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean result = false;

            // With no playlist or no cache service the pass returns false and the list is not
            // refreshed.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // When isStorageReady reports false, every cached file below counts as missing.
                boolean isStorageAvailable = NetworkState.isStorageReady();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist
                            .isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in, so no row
                    // counts as current.
                    AudioItem currentTrack = (samePlaylist)
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = radio.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) break;
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String fileName = item.uri;
                            boolean current = item.isSameAs(currentTrack);

                            if (radio.audioCacheService.isTracked(fileName)) {
                                CacheItem item2 = radio.audioCacheService.getItem(fileName);

                                if (item2.pinned) {
                                    boolean isFilePresent = isStorageAvailable && radio
                                            .isCachedFilePresent(item2.fileName);

                                    if (!isFilePresent) {
                                        radio.audioCacheService.setItemFlag(fileName, false);
                                        result = true;
                                    }

                                } else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFilePresent = isStorageAvailable && radio
                                            .isCachedFilePresent(item2.fileName);

                                    if (isFilePresent) {
                                        radio.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fileName,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = item2.state;

                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    boolean streamable = item.isDownloadable() && !item.type.isLiveStream();

                                    if (streamable) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }

                                } else {
                                    boolean playing = (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING);

                                    // Example: the service moved on to track 4 of this list while
                                    // track 2 is still marked PLAYING, so track 2 becomes STOPPED.
                                    if (playing && (!samePlaylist || !current)) {
                                        radio.audioCacheService.setStatus(fileName,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it was.
                            if (samePlaylist && current) {

                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(fileName,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(fileName,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;

                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(fileName,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback states are left
                    // untouched.
                    int numTracks = radio.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) break;
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String fileName = item.uri;

                            if (radio.audioCacheService.isTracked(fileName)) {
                                CacheItem item2 = radio.audioCacheService.getItem(fileName);

                                if (item2.pinned) {
                                    boolean isFilePresent = isStorageAvailable && radio
                                            .isCachedFilePresent(item2.fileName);

                                    if (!isFilePresent) {
                                        radio.audioCacheService.setItemFlag(fileName, false);
                                        result = true;
                                    }

                                } else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFilePresent = isStorageAvailable && radio
                                            .isCachedFilePresent(item2.fileName);

                                    if (isFilePresent) {
                                        radio.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fileName,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Nothing to undo on cancel; onPostExecute also checks isCancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            // The result unboxes from the Boolean returned by doInBackground. The list refreshes
            // only for a task that was not cancelled, found a change and still has a list view.
            Boolean needUpdate = (Boolean) results;

            if (!isCancelled() && needUpdate && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives broadcasts sent by SetRingtoneService.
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
     * Receives broadcasts sent by the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only when a service exists and it holds either no playlist or one that
                // isSameAs the activity's previous playlist. It is computed before the playlist is
                // replaced, so it describes the old list.
                boolean samePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager leaves the loaded list in its static slot. Repeat is reset to OFF
                // and shuffle comes from the saved mode.
                Playlist initialPlaylist = Radio75979_PlaylistManager.getCurrentPlaylist();

                if (initialPlaylist != null) {
                    playlist = initialPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge runs before the view refresh, so the list shows the position
                    // carried over from the service.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded list straight back to the file through the manager.
                    savePlaylistFile();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist initialPlaylist = Radio75979_PlaylistManager.getCurrentPlaylist();

                if (initialPlaylist != null) {
                    playlist = initialPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends whether or not the manager produced a playlist.
                hideRefreshAction();

            } else if (!"com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch; PLAYLIST_SAVED needs no action.
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise.
                String statusString = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts sent by AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts sent by AudioService and updates the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a list other than this activity's are ignored.
            if (!isPlaylistPlaying()) return;

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing already shows pause, stops any blinking and zeroes the seek bar
                    // and time ahead of playback.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up here if it is not cached yet. The title is blanked
                    // unless it already shows the no_track text.
                    case Stopped:

                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second ticker for the new playback.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last time visible but blinking until the next state change
                    // stops the timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Every state change refreshes the rows so each item shows its current playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and updates the seek bar, when there is one,
                // and the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(position));
                }

            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track, the same rule the
                // Stopped case applies.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if (!"com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch, and its message replaces the
                // title. TRACK_CHANGED needs no action here.
                String msg = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (msg != null) setTrackTitle(msg);
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getRadioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id carries the action and the item id carries the track index;
        // onContextItemSelected reads both back. Track info is offered only for a non-null item,
        // and a phone ringtone also needs telephony.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75979_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The decision is delegated to the shared helper with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled. The grant is checked again
     * through canWriteSettings, without using resultCode. A stored request then continues into the
     * storage permission step, and a refusal drops it.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }

                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts the playlist's current index, or 0 without a
     * playlist. Pause and stop go straight to the service. Previous and next go through the
     * service when it holds this list; otherwise they only move the local index and redraw,
     * without playing. Shuffle toggles two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        // A null view gives id 0, which matches none of the branches.
        int id = (v != null) ? v.getId() : 0;

        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                startService(intent);
                getRadioEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode current = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Cycle: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS becomes
            // OFF, each with a toast naming the new mode.
            switch (current) {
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
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Item ids are track indexes set in onCreateItemContextMenu; -1 is not a track.
        final int index = item.getItemId();

        if (index == -1) return super.onContextItemSelected(item);

        // Groups 1-3 need the write-settings grant first and then storage permission. Their
        // request code 1-3 later becomes ringtone type 1, 2 or 4.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share text comes from buildNowPlayingText, or falls back to the app name; the
                // chooser starts only when a text was built.
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppNameProvider.getAppName(this, appColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            case 6:
                // Storing the item and showing the progress dialog is enough, because
                // onPrepareDialog starts the loader for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones. With flags 0, an equal intent under an equal request code would
                        // return the existing PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist container = playlist;
                        String trackTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.evronor.manele2015.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);

                        if (container != null) {
                            autoPlayIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID",
                                    container.id);
                        }

                        autoPlayIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75979_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                                autoPlayIntent.putExtra("com.evronor.manele2015.extra.TITLE",
                                trackTitle);
                        // A load intent for the playlist file travels with the play request,
                        // wrapped in its own PendingIntent under another fresh request code.
                        Intent loadIntent = Radio75979_PlaylistManager.createLoadIntent(this,
                                "Radio75979_playlist.json");
                        autoPlayIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        autoPlayIntent,
                                        0);

                        if (autoPlayPendingIntent != null) {
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent with autoplay carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false,
                                        true, autoPlayPendingIntent);

                            } else {
                                Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.evronor.manele2015.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(intent);
                            }
                            getRadioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // An unbound cache service is reached through a DOWNLOAD intent with
                        // autoplay off.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.evronor.manele2015.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only through a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getRadioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service holds; otherwise the choice does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Stop the track if it is playing and reset its saved position
                if (audioService != null && playlist != null) {
                    // For the current track the service stops first and the cache position is
                    // reset; for any other track only the saved position is reset, and that needs
                    // the cache service. The rows redraw only when something changed.
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) audioCacheService.setProgress(
                                playlist.getUri(index), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.evronor.manele2015.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Other group ids belong to the base activity.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The order matters. The controls stub is inflated before the buttons are looked up, and saved
     * state is restored before the playlist age is chosen. An expandable playlist then loads
     * asynchronously through the manager, while a fixed one is built at once from resource arrays
     * and shown.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75979_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) appColor = AppNameProvider.getAppNameId(this);

        // True if the track info dialog was showing or being prepared
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState
                    .getParcelable(STATE_GETTING_TRACK_INFO);
            // True when either dialog was in progress, so the playlist load below asks for age 0.
            if (pendingTrackItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(
                    STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean launchedViaNotification = false;

        if (intent != null) {
            // The auto-play extra counts only on first creation, so a rotation does not start the
            // track again.
            autoPlayTrackIndex = (savedInstanceState == null)
                    ? intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1) : -1;
            launchedViaNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch carrying fromNotification, or a recreation, does not auto-play the first track.
        autoPlayOnLoad = savedInstanceState == null && !launchedViaNotification;

        // If the service is not loading or expanding the playlist, decide how to load or expand it.
        if (!Radio75979_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75979_track_types,
                    R.array.Radio75979_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = (!showingTrackInfo && !trackInfoPending)
                        ? 24 * 60 * 60 * 1000 : 0L;
                loadPlaylistWithMaxAge(maxAge);

            } else {

                // A fixed playlist needs no manager: it is built now from the four arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio75979/radio_playlist_8";
                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this,
                                R.array.Radio75979_track_files,
                                R.array.Radio75979_track_titles,
                                R.array.Radio75979_track_descriptions,
                                R.array.Radio75979_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {

            // While the manager is busy, the flags are recomputed only on first creation; after
            // recreation they came from the saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio75979_track_types, R.array.Radio75979_track_files);
            }

            // An expansion already running gets its progress indicator back.
            if (Radio75979_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyColorTheme take colours from the toolbar theme until a swatch arrives.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;

        // The track info view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState, and both OK and cancel clear showingTrackInfo. Cancelling the
        // progress dialog cancels the running loader and removes the dialog, so a later showDialog
        // builds a new one.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(
                                            final DialogInterface dialog, final int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

        // The share item is pinned to the toolbar with its icon when sharing is on and removed
        // otherwise.
        if (shareEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and a progress request made
        // before the menu existed is replayed.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshAction();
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
    public void onDestroy() {

        // The loader is cancelled and the service reference dropped, so no late callback uses a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean consumed;

        switch (item.getItemId()) {
            case R.id.share:
                String title = "";

                // The service's now-playing text is preferred, skipping the no_track placeholder,
                // with the uri added for remote items. Otherwise the playlist's current item is
                // used, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) title += " ";
                        title += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppNameProvider.getAppName(this, appColor));
                }

                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent2);
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so restoreListPosition can return to it
                // after the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getRadioEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items report unhandled, so the base activity also sees them.
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Radio75979.this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved every time the activity leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    /**
     * For track info, each of five sections is shown only when its text is non-empty, and a
     * restored scroll offset is applied by posting after layout. For the progress dialog, a loader
     * is picked by item kind: live streams use StreamInfoTask, assets use AssetInfoTask and other
     * items use RemoteInfoTask. Each loader reports to showTrackInfo or to an error toast.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing to fill when the dialog is not meant to be showing or its view was never
            // created.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (title != null) {
                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistRule = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistRule != null) artistRule.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistRule != null) artistRule.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumRule = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumRule != null) albumRule.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumRule != null) albumRule.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearRule = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearRule != null) yearRule.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearRule != null) yearRule.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastRule != null) shoutcastRule.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastRule != null) shoutcastRule.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionRule = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionRule != null) descriptionRule.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll offset is applied only when there is a description, and is posted
                    // so it runs after the text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) scrollView.post(new Runnable() {

                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionRule != null) descriptionRule.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            if (pendingTrackItem != null) {

                if (pendingTrackItem.type
                        .isLiveStream()) {
                    // A live stream whose info failed before skips the fetch and shows the item's
                    // own text.
                    if (isNewHtml(pendingTrackItem.uri)) {
                        final AudioItem currentItem = pendingTrackItem;
                        pendingTrackItem = currentItem;
                        TrackInfoLoader.Listener listener =
                                new TrackInfoLoader.Listener() {
                                    @Override
                                    public final void onTrackInfoLoaded(final StreamInfo info) {
                                        showTrackInfo(currentItem, info);
                                    }

                                    @Override
                                    public final void onError() {
                                        if (handler != null) handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                // Recording the failed uri makes the next request
                                                // for this stream skip the network.
                                                lastBadHtml = currentItem.uri;
                                                pendingTask = null;
                                                pendingTrackItem = null;
                                                showToast(getString(
                                                        R.string.error_no_track_info));
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(currentItem.uri);

                    } else {
                        showTrackInfo(pendingTrackItem, StreamInfo.empty());
                    }

                } else {
                    final AudioItem currentItem = pendingTrackItem;
                    pendingTrackItem = currentItem;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {

                        @Override
                        public final void onTrackInfoLoaded(final StreamInfo info) {
                            showTrackInfo(currentItem, info);
                        }

                        @Override
                        public final void onError() {
                            if (handler != null) handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    showToast(getString(R.string.error_no_track_info));
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    };

                    if (currentItem
                            .isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String trackPath = currentItem.uri;
                            String folder =
                                    (playlist != null) ? playlist.folder : null;

                            // Example: folder music and uri a.mp3 open the asset music/a.mp3; an
                            // empty folder uses the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + trackPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(trackPath);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getString(R.string.error_no_track_info));
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(currentItem.uri);
                    }
                }

            } else if (handler != null) handler.post(new Runnable() {

                @Override
                public void run() {
                    showToast(getString(R.string.online_feature_not_available));
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for permission requests.
     *
     * @param requestCode One of the request codes defined for the activity
     * @param permissions The requested permissions
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {

        // Request codes 1-3 map to ringtone types 1, 2 and 4. An empty grantResults counts as a
        // refusal, and every answer clears the stored request, including codes passed on to the
        // base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: after an expansion it expands again,
        // after a save it reloads with a one-day age, and any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio75979_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item goes in as a Parcelable, so onCreate can resume the progress dialog
        // after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO,
                    pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the open dialog's view so the restored dialog opens at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type preference, binds to AudioService with a START intent unless a bind
     * exists or is pending, and registers the three local receivers once each, matched by the
     * unregistering in onStop. updatePlaybackUi at the end does nothing until the service is
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent = null;

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.evronor.manele2015.audio.action.START", null, Radio75979.this,
                    AudioService.class);
            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio75979.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds any connection or pending bind, and unregisters the receivers. It then
     * stops the blink and the ticker on both views it may be posted on, drops the cached title and
     * seek bar views so they are looked up again, and hides refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio75979_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens for an established connection or a pending bind.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkTimer != null) blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) seekBar.removeCallbacks(progressTicker);

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {

        // -1 means the swatch has no toolbar colour, so the controls keep their background. The
        // content colour still goes to applyColorTheme, where -1 again means use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout holding the list, the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }
}
