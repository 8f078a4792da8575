/*
 * Shows one radio playlist in a list and drives playback by sending intents to a bound audio
 * service, which reports back through local broadcasts. An expandable playlist is loaded or
 * expanded by a separate playlist manager service. PlaylistManagerReceiver then adopts the new
 * list, hands it to the audio service through syncServicePlaylist, and lets refreshList redraw it
 * and start any pending auto-play. AudioServiceReceiver and a once-a-second progress runnable keep
 * the title, time, seek bar and play/pause buttons in step while this activity's list is the one
 * playing. A per-track context menu can set a track as a ringtone, notification or alarm sound
 * through chained permission steps, share a text, or open a track info dialog loaded in the
 * background. The service binding and the three receivers are set up in onStart and released in
 * onStop, so they exist only while the activity is started.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so rows and buttons all call back into the methods
 * below.
 */
public class Radio76284 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; in this file it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds the dialog for each
     * id and onPrepareDialog fills it in.
     */
    private static final int LOADING_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Context menu entries are added with one of these values as the group id and the track
     * position as the item id. onContextItemSelected reads both back to decide the action and the
     * target track.
     */
    private static final int MENU_ITEM_TRACK_INFO = 6;

    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_RINGTONE = 1;

    /**
     * onContextItemSelected handles these groups, but onCreateItemContextMenu adds only the track
     * info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_RESUME = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET_POSITION = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it.
     */
    private static final int ACTIVITY_RESULT_RINGTONE_WRITE_REQ = 50;

    /**
     * These codes serve as runtime-permission request codes and as pendingRequestCode values.
     * setSoundWithPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * sound type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Main toolbar color from onToolbarSwatchReady, also used as the background of the control
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
     * across recreation, and is compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every control
     * path checks it for null before sending intents.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved on rotation, reapplied after
     * layout in onPrepareDialog, and reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are filled by setTrackInfo, carried through the saved-state bundle, and
     * rendered by onPrepareDialog. Any empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the loading dialog is shown and cleared
     * by showTrackInfo. It is saved in state so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info loader. It is cancelled when the loading dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader pendingTask;
    /**
     * URI of the last live stream whose info fetch failed, so the next request for it skips
     * straight to empty info. It is volatile so a write from the loader callback is visible on
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must go through the playlist manager. It decides between
     * loading and building the list in onCreate, and whether onStop saves it and onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification. Cleared once the first
     * auto-play attempt has been made with a connected service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a request to spin the refresh action while the menu item does not yet exist.
     * onCreateOptionsMenu replays it once the item is available.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. Saved in state, and it suppresses the one-day
     * cache age when the list is reloaded in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter. It is replaced whenever the playlist manager broadcasts a loaded
     * or expanded list.
     */
    private Playlist playlist;
    private CacheBinding playlistLoader;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once.
     */
    int appNameId = -1;
    /**
     * These two hold the requested sound type and track across permission dialogs, the settings
     * screen and permission callbacks. -1 marks that nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Default text and tint colors until applyToolbarColors derives them from the theme or the
     * toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called, before the connection arrives. This
     * keeps onStart from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * With these defaults only the share entry is added to the context menu; the ringtone,
     * notification and alarm entries need their flags set to true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionShown = true;
    /**
     * Next visibility the blink runnable applies to the time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It takes priority over the
     * generic auto-play of track 0, and -1 means none.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceRef holder. The service is
            // assigned before syncPlaybackState, which depends on it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackState();

            // Restarts the time-view blink for a track left paused on this list, since onStop
            // stopped the blinker.
            if ((null != audioService)
                    && isPlayingThisPlaylist()
                    && (AudioService.PlaybackState.Paused == audioService.getState())) {
                startBlinking();
            }

            if ((null != playlist)
                    && (null != audioService)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the audio service still has its playlist, we will not get a
                // PlaylistManagerReceiver callback about loading the playlist
                // so we need to update the playlist here.
                if ((null != audioServicePlaylist) && (0 != audioServicePlaylist.size())) {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance. Both then share one current index and playback state,
                    // and the adapter is pointed at that instance too.
                    boolean sameList = playlist.isSameAs(audioServicePlaylist);
                    if (sameList) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no list or an empty one receives the activity's list, without
                    // auto-starting.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the generic auto-play.
                // Both flags are cleared so playback starts only once. As in refreshList, a track
                // starts only when the service is stopped, or paused on a different list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: the launch intent carries AutoPlayTrack 4 and the service is stopped,
                // so track 4 plays. The return then skips the track-0 auto-play below, because
                // both flags are already cleared.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // cacheService is set here and is used by the download, delete and progress actions
            // and by isCachedFileAvailable. When it is null those actions send intents to
            // AudioCacheService instead.
            cacheBound = true;

            // Get cache selection and preload data
            cacheService.selectCache("audio_cache.dat");
            cacheService.preload("Radio76284_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the loader tied to the cache service so it is not reused after the disconnect.
            playlistLoader = null;
        }
    };

    // >>> BlinkTimer

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != timeView) {
                // Each tick applies the stored visibility and then flips it, so the time view
                // alternates between visible and invisible on successive ticks until stopBlinking
                // forces it visible.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // <<< BlinkTimer

    // >>> Progress updater

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;

            // Updates the seek bar and time once and reposts itself while the service is playing,
            // so the loop ends by itself at pause or stop. It prefers the seek bar as the posting
            // view and falls back to the time view.
            if (null != audioService) {
                if (null != seekBar) {
                    position = audioService.getPosition();

                    // A position of -1 means the service has no position. The seek bar is still
                    // given -1 and the time shows 0:00.
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The runnable reposts itself every 1000 ms only while playing.
                        // syncPlaybackState starts the loop, and onStop removes it from both
                        // views.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                position = audioService.getPosition();

                if (-1 != position) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // <<< Progress updater

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (album, artist, year)", leaving out empty parts and their commas. For
        // example, title "Song", no album, artist "X" and year "1999" give "Song (X, 1999)".
        // Remote items get a space and their URI appended. Without a title the URI alone is used,
        // and the text is then placed into the listening_to format string.
        String nowPlaying = "";

        if (null != audioItem) {
            boolean hasTitle =
                    (null != audioItem.title)
                            && (0 < audioItem.title.length());

            if (hasTitle) {
                boolean hasAlbum =
                        (null != audioItem.album)
                                && (0 < audioItem.album.length());

                boolean hasArtist =
                        (null != audioItem.artist)
                                && (0 < audioItem.artist.length());

                boolean hasYear =
                        (null != audioItem.year)
                                && (0 < audioItem.year.length());

                String text = audioItem.title;

                if (hasAlbum || hasArtist || hasYear) {
                    text = audioItem.title + " (";

                    if (hasAlbum) {
                        text += audioItem.album;
                        if (hasArtist) {
                            text += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    }
                    else if (hasArtist) {
                        text += audioItem.artist;
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    }
                    else if (hasYear) {
                        text += audioItem.year;
                    }

                    text += ")";
                }

                nowPlaying = text;

                if (audioItem.isRemote()) {
                    if (0 < nowPlaying.length()) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else if (null != audioItem.uri) {
                if (0 < audioItem.uri.length()) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The result always passes through the listening_to format string, even when nowPlaying
        // stayed empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The pending fields are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. Without write-storage permission the method asks
     * for it and returns, and the permission callback later finishes the job. With permission
     * granted it maps the id to a sound type at once and clears the pending state.
     */
    private void setSoundWithPermission(int permissionId, int position) {
        pendingRequestCode = permissionId;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is passed as the request code so
                                        // onRequestPermissionsResult can tell which sound type the
                                        // user was setting.
                                        ActivityCompat.requestPermissions(Radio76284.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining resets both pending fields so a later,
                                        // unrelated callback cannot act on the stale track.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The pending fields stay set here because the permission result still needs them.
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionId);
            return;
        }

        // A granted permission leads straight to setAsSound; codes other than the three sound
        // requests do nothing.
        switch (permissionId) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list if it is no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver. onCreate passes one day, or 0 to force a refresh.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.evronor.manele2015.Radio76284.PlaylistManager.action.LOAD",
                null, this, Radio76284_PlaylistManager.class);
        loadIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME",
                "Radio76284_playlist.json");
        loadIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Clears the pending fields at once so onDestroy or a cancel does not act on a finished
     * loader. The dialog work is posted to the main-thread handler, which swaps the loading dialog
     * for the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(LOADING_DIALOG_ID);
                    setTrackInfo(item, trackInfo);
                    // A newly loaded track starts at the top; the saved offset applies only when
                    // an open dialog is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, then stores its name under
     * PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty message, as the options
     * menu passes, changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList;
        if (null != audioService) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }

        if (null != serviceList) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage)
                && (0 < toastMessage.length())) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's list, stores its name under
     * REPEAT_MODE, and shows the toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage)
                && (0 < toastMessage.length())) {
            showToast(toastMessage);
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo trackInfo) {
        String shoutcast;

        // This is a reference comparison. Only the exact object returned by StreamInfo.empty()
        // takes the no-info branch below.
        if ((null != trackInfo) && (trackInfo != StreamInfo.empty())) {
            // With stream info the title gets two line breaks and the stream title appended, for
            // example "Radio" + sep + sep + "Now on air". When the stream title is empty the item
            // title is used alone.
            String singleLine = System.getProperty("line.separator");

            trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                    ? item.title + singleLine + singleLine + trackInfo.getStreamTitle()
                    : item.title;

            // Builds the status block one value per line: online or offline, current and unique
            // listeners, peak, maximum and bitrate, each through its own format string.
            shoutcast = getString(trackInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + singleLine +
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.uniqueListeners) + singleLine +
                    getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + singleLine +
                    getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + singleLine +
                    getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections for
        // every track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which switches on the button pressed. Dismissing
        // with back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing and its list is this activity's list. In
        // every other case, including another list playing, the play button is shown.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False when no cache service is bound or the name is null or empty. Otherwise the cache
        // service maps the name to a path and the file's existence decides.
        return (null != cacheService)
                && (null != fileName)
                && (0 < fileName.length())
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI or one equal to the last failing stream, so the loading dialog retries
     * only streams that have not just failed.
     */
    private boolean isNewHtml(String html) {
        if (null == html)
            return false;

        if (html.equals(lastBadHtml))
            return false;

        return true;
    }

    /**
     * Stores the sound type and track, then offers to open the system write-settings screen for
     * this package. The return comes through onActivityResult with request code 50, which
     * re-checks the setting before continuing.
     */
    private void requestWriteSettings(int permissionId, int position) {
        pendingRequestCode = permissionId;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String appId = "com.evronor.manele2015";
                                String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
                                Intent intent = new Intent(action);
                                // The settings screen is opened for the package named here through
                                // a package: URI.
                                intent.setData(Uri.parse("package:" + appId));
                                startActivityForResult(intent, ACTIVITY_RESULT_RINGTONE_WRITE_REQ);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist serviceList = audioService.getPlaylist();

            if (null != serviceList) {
                // Nothing changes in the current track when the service list already matches the
                // activity's list; only the playback state is copied below.
                Playlist.ensureInitialized();

                if (!serviceList.matches(playlist)) {
                    // A service busy with an unrelated list is left alone and does not receive the
                    // new list at all.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Finds the playing track in the new list. The service's index is kept if it
                    // still points at the service's current item. Otherwise the item is searched
                    // for, then its URI. Example: the index is 3 but row 3 is a different item, so
                    // indexOf(currentItem) may give 5, and if that is -1 the URI search runs.
                    int index = serviceList.getCurrentIndex();

                    if ((-1 == index)
                            || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (-1 == index) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index not found in the new list leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state so the adapter can mark the playing row after the
                // swap.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service with no list, or one matching this list, receives the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        if ((null != text) && (0 < text.length())) {
            // The toast is created once with empty text and then reused with new text for every
            // message.
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int textColor) {
        // -1 means no swatch color, so the text color is read from the toolbar theme. If no
        // toolbar theme is set, the previous textColor is kept.
        if (-1 == textColor) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != styleId) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        // The tint falls back to the text color when no toolbar theme exists; otherwise it is
        // derived from the theme and the text color.
        tintColor = this.textColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != styleId) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, styleId), this.textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shape takes the new
        // color, and the title and time texts use the same color.
        ImageView tintView = (ImageView) findViewById(R.id.play);
        if (null != tintView) {
            tintView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        tintView = (ImageView) findViewById(R.id.pause);
        if (null != tintView) {
            tintView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(this.textColor);
        }

        tintView = (ImageView) findViewById(R.id.stop);
        if (null != tintView) {
            tintView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsSound(int position, int type) {
        // Each step checks one precondition and shows a long toast naming the failure: mounted
        // external storage, a loaded playlist, a valid position, and a track that is not a live
        // stream.
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (null != item) {
                    // Check for live stream and phone
                    if (item.type.isLiveStream()) {
                        String soundType = getSoundTypeName(type);
                        String message = getString(
                                R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(Radio76284.this, message, Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent setRingtoneIntent = new Intent(Radio76284.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(Radio76284.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio76284.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio76284.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(Radio76284.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily, so the method works before and after onStop clears cached
        // views.
        if (null == timeView) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeView) {
            timeView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (null != playlist) {
            // The current index is set before the adapter lookup, so the list marks the chosen row
            // even when no service is connected. The adapter must already exist, which refreshList
            // ensures; otherwise nothing is played.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (null == adapter) ? null : (AudioItem) adapter.getItem(index);

        if ((null != audioItem)
                && (null != audioService)) {
            // The service gets this list before the play intent, so the TRACK_INDEX extra indexes
            // into the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes syncPlaybackState fetch the now-playing text again, because
            // it sets the title only when titleView is null.
            titleView = null;

            // If the activity is not yet bound it binds with the same play intent, and
            // onServiceConnected performs the state sync instead.
            if (false == serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackState();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even without a view, so a title set before the layout is ready
        // still survives in saved state.
        statusText = text;

        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != titleView) {
            titleView.setText(text);
        }
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Returns OFF for every call. PlaylistManagerReceiver applies it to each list it reloads.
        return Playlist.RepeatMode.OFF;
    }

    private String getSoundTypeName(int type) {
        int stringId;

        // Maps a RingtoneManager type to its localized label. Any other value throws
        // IllegalArgumentException, and every caller passes one of the three handled types.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    // >>> Analytics

    private static String getAnalyticsEvent() {
        // Lower-casing "Radio" and adding the suffix gives "radio_event".
        String activityName = "Radio";

        return activityName.toLowerCase()
                + "_event";
    }

    // <<< Analytics

    private void expandPlaylist() {
        // Rebuilds the list from resource arrays through the playlist manager. The expander's
        // playlist is installed as the manager's current list before the EXPAND request is sent,
        // with the file, title, description and type arrays and the JSON name. PLAYLIST_EXPANDED
        // later delivers the result.
        Intent expandIntent = new Intent(
                "com.evronor.manele2015.Radio76284.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio76284_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76284/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Keeps the user's stored or effective shuffle mode, while repeat is reset to OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio76284_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76284_track_files);

        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76284_track_titles);

        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76284_track_descriptions);

        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76284_track_types);

        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME",
                "Radio76284_playlist.json");

        // This flag has the manager save the expanded list, so PLAYLIST_EXPANDED handling does not
        // call savePlaylist itself.
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    private void refreshList() {
        // The adapter is created only on the first call. Later calls swap the list in, so scroll
        // state and listeners survive reloads.
        if (null == recyclerView)
            return;

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, // ItemClickListener
                    this, // ContextMenuListener
                    playlist,
                    R.layout.audio_list_row_radio76284));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // After a new list is shown, the saved first visible row is restored.
        restoreListScroll();

        // Auto-play needs both a list and a service. Without a service the flags survive for
        // onServiceConnected to use.
        if ((null != playlist)
                && (null != audioService)) {
            // Example: AutoPlayTrack 2 while the service is paused on another list, so track 2
            // plays. If the service is playing anything, the index is dropped without playing.
            if (autoPlayIndex >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else {
                // Without an explicit index, track 0 plays only on a fresh launch, under the same
                // stopped-or-paused-elsewhere rule.
                if (!autoPlayPending) {
                    return;
                }

                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat modes, separate from the activity-private
        // preferences that store list position.
        return getSharedPreferences(
                "com.evronor.manele2015.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name wins. Enum valueOf throws IllegalArgumentException if the stored text is
        // not a ShuffleMode name.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // With nothing stored, the mode falls back to the activity's list, then the service, and
        // finally SEQUENTIAL.
        if (null == mode) {
            // Use the mode from current settings.
            if (null != playlist) {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreListScroll() {
        // Reads the row index saved by saveListPosition, defaulting to 0, and scrolls the list
        // there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (null != layoutManager) {
            // The first fully visible row is saved. NO_POSITION, for example an empty list, is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", position);
                    // The playback state name and current index are written beside the scroll
                    // index when a list exists.
                    if (null != playlist) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Forces the time view visible after stopping, so it does not stay hidden if the last tick
        // left it invisible.
        if ((null != blinker) && (null != timeView)) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's list is the same list as this activity's;
        // most UI updates depend on this.
        return (null != audioService)
                && (null != playlist)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Below Android 6.0 no runtime write-settings grant exists, so the answer is true. From
        // 6.0 on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return result;

        result = Settings.System.canWrite(this);

        return result;
    }

    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (null != seekBar) {
            // Resets the seek bar to 0 and the time to 0:00 after a stop.
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private boolean isPhoneAvailable() {
        boolean result = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // True unless the device reports PHONE_TYPE_NONE. If no telephony manager is returned, it
        // assumes a phone.
        if (null != telephonyManager) {
            result = TelephonyManager.PHONE_TYPE_NONE
                    != telephonyManager.getPhoneType();
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshProgress() {
        // With the menu item present the refresh action view is expanded at once. Otherwise the
        // request is stored, and onCreateOptionsMenu calls this again after creating the item.
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshProgress() {
        // Clears the stored request as well, so a later menu creation does not start the spinner
        // again.
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (null != blinker) {
            blinker.start();
        }
    }

    private void syncPlaybackState() {
        // Only acts when the service plays this list. It refreshes the title once, sets the time,
        // starts the progress loop when playing, and sets the play/pause buttons.
        if ((null != audioService)
                && (isPlayingThisPlaylist())) {
            if (audioService.hasTrack()) {
                // The title is fetched only when titleView is unset, as after playTrack or onStop,
                // so a newer title set by a broadcast is kept.
                if (null == titleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (-1 != position) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && (null != timeView)) {
                    // Starts the progress loop with a one-second first delay; the loop keeps
                    // itself going while playing.
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The current list is handed to the manager before SAVE is sent, so the save request has a
        // list to write.
        Intent saveIntent = new Intent("com.evronor.manele2015.Radio76284.PlaylistManager.action.SAVE",
                null, this, Radio76284_PlaylistManager.class);
        saveIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME",
                "Radio76284_playlist.json");
        Radio76284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Called when the user clicks an item in the adapter.
     * Implemented from ItemClickListener.
     *
     * @param position
     */
    @Override
    public final void onItemClick(int position) {
        // If the touched position is not an item, ignore the touch.
        if (position < 0) return;

        // Negative positions are already filtered out; playTrack handles the rest.
        playTrack(position);

        getAnalyticsEvent();

        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions add no entries, so no menu is shown. A null item still gets the
        // generic title and the sound and share entries.
        if ((null != playlist) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony hardware, the same check setAsSound makes.
            if (ringtoneEnabled
                    && isPhoneAvailable()) {
                menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76284_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the theme name "material".
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings request is handled here. If the grant is now present, the stored
        // sound request resumes through setSoundWithPermission, which next checks storage
        // permission. Otherwise the pending fields are cleared, and every code still reaches the
        // superclass.
        switch (requestCode) {
            case ACTIVITY_RESULT_RINGTONE_WRITE_REQ: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1)
                            && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            // Intentionally no break, to fall through to default

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (null == view)
            return;

        int id = view.getId();

        // The play button hands the list to the service and plays the list's current index, or 0
        // when no list exists yet. PLAYER_TYPE 3 is the same value the activity assigns elsewhere.
        if (R.id.play == id) {
            // Play button
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());

                // If the list is not yet spawned, there won't be a current position
                int index = (null == playlist)
                        ? 0 : playlist.getCurrentIndex();

                playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);

                playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                getAnalyticsEvent();

                getActivityTitleForAnalytics();
            }
        }
        else if (R.id.pause == id) {
            // Pause button
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (R.id.stop == id) {
            // Stop button
            if (audioService != null) {
                Intent cancelIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(cancelIntent);
            }
        }
        else if (R.id.prev == id) {
            // Prev button
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (null != playlist) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (R.id.next == id) {
            // Next button
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (null != playlist) {
                    playlist.next(Playlist.Advance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (R.id.indicator_shuffle == id) {
            // Shuffle indicator button
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String text = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(mode, text);
            }
            else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String text = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(mode, text);
            }
        }
        else if (R.id.indicator_repeat == id) {
            // Repeat indicator button
            switch (((null != playlist) && (null != playlist.repeatMode))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    String text = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, text);
                }
                break;

                case ONE_TRACK: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    String text = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, text);
                }
                break;

                case ALL_TRACKS: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    String text = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, text);
                }
                break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 marks entries this activity did not add.
        int position = item.getItemId();

        if (-1 == position)
            return super.onContextItemSelected(item); // Not our items

        int menuItemGroup = item.getGroupId();

        // Track info only records the item and shows the loading dialog. onPrepareDialog then
        // starts the matching loader.
        if (MENU_ITEM_TRACK_INFO == menuItemGroup) {
            if (null != playlist) {
                AudioItem playlistAudioItem = playlist.getItem(position);
                if (null != playlistAudioItem) {
                    pendingItem = playlistAudioItem;
                    showDialog(LOADING_DIALOG_ID);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (menuItemGroup) {
            // Each sound entry first needs its feature flag and then the write-settings grant.
            // Only after that does setSoundWithPermission check storage permission.
            case MENU_ITEM_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
            }
            break;

            case MENU_ITEM_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
            }
            break;

            case MENU_ITEM_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
                    }
                }
            }
            break;

            case MENU_ITEM_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (null != playlist) {
                        AudioItem playlistAudioItem = playlist.getItem(position);
                        if (null != playlistAudioItem) {
                            String nowPlayingText = buildNowPlayingText(playlistAudioItem);
                            // Falls back to the app name when the built text is empty.
                            if (0 == nowPlayingText.length()) {
                                String name = AppNameProvider.getAppName(this, appNameId);
                                nowPlayingText = getString(R.string.listening_to, name);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Radio76284.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio76284.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            case MENU_ITEM_DOWNLOAD_AND_PLAY: {
                if (null != playlist) {
                    AudioItem playlistAudioItem = playlist.getItem(position);
                    if ((null != playlistAudioItem)
                            && playlistAudioItem.isDownloadable()
                            && !playlistAudioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and overwrite each other.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = playlistAudioItem.title;
                        Intent autoPlayIntent = new Intent(
                                "com.evronor.manele2015.audio.action.PLAY",
                                null, this, AudioService.class);

                        autoPlayIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);

                        autoPlayIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);

                        if (null != list) {
                            autoPlayIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", list.id);
                        }

                        autoPlayIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio76284_PlaylistManager.getActionPrefix());

                        if ((null != title)
                                && (!title.isEmpty())) {
                            autoPlayIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                        }

                        // The play intent carries its own pending load request, so the list can be
                        // reloaded when the finished download starts playback.
                        Intent loadIntent = Radio76284_PlaylistManager.createLoadIntent(this,
                                "Radio76284_playlist.json");

                        autoPlayIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                this, requestCode, autoPlayIntent, 0);

                        if (null != autoPlayPendingIntent) {
                            // A bound cache service downloads directly. Without one,
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same autoplay pending intent.
                            if (null != cacheService) {
                                cacheService.download(playlistAudioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI",
                                        playlistAudioItem.uri);

                                downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);

                                downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case MENU_ITEM_DOWNLOAD: {
                if (null != playlist) {
                    AudioItem playlistAudioItem = playlist.getItem(position);
                    if ((null != playlistAudioItem)
                            && (playlistAudioItem.isDownloadable())
                            && (!playlistAudioItem.type.isLiveStream())) {
                        // Without a bound cache service the intent is built here and started once
                        // at the end of the method; with one, the download is requested directly.
                        if (null == cacheService) {
                            intent = new Intent(
                                    "com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.evronor.manele2015.extra.FROM_URI", playlistAudioItem.uri);

                            intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                        }
                        else {
                            cacheService.downloadFile(playlistAudioItem.uri);
                        }
                    }
                }
            }
            break;

            case MENU_ITEM_CANCEL_DOWNLOAD: {
                if ((null != playlist) && (null != cacheService)) {
                    AudioItem playlistAudioItem = playlist.getItem(position);
                    if (null != playlistAudioItem) {
                        cacheService.cancelDownload(playlistAudioItem.uri);
                    }
                }
            }
            break;

            case MENU_ITEM_PLAY:
            case MENU_ITEM_RESUME: {
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;

            case MENU_ITEM_PAUSE: {
                // Pause and stop apply only when the service plays this list and its current track
                // is the chosen row.
                if ((null != audioService)
                        && (null != playlist)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                }
            }
            break;

            case MENU_ITEM_STOP: {
                if ((null != audioService)
                        && (null != playlist)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                }
            }
            break;

            case MENU_ITEM_RESET_POSITION: {
                if ((null != audioService)
                        && (null != playlist)) {
                    boolean changed = false;

                    // For the track now playing, playback is stopped and its saved progress set to
                    // 0. For any other track only the saved progress is reset, which needs the
                    // cache service; a change redraws the list.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (null != cacheService) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case MENU_ITEM_DELETE: {
                if (null != playlist) {
                    AudioItem playlistAudioItem = playlist.getItem(position);
                    if (null != playlistAudioItem) {
                        if (null == cacheService) {
                            intent = new Intent(
                                    "com.evronor.manele2015.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.evronor.manele2015.extra.FROM_URI", playlistAudioItem.uri);
                        }
                        else {
                            cacheService.deleteFile(playlistAudioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // The intent built by the download, pause, stop or delete cases is started here, once for
        // whichever case set it.
        if (null != intent) {
            startService(intent);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76284_activity_title);

        // Swaps the control bar layout into the stub. -1 is View.NO_ID, so the inflated layout
        // keeps its own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            // If not inflated, hide the controls.
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is assigned here and used without null checks by playTrack, onClick and the
        // receivers, so those paths depend on this line running first.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == appNameId) {
            appNameId = AppNameProvider.getAppNameId(this);
        }

        // With a saved bundle, the dialog, track info, title and refresh state from
        // onSaveInstanceState are restored under the same keys.
        boolean resumed = (null != savedState);
        boolean gettingTrackInfo;

        if (resumed) {
            // Restore last state
            gettingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedState.getString("LastBad7Html");

            pendingItem =
                    (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A saved pending item means info was still loading, which also counts as getting
            // track info for the refresh decision below.
            if (null != pendingItem) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;

        Intent fromCaller = getIntent();

        if (null != fromCaller) {
            autoPlayIndex = fromCaller.getIntExtra("AutoPlayTrack", -1);

            fromNotification = fromCaller.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is armed only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = ((null == savedState) && (false == fromNotification));

        // If the manager is already loading or expanding, no new request is made. Its broadcast
        // will arrive, and only the flags and spinner are set.
        boolean loadingList = Radio76284_PlaylistManager.isLoadingOrExpanding(this);

        if (false == loadingList) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76284_track_types,
                    R.array.Radio76284_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Example: a fresh launch with no dialog gives maxAge 86400000, one day. A restore
                // with the info dialog open gives 0.
                boolean autoRefresh = (false == showingTrackInfo)
                        && (false == gettingTrackInfo);

                long maxAge = autoRefresh
                        ? 86400000L // 1 day
                        : 0L;  // refresh now
                loadPlaylist(maxAge);
            }
            else {
                // The playlist is not expandable. Load it from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio76284/radio_playlist_10";

                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio76284_track_files,
                        R.array.Radio76284_track_titles,
                        R.array.Radio76284_track_descriptions,
                        R.array.Radio76284_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        }
        else {
            if (!resumed) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76284_track_types,
                        R.array.Radio76284_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Radio76284_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set hardware keys to volume on streams while activity is on top
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content ad container; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (null != display) {
            // Records the display rotation at creation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme until the
        // swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is inflated each time the dialog is created and kept in
                // trackInfoView for onPrepareDialog and state saving.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or by cancel clears the flag, so a
                                // later recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case LOADING_DIALOG_ID: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a loader runs cancels it and clears the pending item.
                        // removeDialog then makes the next showDialog build a fresh dialog.
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_DIALOG_ID);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar when enabled and removed otherwise.
        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spin requested before the menu
        // existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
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
        // Cancels any running info loader. Dropping audioService makes later callbacks see no
        // service.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            // The scroll position is saved before the list is expanded again, so restoreListScroll
            // can return to it after reload.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                getAnalyticsEvent();

                getActivityTitleForAnalytics();

                result = true;
            }
            break;

            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
            }
            break;

            case R.id.share: {
                String nowPlayingText = "";

                // Prefers the service's now-playing text unless it is empty or the no_track
                // placeholder, and adds the URI for remote items. Without a service track it
                // describes the list's current item, and as a last resort the app name.
                if ((null != audioService)
                        && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();

                    if ((null != title)
                            && (0 < title.length())
                            && (0 != title.compareTo(getString(R.string.no_track)))) {
                        nowPlayingText = getString(
                                R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((null != currentItem)
                            && (currentItem.isRemote())) {
                        if (0 < nowPlayingText.length()) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((null != playlist)
                        && (-1 != playlist.getCurrentIndex())) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (0 == nowPlayingText.length()) {
                    String name = AppNameProvider.getAppName(this, appNameId);
                    nowPlayingText = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                result = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                // The shuffle cases leave result false, so the item is also passed to the
                // superclass.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(mode, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(mode, null);
            }
            break;

            case R.id.stop: {
                // Stop button in options menu
                if (null != audioService) {
                    Intent cancelIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(cancelIntent);
                }

                result = true;
            }
            break;

            default:
                break;
        }

        if (false == result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves list position and state on every pause, so a reload or relaunch can restore them.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Each section's heading, divider and text are shown together when the field is
                // non-empty and hidden together when it is empty.
                if ((showingTrackInfo)
                        && (null != trackInfoView)) {
                    TextView text;

                    String title = (null == trackInfoTitle)
                            || (0 == trackInfoTitle.length()) ? getString(R.string.track_has_no_title)
                            : trackInfoTitle;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != text) {
                        text.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((null != trackInfoArtist)
                            && (0 < trackInfoArtist.length())) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((null != trackInfoAlbum)
                            && (0 < trackInfoAlbum.length())) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((null != trackInfoYear)
                            && (0 < trackInfoYear.length())) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((null != trackInfoShoutcast)
                            && (0 < trackInfoShoutcast.length())) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((null != trackInfoDescription)
                            && (0 < trackInfoDescription.length())) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != text) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (null != scrollView) {
                                // Posting the scroll waits until the dialog is laid out; scrolling
                                // earlier would have no content height to move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case LOADING_DIALOG_ID: {
                // With no pending item, for example after a cancel, the dialog removes itself. The
                // removal is posted so it runs after preparation returns.
                final AudioItem task = pendingItem;

                if (null == task) {
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(LOADING_DIALOG_ID);
                            }
                        });
                    }
                    return;
                }

                if (task.type.isLiveStream()) {
                    // For live streams the fetch runs only when the URI is not the last failing
                    // one. A failure records the URI and shows empty info, and asking again for
                    // that URI shows empty info at once.
                    if (isNewHtml(task.uri)) {
                        pendingItem = task;
                        StreamInfoTask tmpTask =
                                new StreamInfoTask(new TrackInfoLoader.Listener() {
                                    @Override
                                    public void onTrackInfoLoaded(StreamInfo trackInfo) {
                                        showTrackInfo(task, trackInfo);
                                    }

                                    @Override
                                    public void onError() {
                                        // The failing stream is recorded, so it is not fetched again.
                                        lastBadHtml = task.uri;
                                        showTrackInfo(task, StreamInfo.empty());
                                    }
                                });
                        pendingTask = tmpTask;
                        tmpTask.execute(new String[]{task.uri});
                        return;
                    }

                    // Handle repeat of failed html
                    showTrackInfo(task, StreamInfo.empty());
                    return;
                }

                pendingItem = task;
                TrackInfoLoader.Listener loadCallback = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfoLoaded(StreamInfo info) {
                        showTrackInfo(task, info);
                    }
                };

                // Asset paths are prefixed with the playlist's audio folder when it is set. For
                // example, folder "Radio76284/radio_playlist_10" and path "a.mp3" give
                // "Radio76284/radio_playlist_10/a.mp3". Without a playlist the path is used as is.
                if (task.isAsset()) {
                    // The asset is opened here on the calling thread and the descriptor handed to
                    // the task. An IOException clears the pending state and posts an empty-info
                    // dialog.
                    AssetInfoTask tmpTask =
                            new AssetInfoTask(loadCallback);
                    pendingTask = tmpTask;
                    try {
                        String path = task.uri;
                        String audioFolder = (null != playlist) ? playlist.folder : null;
                        if ((null != audioFolder)
                                && (false == "".equals(audioFolder))) {
                            path = audioFolder + "/" + path;
                        }
                        tmpTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(task, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Remote files and any other non-asset items fetch their info from the URI.
                RemoteInfoTask tmpTask =
                        new RemoteInfoTask(loadCallback);
                pendingTask = tmpTask;
                tmpTask.execute(new String[]{task.uri});
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a first grant result of GRANTED applies the sound, using the stored track. The
        // pending fields are cleared afterwards for every code, including those passed to the
        // superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, status EXPANDED triggers a new expansion and SAVED reloads with a
        // one-day limit. Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio76284_PlaylistManager.readStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
                return;
            }
            if (PlaylistStatus.SAVED == status) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is saved so onCreate can restart the info fetch after recreation.
        if (null != pendingItem) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while the info dialog is open; otherwise the
        // last stored value is saved.
        if (showingTrackInfo
                && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", refreshNeeded);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        sourceType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and PLAYER_TYPE 3. Both flags guard against a second bind
        // while one is already bound or in progress.
        if ((false == serviceBound) && (false == serviceBinding)) {
            serviceBinding = true;
            Intent connectIntent = new Intent(
                    "com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
            connectIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(connectIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none exists, and onStop unregisters
        // and nulls it, so starts and stops stay paired.
        if (null == audioReceiver) {
            IntentFilter audioFilter =
                    new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evronor.manele2015.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the UI from a service that is already bound; for a new bind,
        // onServiceConnected does this.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Radio76284_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while a bind is still pending, then resets both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping titleView makes the next syncPlaybackState fetch the current title. Removing
        // the callbacks stops the progress loop while the activity is stopped.
        titleView = null;
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // onServiceConnected starts the blinking again when the service is still paused.
        stopBlinking();

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        // -1 means the swatch has no main color, so only the text colors are reapplied.
        if (-1 != mainColor) {
            toolbarColor = mainColor;
            LinearLayout buttonLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (null != buttonLayout) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; both
     * branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. Loaded and expanded lists are adopted, a
     * missing saved list triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The audio service keeps its list if it has none or already plays this one.
                boolean resumePlayback = (null != audioService)
                        && ((null == audioService.getPlaylist())
                        || audioService.getPlaylist().isSameAs(playlist));

                // Reconstruct the list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat is reset to OFF and shuffle follows the stored preference, so a reloaded
                // file cannot override either.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio76284_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before refreshList, so the auto-play checks in
                    // refreshList compare against the list the service now holds.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackState();

                    if ((null != audioService)
                            && (isPlayingThisPlaylist())
                            && (AudioService.PlaybackState.Paused == audioService.getState())) {
                        startBlinking();
                    }
                }
            }
            else if ("com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resumePlayback = (null != audioService)
                        && ((null == audioService.getPlaylist())
                        || audioService.getPlaylist().isSameAs(playlist));

                // Reconstruct the list and initialize state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist =
                        Radio76284_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the refresh spinner whether or not a list came back.
                stopRefreshProgress();
            }
            else if (!"com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evronor.manele2015.Radio76284.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch. Its status extra is an enum name,
                // valueOf throws on unknown text, and only ERROR_EXPANDING has an effect.
                String statusType = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");

                if (null != statusType) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusType);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive has no body, so any broadcast delivered to it is dropped.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors audio service broadcasts into the controls, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show pause and stop the blink. Paused shows play and
                // starts the blink. Stopped resets progress and blanks the title unless it already
                // shows no_track.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (null != seekBar) seekBar.setProgress(0);
                        setTimeText("0:00");
                    }
                    break;

                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((null != statusText)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing: {
                        syncPlaybackState();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing row's indicator matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // Positions default to 0 when the extra is missing; the seek bar is updated
                    // only when it exists.
                    int position = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track label. When the service is stopped and the title
                // is not already that label, the title is blanked.
                if ((null == text)
                        || (0 == text.length())) {
                    text = getString(R.string.no_track);
                }
                else if ((null != audioService)
                        && (AudioService.PlaybackState.Stopped == audioService.getState())
                        && (null != statusText)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if (!"com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch, and its message replaces the title
                // when present.
                String errorMessage = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");

                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each track with the stored
     * files and the playback state. It returns whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76284 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = radio.playlist;
            boolean changed = false;

            if ((null != list) && (null != radio.cacheService)) {
                // Storage and network state are read once per pass and used for every track.
                boolean hasStorageAccess = NetworkState.isStorageReady();
                boolean hasNetworkAccess = NetworkState.isConnected();

                if (null != radio.audioService) {
                    // Update the status of each tracked item, then set the current track
                    // according to the playback state.
                    boolean playlistIsPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // The playing item counts as current only when the service plays this list;
                    // otherwise the comparison is made against AudioItem.empty().
                    AudioItem currentTrack =
                            playlistIsPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = radio.playlist.size();

                    // The loop also checks isCancelled, so cancelling in onStop ends the pass
                    // between tracks.
                    for (int x = 0; ((x < listSize) && !isCancelled()); x++) {
                        AudioItem audioItem = radio.playlist.getItem(x);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentTrack);

                            if (radio.cacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);

                                // A pinned entry whose file is gone or unreadable loses its flag.
                                // A DOWNLOADED entry gains the flag when its file exists, and
                                // otherwise drops to NONE.
                                if (cacheItem.pinned) {
                                    if (!(hasStorageAccess && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
                                    // Did the download get saved in cache, and is it accessible?
                                    if (hasStorageAccess && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading once the network is up. PLAYING
                                // or STREAMING entries that are not the current track of this list
                                // become STOPPED.
                                if (hasNetworkAccess
                                        && (CacheItem.CacheState.QUEUED == cacheState)) {
                                    if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                        radio.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (((CacheItem.CacheState.PLAYING == cacheState)
                                        || (CacheItem.CacheState.STREAMING == cacheState))
                                        && (!playlistIsPlaying || !isCurrent)) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other state it is left as
                            // it was.
                            if (playlistIsPlaying && isCurrent) {
                                CacheItem.CacheState newState;

                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                radio.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Playback service not available; only check the saved files.
                    int listSize = radio.playlist.size();

                    for (int x = 0; ((x < listSize) && !isCancelled()); x++) {
                        AudioItem audioItem = radio.playlist.getItem(x);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (radio.cacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (hasStorageAccess && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (CacheItem.CacheState.DOWNLOADED != cacheItem.state) {
                                        continue;
                                    }

                                    if (hasStorageAccess && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when the pass was not cancelled, reported a change, and the
            // list view still exists.
            if ((!isCancelled())
                    && (changed)
                    && (null != radio.recyclerView)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
